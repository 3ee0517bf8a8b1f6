/*
 * Exports one segment of a source video to an MPEG-4 file as a foreground IntentService, then
 * starts itself again for the next segment; the segPos extra picks the segment from
 * AppFlags.VIDEO_DETAILS_LIST. onHandleIntent probes the source frame size and caps the shorter
 * side at 720, then prepareRecorder opens the recorder. An ImageGrabber thread decodes, scales and
 * rotates frames into a bounded IPLBuffer queue, and the worker thread takes them and records them
 * with timestamps relative to the segment start. When original sound is wanted, audio from the
 * same range is written after the video pass. Both threads poll and set progress, cancel and
 * export state in static AppFlags fields, and releaseResource resets them after the last segment
 * or a cancel.
 */
package com.fenrevel.splitvideo;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.splitvideo.multyvideooutput.Mul_ActivityVideoGallery;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.IplImage;

/**
 * IntentService runs onHandleIntent for one intent at a time on its own worker thread, so a
 * segment queued by startService at the end waits until the current call returns.
 */
public class ServiceVideoProcessing extends IntentService {

    String inputVideoFile;
    String outputVideoFile;
    String inputAudioFile;
    File dir;
    /**
     * Opened by prepareImageGrabber and read only by the ImageGrabber thread, apart from the
     * short-lived probe and audio grabbers.
     */
    public FFmpegFrameGrabber imageGrabber;
    public FFmpegFrameGrabber soundGrabber;
    public FFmpegFrameRecorder recorder;
    /**
     * Segment bounds scaled by 1000 so they compare with JavaCV grabber timestamps, which are in
     * microseconds.
     */
    long min, max;
    /**
     * Rotation in degrees from the source metadata; when the key is missing or unparsable the
     * exception is swallowed and the previous value stays.
     */
    int orientation;
    int imageWidth,imageHeight;
    Thread grabberThread;
    /**
     * Handoff queue between the ImageGrabber producer and the worker; a new one is made for each
     * segment.
     */
    IPLBuffer iplBuffer;
    /**
     * Acquired without a timeout at the start of onHandleIntent, so only releaseResource lets it
     * go.
     */
    PowerManager.WakeLock wakeLock;
    int musicPosition = 0;
    long totalVideoTime = 0;
    long totalTime = 0;
    public ServiceVideoProcessing servceobj;
    /**
     * currentProgress is the latest computed percentage; prevProgress is the highest value
     * published to AppFlags.progressVal, so within a segment the shown progress only rises.
     */
    int currentProgress = 0;
    /**
     * oldW × oldH is the probed source frame size; newW × newH is the recording size after the 720
     * cap, equal to the old size when no scaling applies.
     */
    int oldH =0, oldW =0, newH= 0, newW = 0;
    String orignalaudioFile;
    boolean isOrignalSound = false;
    /**
     * Counts recording-loop iterations between progress nudges and returns to 0 at 50.
     */
    int nudgeCounter =0;
    int prevProgress =0;
    /**
     * Index of the current segment in AppFlags.VIDEO_DETAILS_LIST; it also names the output file
     * VideoPart_<segPos>.mp4.
     */
    int segPos = 0;

