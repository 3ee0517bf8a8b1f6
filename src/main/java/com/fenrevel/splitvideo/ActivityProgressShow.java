/*
 * Polls the shared AppFlags on the main thread and shows which part is being exported and its
 * percent. The refresh runnable reposts itself every REFRESH_MILLIS while
 * isVideoConversionProgress holds. Once the flag drops it opens the gallery, unless Cancel was
 * pressed, and finishes. Cancel only raises a flag, so the screen closes only after the export
 * service ends the run.
 */
package com.fenrevel.splitvideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenrevel.splitvideo.multyvideooutput.Mul_ActivityVideoGallery;

/**
 * Shows the part and percent that the export service publishes in AppFlags, and opens the gallery
 * when the export ends.
 */
public class ActivityProgressShow extends Activity {
    /**
     * Poll interval; the tests advance the main looper by this much to get one refresh.
     */
    static final long REFRESH_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    TextView txtProgress;
    boolean cancelled = false;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (AppFlags.isVideoConversionProgress) {
                // segPos counts from 0, so part index 0 shows as "part 1".
                txtProgress.setText("Exporting part " + (AppFlags.segPos + 1) + " of "
                        + AppFlags.VIDEO_DETAILS_LIST.size() + ": " + AppFlags.progressVal + "%");
                // Reposting happens only in this branch, so polling stops by itself once the
                // export ends.
                handler.postDelayed(this, REFRESH_MILLIS);
            } else {
                // A cancelled export also clears the progress flag, but then the screen just
                // closes without the gallery.
                if (!cancelled) {
                    startActivity(new Intent(ActivityProgressShow.this, Mul_ActivityVideoGallery.class));
                }
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_show);
        txtProgress = (TextView) findViewById(R.id.txtProgress);
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelled = true;
                // The screen stays open here; the next refresh after the service clears
                // isVideoConversionProgress finishes it.
                AppFlags.isVideoDeleteConversionProgress = true;
            }
        });
        handler.post(refresh);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending refresh so it never runs against a destroyed activity.
        handler.removeCallbacks(refresh);
        super.onDestroy();
    }
}
