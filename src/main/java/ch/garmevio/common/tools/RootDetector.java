package ch.garmevio.common.tools;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted: a test-keys build or an "su" binary in a usual place.
 */
public class RootDetector {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"};

    public static boolean isRooted() {
        // Build.TAGS can be null, hence the check before contains().
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // The first path found ends the search. A path the app cannot see reads as absent.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
