package app.warning;

import app.base.application.AppBase;

import ch.garmevio.common.tools.Tools;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The "cleaner" and task-killer apps that stop the battery monitoring in the
 * background, by package, with the names the warning shows.
 */
public enum WarningTargets { ;
    /**
     * LinkedHashMap keeps insertion order, so getWarningPackage checks the targets, and returns
     * the first match, in the order they are put below.
     */
    private static final Map<String, String> targets = new LinkedHashMap<>();

    static {
        targets.put("com.cleanmaster.mguard", "Clean Master");
    }

    /** The first installed target the user did not silence, null if none. */
    public static String getWarningPackage() {
        // Silencing one installed target only moves on to the next; null once all of them are
        // silenced or absent.
        for (String warningPackage : targets.keySet()) {
            if (Tools.isPackageInstalled(warningPackage, AppBase.getInstance()) && !isWarningDisabled(warningPackage)) {
                return warningPackage;
            }
        }
        return null;
    }

    /** The name of a target app, null for an unknown package. */
    public static String getAppName(String warningPackage) {
        return targets.get(warningPackage);
    }

    public static boolean isWarningDisabled(String warningPackage) {
        return WarningStorage.isDoNotWarnAgain(warningPackage);
    }

    /**
     * Lasting: WarningStorage offers no way to turn the warning back on.
     */
    public static void disableWarning(String warningPackage) {
        WarningStorage.recordDoNotWarnAgain(warningPackage);
    }
}
