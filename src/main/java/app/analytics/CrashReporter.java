/*
 * Passes log lines and caught exceptions straight to the Crashlytics singleton, with no
 * debug-build check, unlike AnalyticsLogger.
 */
package app.analytics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashReporter {
    public static void log(String text) {
        FirebaseCrashlytics.getInstance().log(text);
    }

    public static void recordException(Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}
