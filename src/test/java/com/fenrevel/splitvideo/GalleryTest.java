/*
 * Robolectric tests of the gallery of exported parts under Movies/CE_VidSpliter. They cover the
 * folder list, newest first, and one folder's videos, plus play, share and delete with its confirm
 * dialog. Back navigation and banner and interstitial ads under purchase and network state are
 * tested too. makeVideos builds two folders and one video outside the app's root. The helpers tap
 * cells and drain the main looper so posted work is done before each check.
 */
package com.fenrevel.splitvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenrevel.splitvideo.multyvideooutput.Mul_ActivityVideoGallery;
import com.fenrevel.splitvideo.multyvideooutput.Mul_AdapterBucket;
import com.fenrevel.splitvideo.multyvideooutput.Mul_AdapterVideoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Parts in two folders under the app's root: alpha holds two, beta one.
     */
    File alpha0, alpha1, beta0;
    /**
     * Reassigned on each pass of makeVideos, so it ends as the URI of the last file scanned,
     * beta0.
     */
    Uri beta0Uri;

    @Before
    public void setUp() {
        TestMedia.setUpMediaStore();
        // The root the gallery lists; the launcher's stored folder name becomes one folder under
        // it.
        File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "CE_VidSpliter");
        alpha0 = new File(root, "alpha/VideoPart_0.mp4");
        alpha1 = new File(root, "alpha/VideoPart_1.mp4");
        beta0 = new File(root, "beta/VideoPart_0.mp4");
    }

    /** Two folders of exported videos, beta the newest, and one video outside the app's folder. */
    void makeVideos() throws Exception {
        // The DCIM file lies outside the app's root, so the gallery must leave it out: two folders
        // and three videos, not four.
        File[] files = {new File(Environment.getExternalStorageDirectory(), "DCIM/other.mp4"), alpha0, alpha1, beta0};
        for (int i = 0; i < files.length; i++) {
            TestMedia.makeVideo(files[i], 64, 48, 1, false);
            // Times one second apart in array order, so beta0, made last, is the newest and puts
            // beta first.
            files[i].setLastModified(1_700_000_000_000L + i * 1000);
            // Registers the file with the media store and returns its content URI.
            beta0Uri = TestMedia.scan(files[i]);
        }
    }

    static Mul_ActivityVideoGallery open() {
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(Mul_ActivityVideoGallery.class).setup().get();
    }

    static GridView grid(Mul_ActivityVideoGallery gallery) {
        // The same grid shows the folder list and a folder's videos; only its adapter changes.
        return gallery.findViewById(R.id.gridview12);
    }

    static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    /** Taps the folder cell at the index, as a user taps its picture. */
    static void openFolder(Mul_ActivityVideoGallery gallery, int index) {
        ((View) grid(gallery).getChildAt(index).findViewById(R.id.imageViewFromMediaChooserBucketRowView).getParent()).performClick();
        // Runs the posted work so the folder's videos are in the grid before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Mul_ActivityVideoGallery gallery, int index, int button) {
        grid(gallery).getChildAt(index).findViewById(button).performClick();
        // Button taps can post work too, so the looper is drained after each.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the delete's scan callback, from its own thread, has set a new adapter. */
    static void awaitNewAdapter(GridView grid, ListAdapter old) throws InterruptedException {
        // Waits up to 10 seconds; sleeping lets the background callback run, and each idle runs
        // what it posted.
        for (long deadline = System.currentTimeMillis() + 10000; grid.getAdapter() == old && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more drain so the new adapter's cells are laid out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsesFoldersNewestFirstThenAFoldersVideosAndGoesBack() throws Exception {
        // With no videos the gallery shows a toast and hides the grid.
        Mul_ActivityVideoGallery empty = open();
        assertEquals("No Media Files available.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, grid(empty).getVisibility());

        makeVideos();
        Mul_ActivityVideoGallery gallery = open();
        GridView grid = grid(gallery);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("beta", text(grid.getChildAt(0), R.id.nameTextViewFromMediaChooserBucketRowView));
        assertEquals("alpha", text(grid.getChildAt(1), R.id.nameTextViewFromMediaChooserBucketRowView));
        // The gallery stores the number of videos it found, 3, which leaves out the DCIM file.
        assertEquals(3, gallery.getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE).getInt(Settings.VIDEO_COUNT, 0));

        // Index 1 is alpha, the older folder.
        openFolder(gallery, 1);
        // The private cursor read through reflection must be closed once the folder opens.
        assertTrue(((Cursor) ReflectionHelpers.getField(gallery, "videoCursor")).isClosed());
        assertEquals("alpha", ((TextView) gallery.findViewById(R.id.txt)).getText().toString());
        assertEquals(2, grid.getChildCount());
        // Inside a folder the newest video comes first too: VideoPart_1 was modified after
        // VideoPart_0.
        assertEquals("VideoPart_1.mp4", text(grid.getChildAt(0), R.id.videoName));
        assertEquals("VideoPart_0.mp4", text(grid.getChildAt(1), R.id.videoName));
        // Small files show in the same "x.xx KB" form that AppFlags.formatBytes gives.
        assertTrue(text(grid.getChildAt(0), R.id.videoSize).matches("\\d+\\.\\d\\d KB"));

        gallery.btnBack.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back from a folder brings back the folder list.
        assertTrue(grid.getAdapter() instanceof Mul_AdapterBucket);
        openFolder(gallery, 0);
        gallery.onBackPressed();
        assertTrue(grid.getAdapter() instanceof Mul_AdapterBucket);
        assertFalse(gallery.isFinishing());
        gallery.onBackPressed();
        // A second back, from the folder list, closes the gallery.
        assertTrue(gallery.isFinishing());
        gallery = open();
        gallery.btnBack.performClick();
        // The back button on the folder list closes the gallery as well.
        assertTrue(gallery.isFinishing());

        // Another app removes the videos while a folder is shown: back shows none, then closes.
        gallery = open();
        openFolder(gallery, 0);
        // Deletes every video row, as another app might while the folder is shown.
        gallery.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null);
        gallery.onBackPressed();
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    /** Taps the button on the video of the newest folder, beta, and returns the activity it starts. */
    Intent tapOnBetasVideo(int button) throws Exception {
        makeVideos();
        Mul_ActivityVideoGallery gallery = open();
        // Index 0 is beta, the newest folder; its only video is also at index 0.
        openFolder(gallery, 0);
        click(gallery, 0, button);
        return shadowOf(gallery).getNextStartedActivity();
    }

    @Test
    public void playOpensTheVideoInAViewer() throws Exception {
        Intent play = tapOnBetasVideo(R.id.play_img);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // Play passes a file URI, while share passes the media store content URI.
        assertEquals(Uri.fromFile(beta0), play.getData());
        assertEquals("video/*", play.getType());
    }

    @Test
    public void shareOffersTheVideosMediaStoreUri() throws Exception {
        Intent chooser = tapOnBetasVideo(R.id.share_img);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // The shared stream is the content URI the scan returned for beta0.
        assertEquals(beta0Uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksThenRemovesTheVideoAndReloads() throws Exception {
        makeVideos();
        Mul_ActivityVideoGallery gallery = open();
        GridView grid = grid(gallery);
        openFolder(gallery, 1);

        click(gallery, 0, R.id.delete_img);
        // The negative button cancels: the file stays and the folder still lists two videos.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alpha1.exists());
        assertEquals(2, grid.getAdapter().getCount());

        // Kept so awaitNewAdapter can tell when the delete has reloaded the grid.
        ListAdapter folder = grid.getAdapter();
        click(gallery, 0, R.id.delete_img);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reload comes from the scan callback on another thread, so a plain idle is not
        // enough.
        awaitNewAdapter(grid, folder);
        assertFalse(alpha1.exists());
        Cursor rows = gallery.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, "_data = ?", new String[]{alpha1.getPath()}, null);
        // The media store row is removed along with the file.
        assertEquals(0, rows.getCount());
        rows.close();
        assertTrue(grid.getAdapter() instanceof Mul_AdapterVideoItem);
        assertEquals("VideoPart_0.mp4", text(grid.getChildAt(0), R.id.videoName));
        assertEquals(1, grid.getAdapter().getCount());

        folder = grid.getAdapter();
        click(gallery, 0, R.id.delete_img);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting a folder's last video brings back the folder list, where only beta is left.
        awaitNewAdapter(grid, folder);
        assertFalse(alpha0.exists());
        assertTrue(grid.getAdapter() instanceof Mul_AdapterBucket);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("beta", text(grid.getChildAt(0), R.id.nameTextViewFromMediaChooserBucketRowView));
    }

    @Test
    public void showsAdsOnlyWhileNotPurchasedAndOnline() {
        // The launcher creates the shared interstitial that the gallery reads.
        Robolectric.buildActivity(ActivityMainLauncher.class).setup();
        Mul_ActivityVideoGallery gallery = open();
        View banner = gallery.findViewById(R.id.mainadView);
        // Online and unpaid, the gallery has used up the loaded interstitial and shows the banner.
        assertFalse(ActivityMainLauncher.interstitialAds.isLoaded());
        assertEquals(View.VISIBLE, banner.getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) gallery.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, AppFlags.isOnline returns false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(ActivityMainLauncher.class).setup();
        gallery = open();
        // Offline, the interstitial stays loaded and unused, and the banner is hidden.
        assertTrue(ActivityMainLauncher.interstitialAds.isLoaded());
        assertEquals(View.GONE, gallery.findViewById(R.id.mainadView).getVisibility());

        // The network is back, so only the purchase flag can explain the hidden banner below.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        gallery.getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(Settings.PURCHASE_FLAG, true).commit();
        // Cleared so the null check shows the launcher skipped creating it.
        ActivityMainLauncher.interstitialAds = null;
        Robolectric.buildActivity(ActivityMainLauncher.class).setup();
        assertNull(ActivityMainLauncher.interstitialAds);
        gallery = open();
        // Drains posted work before the banner is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, gallery.findViewById(R.id.mainadView).getVisibility());
    }
}
