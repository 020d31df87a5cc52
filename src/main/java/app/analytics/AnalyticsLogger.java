/*
 * Forwards analytics events, screen names and user properties to FirebaseTracker only when
 * DebugHelper does not report a debug build, so debug runs send nothing. logMethodEvent wraps one
 * method name in a Bundle and reuses logEvent.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import ch.garmevio.common.tools.DebugHelper;

public class AnalyticsLogger {

    public static void logEvent(Context context, String name, Bundle params) {
        if (!DebugHelper.isDebugBuild()) {
            FirebaseTracker.logEvent(context, name, params);
        }
    }

    public static void logMethodEvent(Context context, String eventName, String methodName) {
        if (!DebugHelper.isDebugBuild()) {
            Bundle params = new Bundle();
            // The method name travels under the key "method". logEvent repeats the same debug
            // check before sending.
            params.putString("method", methodName);
            logEvent(context, eventName, params);
        }
    }

    public static void setScreen(
            Activity activity,
            String screenName,
            String screenClassOverride) {
        if (!DebugHelper.isDebugBuild()) {
            FirebaseTracker.setCurrentScreen(activity, screenName, screenClassOverride);
        }
    }

    public static void setUserProperty(Context context, String name, String value) {
        if (!DebugHelper.isDebugBuild()) {
            FirebaseTracker.setUserProperty(context, name, value);
        }
    }
}
