/*
 * Reports the device model, board, Android level and app version name to a logging endpoint.
 * logVersion compares the current version name with the one stored in private shared preferences
 * and, when they differ, starts a background task. That task sends a GET request. Back on the main
 * thread, it records the version only after an HTTP 200, so a failed report is sent again on the
 * next call.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import ch.garmevio.common.tools.DebugHelper;
import ch.garmevio.common.tools.Tools;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reports the installed app version, device and Android version to the
 * logging endpoint.
 *
 * A version is reported until one report for it succeeds, and only for
 * non-debug builds.
 */
public class VersionLogger {
    private static final String PREFS_NAME = "LogAndroid";
    private static final String KEY_LAST_LOGGED_VERSION = "LAST_LOGGED_APP_VERSION";

    public static void logVersion(Context context) {
        // No stats from debug builds
        if (DebugHelper.isDebugBuild()) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        final String CURRENT_VERSION = Tools.getVersionName();

        String ls_strLastLoggedVersion = prefs.getString(KEY_LAST_LOGGED_VERSION, null);

        // A null version name is compared as an empty string, which keeps the equals call below
        // safe from a null receiver.
        String ls_strCurrentVersion = CURRENT_VERSION;
        if (ls_strCurrentVersion == null)
            ls_strCurrentVersion = "";

        // Return if the version was already logged
        if (ls_strCurrentVersion.equals(ls_strLastLoggedVersion)) {
            return;
        }

        editor.commit();

        VersionLogTask task = new VersionLogTask();
        task.context = context;
        // True if this is not the first logged version, i.e. the app was updated
        task.isUpdate = ls_strLastLoggedVersion != null;
        task.execute();
    }

    private static boolean sendLogRequest(boolean isUpdate) {
        String url = "https://log.example/logandroid?";
        try {
            url += "b=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8");
            url += "&d=" + URLEncoder.encode(Build.MODEL, "UTF-8");
            url += "&bo=" + URLEncoder.encode(Build.BOARD, "UTF-8");
            url += "&a=" + Build.VERSION.SDK_INT;
            url += "&v=" + URLEncoder.encode(Tools.getVersionName() != null ? Tools.getVersionName() : "", "UTF-8");
            // isupdate is 1 when an earlier version was recorded and 0 for the first report after
            // install.
            url += "&isupdate=" + (isUpdate ? "1" : "0");
        } catch (UnsupportedEncodingException e) {
        }

        try {
            URL ls_oURL = new URL(url);
            HttpURLConnection c = (HttpURLConnection) ls_oURL.openConnection();

            int responseCode;
            try {
                // Only the status code is read and the body is ignored. The finally block releases
                // the connection even if reading the code throws.
                responseCode = c.getResponseCode();
            } finally {
                c.disconnect();
            }
            // Only exactly 200 counts as success, so another 2xx code such as 204 returns false
            // and the version is not recorded.
            return (responseCode == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            return false;
        }
    }

    private static class VersionLogTask extends AsyncTask<Void, Void, Boolean> {
        public Context context;
        public boolean isUpdate;

        @Override
        protected Boolean doInBackground(Void... params) {
            return sendLogRequest(isUpdate);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // This runs on the main thread after the request. On failure nothing is stored, and
            // the next logVersion call sends the report again.
            if (result) {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_LAST_LOGGED_VERSION, Tools.getVersionName());
                editor.commit();
            }
        }
    }
}
