/*
 * Splits a picked video into consecutive parts of a length the user types, then hands the export
 * to a background service. The Split button checks the seconds field and opens the system video
 * picker. onActivityResult turns the picked content URI into a file path through the MediaStore
 * DATA column and reads the length and frame rate with FFmpeg. It then fills the shared AppFlags
 * part list and frame rate and stores the file name, without its extension, as the output folder.
 * Last it starts ServiceVideoProcessing at part 0 and opens the progress screen.
 */
package com.fenrevel.splitvideo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrevel.splitvideo.multyvideooutput.Mul_ActivityVideoGallery;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;

import java.io.File;

/**
 * The start screen: the user sets the seconds of each part and picks the video to split.
 */
public class ActivityMainLauncher extends Activity {
    /** Shown by the gallery when it opens, once loaded. */
    public static InterstitialAd interstitialAds;
    /**
     * Request code that lets onActivityResult tell the picker's result from any other.
     */
    static final int PICK_VIDEO = 1;
    EditText edtSeconds;
    CheckBox chkOriginalSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_launcher);
        edtSeconds = (EditText) findViewById(R.id.edtSeconds);
        chkOriginalSound = (CheckBox) findViewById(R.id.chkOriginalSound);
        // When the purchase flag is set the static field is left as it was, so it stays null
        // unless an earlier launch in the same process filled it.
        if (!Settings.getSettings(this).getPurchaseFlag()) {
            interstitialAds = new InterstitialAd(this);
            interstitialAds.loadAd(new AdRequest.Builder().build());
        }
        findViewById(R.id.btnSplit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field and "0" both give 0; a zero part length would keep the split loop
                // in onActivityResult from ever moving past the start.
                if (getPartSeconds() == 0) {
                    Toast.makeText(ActivityMainLauncher.this, "Enter the seconds of each part.", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), PICK_VIDEO);
            }
        });
        findViewById(R.id.btnMyVideos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityMainLauncher.this, Mul_ActivityVideoGallery.class));
            }
        });
    }

    /** The seconds field as a number, 0 when empty. */
    private int getPartSeconds() {
        String seconds = edtSeconds.getText().toString().trim();
        // Trimming lets " 3 " give 3.
        return seconds.isEmpty() ? 0 : Integer.parseInt(seconds);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, an empty result or another request code does nothing.
        if (requestCode != PICK_VIDEO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String videoPath = null;
        // FFmpegFrameGrabber and File need a path, so the DATA column of the picked row is read
        // instead of the content URI.
        Cursor cursor = getContentResolver().query(data.getData(), new String[]{MediaStore.Video.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                videoPath = cursor.getString(0);
            }
            cursor.close();
        }
        if (videoPath == null) {
            return;
        }
        long videoLength;
        double frameRate;
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videoPath);
        try {
            grabber.start();
            // getLengthInTime gives microseconds; dividing by 1000 gives the milliseconds
            // VideoDetails uses, so a 7-second clip gives 7000.
            videoLength = grabber.getLengthInTime() / 1000;
            frameRate = grabber.getFrameRate();
            grabber.stop();
            grabber.release();
        } catch (FrameGrabber.Exception e) {
            Toast.makeText(this, "This video can't be read.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Consecutive parts of the given length in milliseconds; the last one ends with the video.
        long partLength = getPartSeconds() * 1000L;
        // Cleared so parts from an earlier pick never mix with this one.
        AppFlags.VIDEO_DETAILS_LIST.clear();
        // With 7000 ms and 3-second parts this gives 0–3000, 3000–6000 and 6000–7000, min clamping
        // the last; a length that is an exact multiple adds no empty part.
        for (long start = 0; start < videoLength; start += partLength) {
            AppFlags.VIDEO_DETAILS_LIST.add(new VideoDetails(videoPath, start, Math.min(start + partLength, videoLength)));
        }
        AppFlags.frameValue = frameRate;
        String name = new File(videoPath).getName();
        // Only the last extension is cut: "holiday.clip.mp4" gives "holiday.clip"; a name without
        // a dot is used whole.
        Settings.getSettings(this).setFolderName(name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        // Set before the progress screen opens, since its first refresh would otherwise find no
        // export running and close straight away.
        AppFlags.isVideoConversionProgress = true;
        Intent intent = new Intent(this, ServiceVideoProcessing.class);
        // The key is spelled "isOrignalSound", as the tests read it.
        intent.putExtra("isOrignalSound", chkOriginalSound.isChecked());
        // Part indexes start at 0; the service is started once per part.
        intent.putExtra("segPos", 0);
        startService(intent);
        startActivity(new Intent(this, ActivityProgressShow.class));
    }
}
