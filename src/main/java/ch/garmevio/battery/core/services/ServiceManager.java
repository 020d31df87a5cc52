/*
 * Keeps background services in step with settings and placed widgets. Each ensure method checks a
 * feature flag, then starts the service when isServiceRunning does not find it, or stops it when
 * the feature is off. refreshAll runs the widget, charge alert, usage and notification checks in
 * that order. isServiceRunning asks ActivityManager for running services and matches both this
 * process's pid and the class name.
 */
package ch.garmevio.battery.core.services;

import android.app.ActivityManager;
import android.content.Context;

import ch.garmevio.battery.core.charge_level_alerts.ChargeAlertsService;
import ch.garmevio.battery.core.notifications.NotificationServiceManager;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.core.usage.BatteryUsageService;
import ch.garmevio.battery.core.widgets.BatteryWidgetProvider;
import ch.garmevio.battery.core.widgets.UpdateWidgetService;

import java.util.List;

public class ServiceManager {

    public static void refreshAll(Context context) {
        ensureWidgetService(context);
        ensureChargeAlertsService(context);
        ensureUsageService(context);
        ensureNotificationService(context);
    }

    /**
     * Unlike the other checks, this one never stops its service; it only starts it when it is not
     * found running.
     */
    private static void ensureUsageService(Context context) {
        if (!isServiceRunning(context, BatteryUsageService.class.getName())) {
            BatteryUsageService.start(context);
        }
    }

    public static void ensureChargeAlertsService(Context context) {
        if (Settings.hasChargeAlerts(context)) {
            if (!isServiceRunning(context, ChargeAlertsService.class.getName())) {
                ChargeAlertsService.start(context);
            }
        } else {
            ChargeAlertsService.stop(context);
        }
    }

    /**
     * No running check here: start or stop is decided from the two notification flags alone, and
     * any duplicate-start handling is left to NotificationServiceManager.
     */
    public static void ensureNotificationService(Context context) {
        if (Settings.isNotificationIconOn(context) || Settings.isNotificationMoreOn(context)) {
            NotificationServiceManager.startService();
        } else {
            NotificationServiceManager.stopService();
        }
    }

    public static void ensureWidgetService(Context context) {
        // With no widget placed the update service is stopped, so it runs only while at least one
        // widget exists.
        if (BatteryWidgetProvider.hasPlacedWidgets(context)) {
            if (!isServiceRunning(context, UpdateWidgetService.class.getName())) {
                UpdateWidgetService.launch(context);
            }
        } else {
            UpdateWidgetService.stopWidgetService(context);
        }
    }

    /**
     * Checks whether a service with the given class name is running in this process.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {

            // Integer.MAX_VALUE asks for the full list rather than a truncated one.
            List<ActivityManager.RunningServiceInfo> services = activityManager
                    .getRunningServices(Integer.MAX_VALUE);
            if (services != null) {
                for (ActivityManager.RunningServiceInfo serviceInfo : services) {
                    // The pid test limits the match to this process, so a same-named service
                    // running in another process does not count.
                    if (serviceInfo.pid == android.os.Process.myPid()
                            && serviceInfo.service.getClassName().equals(serviceName)) {
                        return true;
                    }
                }
            }
        }
        // Also reached when ActivityManager or the list is null, which makes callers start the
        // service again.
        return false;
    }
}
