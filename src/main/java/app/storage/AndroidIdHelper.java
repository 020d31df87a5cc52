package app.storage;

import android.provider.Settings;

import app.base.application.AppBase;

/**
 * Provides the device's secure Android ID, used to tell users apart.
 */
public class AndroidIdHelper {
    /**
     * Returns the secure Android ID, cropped to at most 95 characters.
     */
    public static String getAndroidId() {
        AppBase ls_oApp = AppBase.getInstance();
        String ls_strID = Settings.Secure.getString(ls_oApp.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Crop the ID so it fits the VARCHAR(100) column
        ls_strID = ls_strID.substring(0, Math.min(ls_strID.length(), 95));

        // Example: a 120-character ID becomes its first 95 characters, and a 16-character ID is
        // returned unchanged.
        return ls_strID;
    }

}
