/*
 * Thin wrappers that fetch the FirebaseAnalytics instance for the given context on each call and
 * forward events, screen names and user properties to it. Only logEvent is public; the other two
 * are package-private and are reached through AnalyticsLogger.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseTracker {
    public static void logEvent(Context context, String name, Bundle params) {
        FirebaseAnalytics.getInstance(context).logEvent(name, params);
    }

    static void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, screenName, screenClassOverride);
    }

    static void setUserProperty(Context context, String name, String value) {
        FirebaseAnalytics.getInstance(context).setUserProperty(name, value);
    }
}
