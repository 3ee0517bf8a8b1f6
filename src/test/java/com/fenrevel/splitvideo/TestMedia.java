package com.fenrevel.splitvideo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;

import com.fenrevel.splitvideo.mediastore.MediaStoreProvider;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/** Videos made in the test, and the media store and services as Android would run them. */
final class TestMedia {
    static final int FRAME_RATE = 10;

    /** Puts the media store stand-in of stubs/ in place of Robolectric's; each test calls it first. */
    static void setUpMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        AppFlags.VIDEO_DETAILS_LIST.clear();
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.progressVal = 0;
    }

    /**
     * Writes an MPEG-4 video at FRAME_RATE: the top half white, the bottom half as bright as
     * frameBrightness(frame number) tells, with a tone when sound is set; width 0 gives sound alone. Scans it into the media
     * store as the app does and returns its media store URI.
     */
    static Uri makeVideo(File file, int width, int height, double seconds, boolean sound) throws Exception {
        file.getParentFile().mkdirs();
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height, sound ? 1 : 0);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        recorder.setVideoQuality(2);
        recorder.setFrameRate(FRAME_RATE);
        recorder.setSampleRate(44100);
        recorder.start();
        Frame frame = new Frame(width, height, Frame.DEPTH_UBYTE, 3);
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        short[] tone = new short[44100 / FRAME_RATE];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100));
        }
        for (int n = 0; n < seconds * FRAME_RATE; n++) {
            for (int y = 0; y < height; y++) {
                byte value = (byte) (y < height / 2 ? 255 : frameBrightness(n));
                for (int x = 0; x < frame.imageStride; x++) {
                    pixels.put(y * frame.imageStride + x, value);
                }
            }
            if (width > 0) {
                recorder.record(frame);
            }
            if (sound) {
                recorder.recordSamples(44100, 1, ShortBuffer.wrap(tone));
            }
        }
        recorder.stop();
        recorder.release();
        return scan(file);
    }

    /** Hands the file to the media scanner, as the app does, and returns its media store URI. */
    static Uri scan(File file) {
        final Uri[] uri = new Uri[1];
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), new String[]{file.getPath()}, null,
                (path, scanned) -> uri[0] = scanned);
        return uri[0];
    }

    /** Brightness of the lower half of frame n, rising by 5 a frame (by 50 a second). */
    static int frameBrightness(int n) {
        return Math.min(250, 5 * n);
    }

    /**
     * Starts each export service intent that the app started, on the service's own worker thread,
     * and waits for it, until none is left or max intents ran. Returns the services that ran.
     */
    static List<ServiceVideoProcessing> runStartedServices(int max) {
        List<ServiceVideoProcessing> ran = new ArrayList<>();
        Intent intent;
        while (ran.size() < max && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ran.add(startService(intent));
            waitFor(ran.get(ran.size() - 1));
        }
        return ran;
    }

    /** Starts the service as Android would: its intent is handled on the service's worker thread. */
    static ServiceVideoProcessing startService(Intent intent) {
        return Robolectric.buildService(ServiceVideoProcessing.class, intent).create().startCommand(0, 1).get();
    }

    static void waitFor(ServiceVideoProcessing service) {
        shadowOf(worker(service)).idle();
    }

    /** The looper of the service's worker thread, which handles its intents. */
    static Looper worker(ServiceVideoProcessing service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }
}
