/*
 * Shows the app's split-video outputs from the device media store in a two-level grid: first one
 * cell per folder (bucket), then the videos of a chosen folder. initVideo queries the store and
 * installs a Mul_AdapterBucket, and that adapter's cell clicks install a Mul_AdapterVideoItem. The
 * static isBucketload flag is set to 1 by the bucket adapter and to 2 by the video adapter. The
 * back button and the system back key read it to decide whether to close the screen or return to
 * the folder list. The static instance and the public view fields let both adapters reach this
 * screen's grid, label and back button.
 */
package com.fenrevel.splitvideo.multyvideooutput;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;

import com.fenrevel.splitvideo.ActivityMainLauncher;
import com.fenrevel.splitvideo.AppFlags;
import com.fenrevel.splitvideo.R;
import com.fenrevel.splitvideo.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class Mul_ActivityVideoGallery extends Activity {
    /**
     * 1 means the folder list is showing and 2 means a folder's videos are; both adapters set it
     * in their constructors.
     */
    public static int isBucketload = 2;
    /**
     * Set in onCreate; convertToDp reads it, so that method only works once a screen has been
     * created.
     */
    public static Mul_ActivityVideoGallery instance;
    public Button btnBack;
    public Mul_AdapterVideoItem mGridAdapterVideo;
    public Mul_AdapterBucket mBucketAdaptervideo;
    AdView bannerAds;
    GridView imagegrid;
    /**
     * Holds the latest query result; initVideo and Mul_AdapterBucket.initBucketVideos both store
     * their cursor here and close it after reading.
     */
    Cursor videoCursor;
    TextView currentPath;
    private Settings setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_creations);
        setting = Settings.getSettings(this);

        instance = this;
        imagegrid = (GridView) findViewById(R.id.gridview12);
        currentPath = (TextView) findViewById(R.id.txt);
        btnBack = (Button) findViewById(R.id.btn);

        // The screen opens on the bucket list.
        isBucketload = 1;
        // Ads load only for users without a purchase, so bannerAds stays null otherwise and the
        // lifecycle methods below check for that.
        if (!setting.getPurchaseFlag()) {
            bannerAds = (AdView) findViewById(R.id.mainadView);
            // Kept hidden until the listener reports a loaded ad, so no empty banner space shows.
            bannerAds.setVisibility(View.GONE);
            if (AppFlags.isOnline(this)) {
                // The interstitial belongs to the launcher screen and is shown only if it has
                // already finished loading.
                if (ActivityMainLauncher.interstitialAds != null) {
                    if (ActivityMainLauncher.interstitialAds.isLoaded()) {
                        ActivityMainLauncher.interstitialAds.show();
                    }
                }
                AdRequest adRequest = new AdRequest.Builder().build();
                bannerAds.loadAd(adRequest);
                bannerAds.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        bannerAds.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With flag 1 the screen closes; otherwise the folder list is rebuilt, which sets
                // the flag back to 1.
                if (isBucketload == 1) {
                    Mul_ActivityVideoGallery.this.finish();
                } else {
                    initVideo();
                    currentPath.setText("Video");
                }
            }
        });
        initVideo();
    }

    public void initVideo() {
        System.gc();
        // Read below by index as column 0 bucket id, 1 folder name and 2 file path.
        String[] proj = {MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA};
        CursorLoader videoCursorLoader;
        // Keeps only rows whose path matches the marker pattern, newest first, so each folder's
        // first row is its newest video.
        videoCursorLoader = new CursorLoader(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, "_data like ?",
                new String[]{"%CE_VidSpliter%"}, MediaStore.Video.Media.DATE_TAKEN + " DESC");
        videoCursor = videoCursorLoader.loadInBackground();
        if (videoCursor != null) {
            int cnt = videoCursor.getCount();
            // The stored count is of matching videos, not of folders.
            setting.setVideoCount(cnt);
        }
        ArrayList<Mul_CustomList_Bucket> bucketList = new ArrayList<>();
        try {
            while (videoCursor != null && videoCursor.moveToNext()) {
                // equals and hashCode use only the bucket id, so contains keeps just the first,
                // newest row per folder, and its path becomes the thumbnail; rows for buckets 7,
                // 7, 9 yield two entries.
                Mul_CustomList_Bucket bucket = new Mul_CustomList_Bucket(
                        videoCursor.getInt(0), videoCursor.getString(1), videoCursor.getString(2), false);
                if (!bucketList.contains(bucket))
                    bucketList.add(bucket);
            }
            imagegrid = (GridView) findViewById(R.id.gridview12);
            if (videoCursor != null && videoCursor.getCount() > 0) {
                imagegrid.setVisibility(View.VISIBLE);
                // The adapter constructor sets isBucketload to 1, two grid columns and the cancel
                // icon on the back button.
                mBucketAdaptervideo = new Mul_AdapterBucket(Mul_ActivityVideoGallery.this, 0, bucketList);
                imagegrid.setAdapter(mBucketAdaptervideo);
            } else {
                imagegrid.setVisibility(View.GONE);
                // No bucket adapter sets the flag here, so back closes the screen.
                isBucketload = 1;
                Toast.makeText(this, "No Media Files available.", Toast.LENGTH_SHORT).show();
            }
        } finally {
            if (videoCursor != null) {
                videoCursor.close();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Same rule as the back button, but the label becomes Gallery.
        if (isBucketload == 1) {
            super.onBackPressed();
        } else {
            initVideo();
            currentPath.setText("Gallery");
        }
    }


    public static int convertToDp(int pix) {
        // Multiplies by screen density and rounds by adding 0.5 before truncating: 3 at density
        // 1.5 gives 4.5 + 0.5 = 5.
        float scale = instance.getResources().getDisplayMetrics().density;
        return (int) (pix * scale + 0.5f);
    }

    @Override
    protected void onPause() {
        // Pause, resume and destroy reach the banner only when onCreate created one.
        if (bannerAds != null) {
            bannerAds.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAds != null) {
            bannerAds.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if (bannerAds != null) {
            bannerAds.destroy();
        }
        super.onDestroy();
    }

}
