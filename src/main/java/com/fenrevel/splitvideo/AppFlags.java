package com.fenrevel.splitvideo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * State shared by the launcher, the export service and the progress screen.
 */
public class AppFlags {
    /** The parts of the picked video, exported one after another. */
    public static ArrayList<VideoDetails> VIDEO_DETAILS_LIST = new ArrayList<>();
    public static int vidProcess = 0;
    /** Percent of the part being exported. */
    public static int progressVal = 0;
    /** Index of the part being exported. */
    public static int segPos = 0;
    public static boolean isVideoConversionProgress = false;
    /** Set by Cancel: the service stops the running part and deletes its file. */
    public static boolean isVideoDeleteConversionProgress = false;
    public static String strVidPath;
    /** Path of the part being written. */
    public static String outputVideoPath;
    /** Frame rate of the picked video. */
    public static double frameValue = 24;

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A file size as text: 0 gives "0 byte", 1536 gives "1.50 KB", 3145728 gives "3.00 MB".
     */
    public String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " byte";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.2f KB", bytes / 1024.0);
        }
        return String.format("%.2f MB", bytes / (1024.0 * 1024.0));
    }
}
