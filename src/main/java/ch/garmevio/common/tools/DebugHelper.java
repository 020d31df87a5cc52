package ch.garmevio.common.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

import app.base.application.AppBase;

/**
 * Debug and test build flags.
 */
public class DebugHelper {
    /** True for a debuggable build. */
    public static boolean isDebugBuild() {
        // Reads FLAG_DEBUGGABLE of the running app. It needs the AppBase instance to exist.
        return (AppBase.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** True for a build given to testers; this edition is none. */
    public static boolean isTestRelease() {
        // Always false, so code paths only for tester builds never run.
        return false;
    }

    /** Prepares debugging aids before an ad request; nothing to do here. */
    public static void prepare() {
    }

    public static void showDebugNotice(Context context) {
        Toast.makeText(context, "Test release", Toast.LENGTH_SHORT).show();
    }
}
