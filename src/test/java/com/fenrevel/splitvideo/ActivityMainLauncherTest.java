/*
 * Robolectric tests of the start screen. One checks that the package's launch intent opens it,
 * that an unpaid install loads the interstitial and that My Videos opens the gallery. The other
 * feeds a picked 7-second clip with 3-second parts through the picker result. It then checks the
 * part spans, frame rate, folder name and the service and progress screen that get started.
 */
package com.fenrevel.splitvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenrevel.splitvideo.multyvideooutput.Mul_ActivityVideoGallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainLauncherTest {

    @Before
    public void setUp() {
        // Prepares the test media store before each test, so picked URIs resolve to files.
        TestMedia.setUpMediaStore();
    }

    @Test
    public void startsFromTheLauncherIntentAndLoadsTheInterstitialWhileUnpaid() {
        // A non-null launch intent shows the manifest gives the package a launcher entry, which
        // this test expects to be this activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fenrevel.splitvideo");
        assertNotNull(launch);
        ActivityMainLauncher launcher = Robolectric.buildActivity(ActivityMainLauncher.class, launch).setup().get();
        assertTrue(launcher.findViewById(R.id.btnSplit).isShown());
        // No purchase flag is stored here, so onCreate must have created and loaded the shared
        // interstitial.
        assertTrue(ActivityMainLauncher.interstitialAds.isLoaded());

        launcher.findViewById(R.id.btnMyVideos).performClick();
        assertEquals(Mul_ActivityVideoGallery.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splitsThePickedVideoIntoPartsOfTheGivenSeconds() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "DCIM/holiday.clip.mp4");
        // The file name has two dots so the folder-name check can show that only the last
        // extension is cut.
        Uri uri = TestMedia.makeVideo(video, 64, 48, 7, true);
        ActivityMainLauncher launcher = Robolectric.buildActivity(ActivityMainLauncher.class).setup().get();
        EditText seconds = launcher.findViewById(R.id.edtSeconds);
        ((CheckBox) launcher.findViewById(R.id.chkOriginalSound)).setChecked(false);

        // With the field empty, Split shows the toast and opens no picker.
        launcher.findViewById(R.id.btnSplit).performClick();
        assertEquals("Enter the seconds of each part.", ShadowToast.getTextOfLatestToast());
        seconds.setText("0");
        launcher.findViewById(R.id.btnSplit).performClick();
        // "0" is refused the same way: no picker request is recorded.
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());

        seconds.setText("3");
        launcher.findViewById(R.id.btnSplit).performClick();
        Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // receiveResult feeds the pick straight into onActivityResult with the picker's request
        // code.
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        assertEquals(3, AppFlags.VIDEO_DETAILS_LIST.size());
        // 7000 ms in 3000 ms parts: two full parts and a last one of 1000 ms.
        long[][] spans = {{0, 3000}, {3000, 6000}, {6000, 7000}};
        for (int i = 0; i < 3; i++) {
            VideoDetails part = AppFlags.VIDEO_DETAILS_LIST.get(i);
            assertEquals(video.getPath(), part.getVideoPath());
            assertEquals(spans[i][0], part.getStartTime());
            // The end allows 100 ms, as the encoded clip's length can differ slightly from 7 s.
            assertEquals(spans[i][1], part.getEndTime(), 100);
        }
        assertEquals(TestMedia.FRAME_RATE, AppFlags.frameValue, 0.01);
        assertEquals("holiday.clip", Settings.getSettings(launcher).getFolderName());
        assertTrue(AppFlags.isVideoConversionProgress);
        Intent service = shadowOf(launcher).getNextStartedService();
        assertEquals(ServiceVideoProcessing.class.getName(), service.getComponent().getClassName());
        // The default is true, so false shows the unchecked box was passed on.
        assertFalse(service.getBooleanExtra("isOrignalSound", true));
        // The default is -1, so 0 shows the first part was asked for.
        assertEquals(0, service.getIntExtra("segPos", -1));
        assertEquals(ActivityProgressShow.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
