/*
 * End-to-end Robolectric tests of the export service, driven through the launcher's split. They
 * check that each service run writes one part to Movies/CE_VidSpliter/<folder>/VideoPart_n.mp4,
 * adds it to the media store and starts the next run. The last run clears the progress flag and
 * sets the frame rate back to 24. Output reads an exported file back with FFmpeg for size, length,
 * frame and sample counts and the first frame's brightness. Other tests cover scaling and
 * rotation, the progress screen, Cancel and failing parts.
 */
package com.fenrevel.splitvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrevel.splitvideo.multyvideooutput.Mul_ActivityVideoGallery;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServiceVideoProcessingTest {
    /**
     * Reset per test; the failure test points it at a new file for each case.
     */
    File source;

    @Before
    public void setUp() {
        TestMedia.setUpMediaStore();
        source = new File(Environment.getExternalStorageDirectory(), "DCIM/trip.mp4");
    }

    /** Picks the video in the launcher with the given seconds a part and sound setting. */
    static ActivityMainLauncher split(Uri video, int seconds, boolean sound) {
        ActivityMainLauncher launcher = Robolectric.buildActivity(ActivityMainLauncher.class).setup().get();
        ((EditText) launcher.findViewById(R.id.edtSeconds)).setText(String.valueOf(seconds));
        ((CheckBox) launcher.findViewById(R.id.chkOriginalSound)).setChecked(sound);
        // Split records the picker request, which getNextStartedActivity returns so receiveResult
        // can answer it.
        launcher.findViewById(R.id.btnSplit).performClick();
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().setData(video));
        return launcher;
    }

    static File part(String folder, int n) {
        // The path the service is expected to write part n of a folder to.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "CE_VidSpliter/" + folder + "/VideoPart_" + n + ".mp4");
    }

    /** What an exported file holds, read back with FFmpeg. */
    static class Output {
        /**
         * videoFrames counts image frames; audioSamples adds up the first sample buffer of each
         * audio frame.
         */
        int width, height, videoFrames, audioSamples;
        long lengthMillis;
        /** Mean brightness of the first frame's bottom-left and bottom-right quarters. */
        double bottomLeft, bottomRight;

        Output(File file) throws Exception {
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
            grabber.start();
            width = grabber.getImageWidth();
            height = grabber.getImageHeight();
            // Microseconds to milliseconds, as in the launcher.
            lengthMillis = grabber.getLengthInTime() / 1000;
            Frame frame;
            while ((frame = grabber.grab()) != null) {
                // The post-increment counts every image frame and is 0 only for the first, so only
                // that frame's quarters are measured.
                if (frame.image != null && videoFrames++ == 0) {
                    bottomLeft = mean(frame, 0, height / 2);
                    bottomRight = mean(frame, width / 2, height / 2);
                }
                if (frame.samples != null) {
                    // limit() is the number of values in the first buffer; the test compares the
                    // total with 44100 a second.
                    audioSamples += frame.samples[0].limit();
                }
            }
            grabber.stop();
            grabber.release();
        }

        /**
         * Reads 3 bytes a pixel starting at the given pixel column and row, over half the width
         * and half the height. At 720 wide with left 360, the bytes of each row run from 1080 to
         * 2160.
         */
        static double mean(Frame frame, int left, int top) {
            ByteBuffer pixels = (ByteBuffer) frame.image[0];
            long sum = 0;
            int count = 0;
            for (int y = top; y < top + frame.imageHeight / 2; y++) {
                for (int x = left * 3; x < (left + frame.imageWidth / 2) * 3; x++) {
                    // imageStride gives the row's start in bytes; the mask reads each byte as 0 to
                    // 255.
                    sum += pixels.get(y * frame.imageStride + x) & 0xff;
                    count++;
                }
            }
            return (double) sum / count;
        }
    }

    @Test
    public void exportsThePartsOneAfterAnother() throws Exception {
        // A 4-second clip in 2-second parts gives two parts.
        split(TestMedia.makeVideo(source, 160, 120, 4, true), 2, true);

        // Runs only the first started service, which must export part 0 alone.
        assertEquals(1, TestMedia.runStartedServices(1).size());
        assertTrue(part("trip", 0).exists());
        // Peeked, not taken, so the next runStartedServices still finds it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(1, next.getIntExtra("segPos", -1));
        // The next run gets index 1 and keeps the sound setting.
        assertTrue(next.getBooleanExtra("isOrignalSound", false));
        assertTrue(AppFlags.isVideoConversionProgress);
        assertEquals(TestMedia.FRAME_RATE, AppFlags.frameValue, 0.01);
        // The wake lock is released at the end of each part.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        assertEquals(1, TestMedia.runStartedServices(10).size());
        assertFalse(AppFlags.isVideoConversionProgress);
        // After the last part the frame rate is back at 24, the AppFlags default.
        assertEquals(24, AppFlags.frameValue, 0.01);
        for (int n = 0; n < 2; n++) {
            Output output = new Output(part("trip", n));
            assertEquals(160, output.width);
            assertEquals(120, output.height);
            assertEquals(2000, output.lengthMillis, 150);
            // Two seconds of frames, give or take one.
            assertEquals(2 * TestMedia.FRAME_RATE, output.videoFrames, 1);
            // JavaCV's quick seek can stop a frame or two before the part's start; such frames are
            // stamped at the part's start, so the first frame may be up to two frames early.
            assertEquals(TestMedia.frameBrightness(n * 2 * TestMedia.FRAME_RATE), output.bottomLeft, 12);
            // Two seconds at 44100 samples a second, within a fifth of a second.
            assertEquals(2 * 44100, output.audioSamples, 44100 / 5);
            Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{part("trip", n).getPath()}, null);
            // Each part gets exactly one media store row.
            assertEquals(1, row.getCount());
            row.close();
        }
    }

    @Test
    public void capsTheShorterSideAt720AndRotatesPerTheMetadataWithoutSound() throws Exception {
        Uri video = TestMedia.makeVideo(source, 1440, 800, 1, true);
        String[] rotations = {"90", "270"};
        for (String rotation : rotations) {
            // The shadow answers this rotation for the source path when the video metadata is
            // read.
            ShadowMediaMetadataRetriever.addMetadata(source.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation);
            // Sound is off, so no audio should come out even though the source has some.
            split(video, 1, false);
            TestMedia.runStartedServices(10);
            Output output = new Output(part("trip", 0));
            assertEquals(720, output.width);
            // The shorter side, 800, is scaled to 720, a factor of 0.9, so the longer 1440 becomes
            // 1296. The 90 or 270 degree turn then puts 720 across.
            assertEquals(1296, output.height);
            assertEquals(0, output.audioSamples);
            // The white top half of the source turns to the right at 90 degrees, to the left at 270.
            double white = rotation.equals("90") ? output.bottomRight : output.bottomLeft;
            double dark = rotation.equals("90") ? output.bottomLeft : output.bottomRight;
            // Within 8 of full white and full black.
            assertEquals(255, white, 8);
            assertEquals(0, dark, 8);
        }
    }

    @Test
    public void progressScreenShowsThePartAndPercentThenOpensTheGallery() throws Exception {
        // A 2-second clip in 1-second parts gives two parts.
        ActivityMainLauncher launcher = split(TestMedia.makeVideo(source, 160, 120, 2, false), 1, false);
        ActivityProgressShow progress = Robolectric.buildActivity(ActivityProgressShow.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        TextView text = progress.findViewById(R.id.txtProgress);
        // Before any service run the screen shows the first part at 0%.
        assertEquals("Exporting part 1 of 2: 0%", text.getText().toString());

        ServiceVideoProcessing service = TestMedia.runStartedServices(1).get(0);
        Intent fromNotification = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        // The service's foreground notification reopens the progress screen.
        assertEquals(ActivityProgressShow.class.getName(), fromNotification.getComponent().getClassName());
        // Waits one refresh interval so the screen reads the flags again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ActivityProgressShow.REFRESH_MILLIS));
        // After the first part's run the percent is 90 to 100 and the part is still the first.
        assertTrue(text.getText().toString(), text.getText().toString().matches("Exporting part 1 of 2: (9\\d|100)%"));
        // The second part is still pending, so the screen stays open.
        assertFalse(progress.isFinishing());

        TestMedia.runStartedServices(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ActivityProgressShow.REFRESH_MILLIS));
        // Once the last part is done, the next refresh sees the flag cleared, opens the gallery
        // and finishes.
        assertTrue(progress.isFinishing());
        assertEquals(Mul_ActivityVideoGallery.class.getName(),
                shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelStopsThePartDeletesItAndEndsTheExport() throws Exception {
        ActivityMainLauncher launcher = split(TestMedia.makeVideo(source, 160, 120, 6, false), 3, false);
        ActivityProgressShow progress = Robolectric.buildActivity(ActivityProgressShow.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Reset so the wait below sees the service's first progress update.
        AppFlags.progressVal = 0;
        ServiceVideoProcessing service = TestMedia.startService(shadowOf(launcher).getNextStartedService());
        // Waits up to 20 seconds for progress, so Cancel lands while the part is being written.
        for (long deadline = System.currentTimeMillis() + 20000; AppFlags.progressVal == 0 && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(5);
        }
        progress.findViewById(R.id.btnCancel).performClick();
        TestMedia.waitFor(service);

        assertFalse(part("trip", 0).exists());
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{part("trip", 0).getPath()}, null);
        // The cancelled part's media store row is gone along with its file.
        assertEquals(0, row.getCount());
        row.close();
        // No run is started for the second part.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(AppFlags.isVideoConversionProgress);
        // The cancel flag is cleared again, so a later export is not stopped at once.
        assertFalse(AppFlags.isVideoDeleteConversionProgress);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ActivityProgressShow.REFRESH_MILLIS));
        assertTrue(progress.isFinishing());
        // After Cancel the screen closes without opening the gallery.
        assertNull(shadowOf(progress).getNextStartedActivity());
    }

    @Test
    public void aPartThatFailsEndsTheExportInsteadOfHangingOrGoingOn() throws Exception {
        String[] failures = {"source removed", "sound only", "folder taken by a file"};
        for (String failure : failures) {
            source = new File(Environment.getExternalStorageDirectory(), "DCIM/" + failure + ".mp4");
            // A width of 0 makes a file with sound and no picture.
            Uri video = TestMedia.makeVideo(source, failure.equals("sound only") ? 0 : 160, 120, 2, true);
            if (failure.equals("folder taken by a file")) {
                part(failure, 0).getParentFile().getParentFile().mkdirs();
                // A plain file where the folder should be, so the part's folder can't be made.
                part(failure, 0).getParentFile().createNewFile();
            }
            split(video, 1, true);
            if (failure.equals("source removed")) {
                // Removed after the launcher has read it but before the service opens it.
                source.delete();
            }
            ServiceVideoProcessing service = TestMedia.startService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            // The looper the service's work runs on.
            Looper worker = TestMedia.worker(service);
            // Waits up to 30 seconds for that looper to run out of work.
            for (long deadline = System.currentTimeMillis() + 30000; !shadowOf(worker).isIdle() && System.currentTimeMillis() < deadline; ) {
                Thread.sleep(5);
            }
            assertTrue(failure, shadowOf(worker).isIdle());
            assertNull(failure, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            assertFalse(failure, AppFlags.isVideoConversionProgress);
            // Each failure must end the export: no next run, the progress flag cleared and the
            // wake lock released.
            assertFalse(failure, ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }
}
