package com.fenrevel.splitvideo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings.
 */
public class Settings {
    static final String PREFERENCES = "settings";
    static final String FOLDER_NAME = "folder_name";
    static final String PURCHASE_FLAG = "purchase_flag";
    static final String VIDEO_COUNT = "video_count";

    private final SharedPreferences preferences;

    private Settings(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static Settings getSettings(Context context) {
        return new Settings(context);
    }

    /** Folder under CE_VidSpliter that the parts of the current video go to. */
    public String getFolderName() {
        return preferences.getString(FOLDER_NAME, "");
    }

    public void setFolderName(String folderName) {
        preferences.edit().putString(FOLDER_NAME, folderName).apply();
    }

    /** True once the ads are paid off. */
    public boolean getPurchaseFlag() {
        return preferences.getBoolean(PURCHASE_FLAG, false);
    }

    public void setVideoCount(int videoCount) {
        preferences.edit().putInt(VIDEO_COUNT, videoCount).apply();
    }
}