    /**
     * Resets shared progress flags as soon as the service object exists; onHandleIntent repeats
     * these resets because one instance can handle several segment intents.
     */
    public ServiceVideoProcessing() {
        super("ServiceVideoProcessing");
        totalVideoTime = 0;
        totalTime = 0;
        servceobj = this;
        currentProgress = 0;
        AppFlags.vidProcess = 0;
        AppFlags.progressVal = currentProgress;
        prevProgress = 0;
    }
    /**
     * Enters the foreground on every start command before super queues the intent for
     * onHandleIntent; on O and later the notification needs a channel, which startMyOwnForeground
     * creates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startMyOwnForeground();
        else {
            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Notification.Builder builder = new Notification.Builder(ServiceVideoProcessing.this).
                    setContentIntent(pendingIntent).
                    setSmallIcon(R.mipmap.ic_launcher).
                    setContentTitle("Split Video").
                    setContentText("Exporting Video...");

            Notification notification = builder.getNotification();
            // 4531 is also the id under which onHandleIntent posts and cancels the completion
            // notice.
            startForeground(4531, notification);
        }

        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Runs one segment export end to end: probe, recorder setup, video loop fed by the grabber
     * thread, optional audio pass, cleanup, notification and chaining to the next segment. Any
     * exception in the outer try ends as a cancel.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the CPU running with the screen dimmed during a long export.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:SplitVideomaker");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // Per-segment state is reset here because the same instance may already have exported an
        // earlier segment.
        recordedTimestamp = 0;
        totalVideoTime = 0;
        totalTime = 0;
        servceobj = this;
        currentProgress = 0;
        AppFlags.vidProcess = 0;
        AppFlags.progressVal = currentProgress;
        prevProgress = 0;
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;
        // Missing extras mean original sound on and the first segment.
        isOrignalSound = workIntent.getBooleanExtra("isOrignalSound",true);
        segPos = workIntent.getIntExtra("segPos",0);
        AppFlags.segPos = segPos;
        try {
            inputVideoFile = AppFlags.VIDEO_DETAILS_LIST.get(segPos).getVideoPath();
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            AppFlags.strVidPath = inputVideoFile;
            min = AppFlags.VIDEO_DETAILS_LIST.get(segPos).getStartTime();
            max = AppFlags.VIDEO_DETAILS_LIST.get(segPos).getEndTime();
            // For example, bounds of 2500 and 7500 become 2,500,000 and 7,500,000, a five-second
            // range in grabber time.
            min = min * 1000;
            max = max * 1000;
            try {
                // A throwaway grabber only learns the frame size; it is stopped and released
                // before the grabbers that do the work open.
                FFmpegFrameGrabber frameGrabber = new FFmpegFrameGrabber(inputVideoFile);
                frameGrabber.start();

                int i = 0;
                // Reads frames until one converts to an image, because audio frames convert to
                // null, or until the stream ends or a grab fails. That frame's size becomes the
                // source size oldW × oldH.
                Frame frame = frameGrabber.grab();
                IplImage image = converter.convert(frame);

                while (image == null && frame != null) {
                    try {
                        image = converter.convert(frame = frameGrabber.grab());
                    } catch (FrameGrabber.Exception e) {
                        break;
                    }
                }

                // If the scan above ended without an image, up to ten further grabs are checked;
                // if none yields one, oldW and oldH keep their previous values.
                do {
                    if (image != null) {
                        oldH = image.height();
                        oldW = image.width();
                        break;
                    }
                    image = converter.convert(frameGrabber.grab());
                } while (++i <= 10);

                try {

                    frameGrabber.stop();
                    frameGrabber.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();

                }
                frameGrabber = null;
                System.gc();

            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();

            }
            System.gc();
            // Caps the shorter side at 720 and keeps the aspect ratio with integer division:
            // 1920×1080 becomes 1280×720 and 1080×1920 becomes 720×1280, while 1280×640 or any
            // square source keeps its size.
            newH = oldH;
            newW = oldW;
            if (oldH > oldW) {
                if (oldW >= 720) {
                    newW = 720;
                    newH = ((oldH * 720) / oldW);
                }
            } else if (oldW > oldH) {
                if (oldH >= 720) {
                    newH = 720;
                    newW = ((oldW * 720) / oldH);
                }
            }
            // prepareRecorder must run after the sizes are set, because it sizes the recorder from
            // a probe frame resized to newW × newH.
            prepareRecorder();
            // Segment length in microseconds, the denominator of the progress percentage.
            totalVideoTime += (max - min);
            totalTime = totalVideoTime;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(inputVideoFile);
                    String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    retriever.release();
                    orientation = Short.parseShort(rotation);
                } catch (Exception ignored) {
                }
            }

            IplImageWithInfo imgInfo = null;
            // The producer starts only once the recorder is ready; the 30 ms pause gives it time
            // to open its grabber, though take blocks until an entry arrives anyway.
            iplBuffer = new IPLBuffer();
            grabberThread = new Thread(new ImageGrabber(iplBuffer));
            grabberThread.start();
            prevProgress = 0;
            currentProgress = 0;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {

            }
            // Consumer loop: it ends when a taken entry's source timestamp reaches max, on cancel,
            // or after 10 empty entries in a row.
            int nullCount = 0;
            for (long currentduration = min; currentduration < max && !AppFlags.isVideoDeleteConversionProgress; ) {
                try {
                    try {
                        // The sleep before each take limits the consumer to at most about 50
                        // entries a second.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {

                    }
                    // take blocks until the grabber thread supplies an entry.
                    imgInfo = iplBuffer.get();
                    if (imgInfo.iplImage == null) {
                        nullCount++;
                        // give up after 10 consecutive empty entries from the grabber thread
                        if (nullCount >= 10) {
                            if (currentProgress % 10 == 0) {
                                System.gc();
                            }
                            break;
                        }
                        // An empty entry still advances currentduration to the producer's
                        // position, so the loop bound keeps tracking the source.
                        currentduration = imgInfo.sourceTimestamp;
                    } else {
                        nullCount = 0;
                        currentduration = imgInfo.sourceTimestamp;
                        // The recorder timestamp is the offset from min, so the output starts at
                        // zero. The consumer owns each image it takes and releases it right after
                        // recording.
                        recorder.setTimestamp(imgInfo.timeStamp);
                        recorder.record(converter.convert(imgInfo.iplImage));
                        imgInfo.iplImage.release();
                        recordedTimestamp = imgInfo.timeStamp;
                    }
                } catch (InterruptedException e) {

                    // An interrupted take skips the progress update and retries with the same
                    // currentduration.
                    e.printStackTrace();
                    System.gc();
                    if (currentProgress % 10 == 0) {
                        System.gc();
                    }
                    continue;
                } catch (FrameRecorder.Exception e) {

                    // On a recording failure the frame is dropped and its image released, and the
                    // loop moves on to the next entry.
                    if (imgInfo.iplImage != null) {
                        imgInfo.iplImage.release();
                    }
                    e.printStackTrace();
                    System.gc();
                    if (currentProgress % 10 == 0) {
                        System.gc();
                    }
                    continue;
                }

                // The recorded offset is compared against the segment length: 4,500,000 µs of
                // 30,000,000 gives 15.0. Formatting to one decimal and parsing back rounds, so
                // 14.96 becomes 15 rather than 14 after the int cast. Where the default locale
                // writes a decimal comma, parseDouble throws and the catch truncates instead.
                double progressVal = recordedTimestamp * 100.0 / totalVideoTime;
                try {
                    String s = String.format("%.1f", progressVal);
                    progressVal = Double.parseDouble(s);
                } catch (Exception e) {
                    progressVal = (int) progressVal;
                }

                // vidProcess is 0 during the video pass; the audio pass sets it to 1.
                AppFlags.vidProcess = 0;
                currentProgress = (int) progressVal;

                // Only a value at least as high as the last published one is shown, so the display
                // does not drop back after a nudge has raised it.
                if (prevProgress <= currentProgress) {
                    AppFlags.progressVal = currentProgress;
                    prevProgress = currentProgress;
                }
                // nudge the shown progress forward while it is still below 8
                nudgeCounter++;
                // Runs every 50 iterations, at least a second given the 20 ms sleep. Example: with
                // recording stuck at 2%, the shown value goes 3, 4 and so on and stops at 8.
                if (nudgeCounter == 50) {
                    if (!(prevProgress >= 8 || currentProgress >= 8)) {
                        prevProgress++;
                        currentProgress = prevProgress;
                        AppFlags.progressVal = prevProgress;
                    }
                    nudgeCounter = 0;
                }
                // The test is also true for every value below 1%, so collection runs on each
                // iteration early in the segment as well as at 10, 20 and so on.
                if (currentProgress % 10 == 0) {
                    System.gc();
                }
            }
            System.gc();

            // Reopens the source and writes its audio frames into the same recorder after all the
            // video frames, from min up to the recorded video end. The pass is skipped on cancel
            // and when original sound is off.
            if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {
                try {

                    FFmpegFrameGrabber audioGrabber = new FFmpegFrameGrabber(inputVideoFile);
                    try {
                        audioGrabber.start();
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The grabber seeks only when min is positive; a failed seek is ignored
                        // and audio then starts wherever the grabber is.
                        if (min > 0)
                            audioGrabber.setTimestamp(min);
                    } catch (FrameGrabber.Exception e) {

                    }
                    // After the seek the grabber's timestamp is about min, and the recorder's
                    // follows the last video offset, so their sum is about the video end in source
                    // time. Example: a 2 s start with 5 s recorded gives about 7 s.
                    long videoLength = recorder.getTimestamp() + audioGrabber.getTimestamp();
                    long audioLength = audioGrabber.getLengthInTime();
                    // The loop stops at that end, at the audio length, on cancel or on any
                    // exception; frames carrying an image are skipped, so only audio is written.
                    // At the stream end grabFrame returns null, and reading its image throws,
                    // which also ends the loop.
                    while (audioGrabber.getTimestamp() <= videoLength) {

                        if (audioGrabber.getTimestamp() < audioLength) {
                            try {
                                if (AppFlags.isVideoDeleteConversionProgress) {
                                    break;
                                }
                                Frame frame = audioGrabber.grabFrame();
                                if (frame.image == null) {
                                    recorder.record(frame);
                                    AppFlags.vidProcess = 1;
                                }
                            } catch (Exception e) {
                                break;
                            }
                        } else {
                            break;
                        }

                    }
                    try {
                        audioGrabber.stop();
                        audioGrabber.release();
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {

                }
            }
            // On cancel the partial output is removed from MediaStore and disk. The queue is
            // drained so its images are freed and a producer blocked in put gets room to see the
            // cancel flag.
            if (AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.outputVideoPath);
            }
            if (AppFlags.isVideoDeleteConversionProgress) {
                iplBuffer.releaseQueue();
            }

            // While more segments remain and no cancel is set, isVideoConversionProgress stays
            // true for the next part; otherwise the export is marked finished.
            if (AppFlags.VIDEO_DETAILS_LIST.size() > segPos+1&& !AppFlags.isVideoDeleteConversionProgress) {

            }else{
                AppFlags.isVideoConversionProgress = false;
            }
            try {
                scanMediaCard();
            } catch (Exception e) {

            }
            // The completion notice uses the same channel id as the foreground notification; on O
            // and later a channel with this id is registered before notifying.
            String channelId = "my_channel_01";
            CharSequence appName = getString(R.string.app_name);
            String contentText = AppFlags.isVideoDeleteConversionProgress ? "Exporting video Cancel" : "Export Successful";
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle("Split Video")
                            .setContentText(contentText);

            NotificationManager systemService = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(channelId, appName, importance);
                systemService.createNotificationChannel(mChannel);
            }

            mBuilder.setContentText(contentText).setProgress(0, 0, false);

            mBuilder.setAutoCancel(true);
            Intent resultIntent = new Intent(this, Mul_ActivityVideoGallery.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(ActivityMainLauncher.class);

// Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent mIntent;
            // Android S and later require an explicit mutability flag on PendingIntents, so
            // FLAG_IMMUTABLE is added only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                mIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            else
                mIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(mIntent);

            // The notice goes out under 4531, the foreground notification's id, and is cancelled
            // under that id straight after.
            systemService.notify(4531, mBuilder.build());
            systemService.cancel(4531);
            // Read before releaseResource, which clears the cancel flag.
            boolean cancelled = AppFlags.isVideoDeleteConversionProgress;
            releaseResource();
            // A next segment is queued to this same service, with the same sound choice, only when
            // one exists and the export was not cancelled. Example: with three segments, segPos 0
            // queues 1, 1 queues 2, and 2 queues nothing.
            segPos = segPos+1;
            if (AppFlags.VIDEO_DETAILS_LIST.size() > segPos&& !cancelled) {
               Intent nextPartIntent = new Intent(ServiceVideoProcessing.this, ServiceVideoProcessing.class);
                nextPartIntent.putExtra("isOrignalSound", isOrignalSound);
                nextPartIntent.putExtra("segPos", segPos);
                startService(nextPartIntent);
                AppFlags.isVideoConversionProgress = true;
            }
        } catch (Exception e) {
            // Any failure in the export ends it as a cancel does: it releases the wake lock and the
            // recorder, and no later segment starts.
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
            releaseResource();
        }
        // The media scan runs on both paths, including after a failure.
        try {
            scanMediaCard();
        } catch (Exception ex) {

        }
    }

    /**
     * Builds the output path, reads the rotation, and opens and starts a recorder sized from the
     * first source frame after scaling. A recorder failure is rethrown as RuntimeException, which
     * onHandleIntent's outer catch turns into a cancel.
     */
    private void prepareRecorder() {
        String outputDirPath = "";
        // Above Android Q the output goes under the public Movies directory, otherwise under the
        // external storage root; either way it sits in CE_VidSpliter and then in the folder named
        // by Settings.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            outputDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath()
                    + "/CE_VidSpliter";
        } else {
            outputDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/CE_VidSpliter";
        }
        dir = new File(outputDirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            outputDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath()
                    + "/CE_VidSpliter/"
                    + Settings.getSettings(ServiceVideoProcessing.this).getFolderName();
        } else {
            outputDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/CE_VidSpliter/"
                    + Settings.getSettings(ServiceVideoProcessing.this).getFolderName();
        }
        dir = new File(outputDirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name depends only on segPos, so exporting the same segment index again writes to the
        // same path.
        outputVideoFile = dir.getAbsolutePath() + "/VideoPart_" + segPos + ".mp4";
        AppFlags.outputVideoPath = outputVideoFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                retriever.release();
                orientation = Short.parseShort(rotation);
            } catch (Exception e) {

            }
        }

        // A second probe grabber finds the first image frame and resizes it to newW × newH, so the
        // recorder size matches the frames ImageGrabber produces.
        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
        FFmpegFrameGrabber frameGrabber = new FFmpegFrameGrabber(inputVideoFile);
        try {
            frameGrabber.start();
            Frame frame = frameGrabber.grab();
            IplImage image = converter.convert(frame);
            while (image == null && frame != null) {
                image = converter.convert(frame = frameGrabber.grab());
            }

            if (image != null) {
                if (oldH != newH || oldW != newW) {
                    IplImage tempImg = IplImage.create(newW, newH, image.depth(), image.nChannels());
                    opencv_imgproc.cvResize(image, tempImg);
                    image = tempImg;
                }
            }

            // A source with no image frame leaves image null here; the exception from reading its
            // width passes the catches below and reaches onHandleIntent's outer catch.
            imageWidth = image.width();
            imageHeight = image.height();
            // rotated by 90 or 270 degrees: output width and height are swapped
            if (orientation != 0 && orientation != 180) {
                // For example, a 1280×720 frame with rotation 90 gives a 720×1280 recorder,
                // matching the transposed frames in the queue. The channel count comes from the
                // source unless inputAudioFile is set, in which case soundGrabber supplies it.
                if (inputAudioFile == null)
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth,
                            frameGrabber.getAudioChannels());
                else
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth,
                            soundGrabber.getAudioChannels());
            } else {
                if (inputAudioFile == null)
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight,
                            frameGrabber.getAudioChannels());
                else
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight,
                            soundGrabber.getAudioChannels());
            }
            // FFmpegLogCallback.set routes FFmpeg's native log output through JavaCV's logging.
            FFmpegLogCallback.set();
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3500000);
            // AppFlags.frameValue is truncated to int here; releaseResource sets it back to 24
            // after the last segment or a cancel.
            recorder.setFrameRate(((int) AppFlags.frameValue));
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            // Nothing could be recorded, so the part fails instead of being reported as exported.
            throw new RuntimeException(e);
        } catch (FrameGrabber.Exception e) {
            // A grabber failure is only logged, so the method returns normally without creating a
            // new recorder.
            e.printStackTrace();
        } finally {
            // The probe grabber is stopped on every path, so during recording only ImageGrabber
            // and the audio pass hold the source open.
            try {
                frameGrabber.stop();
                frameGrabber.release();
            } catch (FrameGrabber.Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Opens the grabber that the ImageGrabber thread reads; a start failure is only logged.
     */
    private void prepareImageGrabber() {
        imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
        try {
            imageGrabber.start();

        } catch (FrameGrabber.Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Called from the worker thread. Wrapped in try blocks, so an exception from one release does
     * not escape.
     */
    private void releaseResource() {
        // The wake lock goes first, so it is released even if a later stop throws.
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (inputAudioFile != null && soundGrabber != null) {
                soundGrabber.stop();
                soundGrabber.release();
            }
            System.gc();
            try {
                if (recorder != null) {
                    // stop finishes the output file before release frees the recorder's native
                    // resources.
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception e) {

            }
        } catch (FrameGrabber.Exception e) {

        }
        // The check uses segPos before onHandleIntent increments it. With three segments, segPos 1
        // keeps the flags set for the next part; at segPos 2 or on cancel they are cleared and
        // frameValue returns to 24.
        if (AppFlags.VIDEO_DETAILS_LIST.size() > segPos+1 && !AppFlags.isVideoDeleteConversionProgress) {

        }else{
            AppFlags.isVideoConversionProgress = false;
            AppFlags.isVideoDeleteConversionProgress = false;
            AppFlags.frameValue = 24;
        }
        AppFlags.vidProcess = 0;
    }

    /**
     * Offset in microseconds from min of the last recorded video frame; it drives the progress
     * percentage.
     */
    public long recordedTimestamp = 0;

    /**
     * Producer run on grabberThread. It decodes video frames from min to max with its own grabber,
     * scales and rotates each one, and puts it in the buffer with its offset from min. Each frame
     * that yields no image becomes an empty entry, and the thread stops after 10 in a row, at max,
     * on cancel or when a grab fails.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        public void run() {

            long currentduration;
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            long pts = 0;
            prepareImageGrabber();
            try {
                // Short pause after opening and before seeking; a failed seek is ignored, leaving
                // the grabber at the start.
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();

            }
            try {
                if (min != 0 && min > 0)
                    imageGrabber.setTimestamp(min);
            } catch (Exception e) {

            }
            int nullCount = 0;
            IplImage tempImg = null;
            currentduration = min;
            while (currentduration < max && !AppFlags.isVideoDeleteConversionProgress) {
                try {

                    Frame frame = null;
                    try {
                        // A failed grab is retried once; a second failure goes to the outer catch.
                        frame = imageGrabber.grab();
                    } catch (FrameGrabber.Exception e) {
                        frame = imageGrabber.grab();
                    }
                    if (frame != null) {
                        // Frames with audio channels are skipped without an entry and without
                        // touching nullCount.
                        if (frame.audioChannels < 1) {
                            IplImage currImg = converter.convert(frame);
                            if (currImg != null) {
                                if (oldH != newH || oldW != newW) {

                                    tempImg = IplImage.create(newW, newH, currImg.depth(), currImg.nChannels());
                                    opencv_imgproc.cvResize(currImg, tempImg);
                                    currImg = tempImg;
                                }
                            }
                            currentduration = imageGrabber.getTimestamp();
                            // The offset is clamped at 0, so a frame timestamped before min
                            // records at the start.
                            pts = currentduration - min;
                            if (pts < 0) {
                                pts = 0;
                            }
                            if (currImg != null) {
                                // rotate the frame according to the rotation metadata of the video
                                IplImage newImg = IplImage.create(currImg.height(), currImg.width(), currImg.depth(), currImg.nChannels());
                                opencv_core.cvTranspose(currImg, newImg);
                                if (orientation == 270)
                                    opencv_core.cvFlip(newImg, newImg, 0);
                                else
                                    opencv_core.cvFlip(newImg, newImg, 1);
                                if (orientation != 0 && orientation != 180) {
                                    // For 90 and 270 the quarter-turned frame is queued and the
                                    // consumer releases it after recording; the scaled copy is
                                    // released here.
                                    iplBuffer.put(new IplImageWithInfo(newImg, pts, currentduration));
                                    if (tempImg != null)
                                        try {
                                            tempImg.release();
                                        } catch (Exception e2) {
                                        }
                                    nullCount = 0;
                                } else {
                                    // For 0 and 180 a second transpose and flip undo or double the
                                    // turn: with code 0 the result equals the original frame, and
                                    // with code 1 it is turned by half. Only rotatedImg is queued,
                                    // so newImg is released here.
                                    IplImage rotatedImg = IplImage.create(newImg.height(), newImg.width(), newImg.depth(), newImg.nChannels());
                                    opencv_core.cvTranspose(newImg, rotatedImg);
                                    if (orientation == 180)
                                        opencv_core.cvFlip(rotatedImg, rotatedImg, 1);
                                    else
                                        opencv_core.cvFlip(rotatedImg, rotatedImg, 0);

                                    iplBuffer.put(new IplImageWithInfo(rotatedImg, pts, currentduration));
                                    newImg.release();

                                    if (tempImg != null)
                                        try {
                                            tempImg.release();
                                        } catch (Exception e2) {
                                        }
                                    nullCount =0;
                                }
                            } else {
                                nullCount++;
                                // An image frame that converts to nothing counts as empty: the
                                // entry has no image and offset 0 but keeps the source position.
                                iplBuffer.put(new IplImageWithInfo(null, 0, currentduration));
                                if (nullCount >= 10) {
                                    break;
                                }
                            }
                        }
                    } else {
                        // A null frame, as at the stream end, counts the same way, so the consumer
                        // also stops at the tenth empty entry in a row.
                        nullCount++;
                        iplBuffer.put(new IplImageWithInfo(null, 0, currentduration));
                        if (nullCount >= 10) {
                            break;
                        }
                    }
                } catch (FrameGrabber.Exception e) {
                    // Gives up the part as a cancel does. The entry wakes the worker if it waits in
                    // get, and the worker then releases the wake lock and recorder itself.
                    AppFlags.isVideoDeleteConversionProgress = true;
                    iplBuffer.queue.offer(new IplImageWithInfo(null, 0, currentduration));
                    e.printStackTrace();
                    break;
                } catch (InterruptedException e) {

                    // An interrupted put drops that frame, and the loop continues with the next
                    // grab.
                    e.printStackTrace();
                }
            }
            try {
                // Stopping and releasing the grabber runs on every exit from the loop.
                imageGrabber.stop();

                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();
        }
    }

    /**
     * Asks the media scanner to index the output file so MediaStore lists it; the completion
     * callback does nothing and failures are ignored.
     */
    private void scanMediaCard() {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {
                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * Removes the MediaStore row whose DATA column equals the path and deletes the file if
     * present. It then scans the path on a new thread so the index reflects the removal; failures
     * are swallowed.
     */
    private void deleteFileFromSDCard(final String filePath) {
        try {
            ServiceVideoProcessing.this.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.DATA + "=?",
                    new String[]{filePath});

            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    MediaScannerConnection.scanFile(ServiceVideoProcessing.this.getApplicationContext(),
                            new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String s, Uri uri) {
                                }
                            });
                }
            });
            t.start();
        } catch (Exception e) {

        }
    }

    /**
     * Bounded handoff between ImageGrabber and the worker: put blocks while 12 entries wait and
     * take blocks while none do, so at most 12 decoded images sit in the queue at once.
     */
    private class IPLBuffer {
        private final int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<>(BUFFER_SIZE);

        public void put(IplImageWithInfo iplImageWithInfo) throws InterruptedException {
            queue.put(iplImageWithInfo);
        }

        /**
         * Drains only as many entries as were queued when it was called, freeing each image;
         * entries put afterwards stay, and empty entries have nothing to free.
         */
        public void releaseQueue() {
            int size = queue.size();
            for (short i = 0; i < size; i++) {
                try {
                    IplImageWithInfo iplImageWithInfo = queue.take();
                    if (iplImageWithInfo.iplImage != null)
                        iplImageWithInfo.iplImage.release();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }
    }

    /**
     * timeStamp is the microsecond offset from min that is passed to the recorder. sourceTimestamp
     * is the source timestamp used for the loop bound against max.
     */
    private class IplImageWithInfo {
        /**
         * Null marks an empty entry, which counts toward the worker's limit of 10 in a row.
         */
        IplImage iplImage;
        long timeStamp;
        long sourceTimestamp;

        public IplImageWithInfo(IplImage iplImage, long timeStamp, long sourceTimestamp) {
            this.iplImage = iplImage;
            this.timeStamp = timeStamp;
            this.sourceTimestamp = sourceTimestamp;
        }

    }

    /**
     * Registers a silent channel (IMPORTANCE_NONE, private on the lock screen) and enters the
     * foreground with an ongoing notification that opens ActivityProgressShow. Where a builder
     * setter is called twice the later call wins, so the small icon is R.drawable.ic_launcher.
     */
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification =
                notificationBuilder.
                        setContentIntent(pendingIntent).
                        setSmallIcon(R.mipmap.ic_launcher).
                        setContentTitle("Split Video").
                        setContentText("Exporting Video...")
                        .setOngoing(true).setSmallIcon(R.drawable.ic_launcher).setContentTitle("Split Video").setPriority(Notification.PRIORITY_MIN)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();
        startForeground(4531, notification);
    }
}
