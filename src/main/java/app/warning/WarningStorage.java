package app.warning;

import ch.garmevio.common.tools.Tools;

/**
 * Keeps, per warned-about package, what became of the warning: when it was
 * last shown and dismissed, how often it was shown, whether the user chose
 * to uninstall the app, and the "do not warn again" choice.
 */
public enum WarningStorage { ;
    /**
     * All keys live in this one preferences file, suffixed with the package name, so each package
     * keeps its own values. Time values are wall-clock milliseconds.
     */
    private static final String PREFS_NAME = "WarningStorage";

    public static void recordWarningShown(String warningPackage) {
        int count = Tools.getPreference(PREFS_NAME, "shownCount_" + warningPackage, Integer.class);
        // The count is read, then written back one higher under the same key.
        Tools.putPreference(PREFS_NAME, "shownCount_" + warningPackage, count + 1);
        Tools.putPreference(PREFS_NAME, "lastShown_" + warningPackage, System.currentTimeMillis());
    }

    public static void recordUninstallClicked(String warningPackage) {
        Tools.putPreference(PREFS_NAME, "uninstallClicked_" + warningPackage, System.currentTimeMillis());
    }

    public static void recordDoNotWarnAgain(String warningPackage) {
        Tools.putPreference(PREFS_NAME, "doNotWarnAgain_" + warningPackage, Boolean.TRUE);
    }

    public static void recordWarningDismissed(String warningPackage) {
        Tools.putPreference(PREFS_NAME, "lastDismissed_" + warningPackage, System.currentTimeMillis());
    }

    public static boolean isDoNotWarnAgain(String warningPackage) {
        // The flag is only ever set to true; this class has no method that clears it.
        return Tools.getPreference(PREFS_NAME, "doNotWarnAgain_" + warningPackage, Boolean.class);
    }
}
