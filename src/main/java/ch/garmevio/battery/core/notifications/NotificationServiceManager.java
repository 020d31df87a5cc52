/*
 * Routes notification commands to one of two services depending on the platform level. From
 * Android O on, BatteryLevelNotificationService runs the notification and
 * BatteryLevelPreviewService receives preview work as enqueued intents. Below O,
 * UpdateNotificationService is bound and driven directly through its binder. The binder lives in a
 * static field set by the shared connection callbacks, so it is null until binding completes and
 * again after a disconnect. Settings changes enter through applySettings, which previews or sends
 * them when either flag is set and stops the services otherwise.
 */
package ch.garmevio.battery.core.notifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import app.base.application.AppBase;

import ch.garmevio.battery.core.services.ServiceManager;

public class NotificationServiceManager {
    /**
     * Set only by the connection callbacks; bindService connects asynchronously, so a call made
     * right after binding still finds this field null.
     */
    private static UpdateNotificationService.ServiceBinder serviceBinder;

    private static ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            serviceBinder = (UpdateNotificationService.ServiceBinder) binder;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBinder = null;
        }
    };

    public static void hidePreview() {
        AppBase app = AppBase.getInstance();

        // On O and later the preview ends through an end-preview intent. Below O, the bound
        // service drops its pushed settings and falls back to the stored preferences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent();
            intent.setAction("end-preview");
            BatteryLevelPreviewService.enqueuePreviewWork(app, intent);
        } else {
            // If the service is not running or is not yet connected, nothing happens.
            if (ServiceManager.isServiceRunning(app, UpdateNotificationService.class.getName())
                    && serviceBinder != null) {
                serviceBinder.clearSettings();
            }
        }
    }

    public static void startService() {
        Context context = AppBase.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!ServiceManager.isServiceRunning(context, BatteryLevelNotificationService.class.getName())) {
                BatteryLevelNotificationService.startService(context);
            }
        } else {
            if (!ServiceManager.isServiceRunning(context, UpdateNotificationService.class.getName())) {
                Intent intent = new Intent(context, UpdateNotificationService.class);
                // The service is bound without a settings extra, so onBind stores null and the
                // service draws from the stored preferences.
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            } else {
                // A service that is already running just redraws with the settings it currently
                // holds.
                refreshService();
            }
        }
    }

    public static void applySettings(NotificationSettings settings) {

        if (settings.enabled || settings.expanded) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startPreview(settings);
            } else {
                sendSettings(settings);
            }

        } else {

            stopService();
        }
    }

    private static void startPreview(NotificationSettings settings) {
        Intent intent = new Intent();
        intent.setAction("start-preview");
        intent.putExtra("notif-settings-extra", settings);
        BatteryLevelPreviewService.enqueuePreviewWork(AppBase.getInstance(), intent);
    }

    /**
     * A service that is not yet running receives the settings as the notif_set extra, which onBind
     * reads. A running service gets them through the binder, and if the binder is still null the
     * settings are dropped.
     */
    private static void sendSettings(NotificationSettings settings) {
        Context context = AppBase.getInstance();
        if (!ServiceManager.isServiceRunning(context, UpdateNotificationService.class.getName())) {
            Intent intent = new Intent(context, UpdateNotificationService.class);
            intent.putExtra("notif_set", settings);

            // after this call the UpdateNotificationService.onBind() will also be called
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } else {
            if (serviceBinder != null) {
                serviceBinder.setSettings(settings);
            }
        }
    }

    public static void stopService() {
        Context context = AppBase.getInstance();

        // Unbinding is tried only while a binder is held, and any exception it throws is swallowed
        // so that stopService is still reached.
        if (ServiceManager.isServiceRunning(context, UpdateNotificationService.class.getName())) {
            if (serviceBinder != null) {
                try {
                    context.unbindService(connection);
                } catch (Exception e) {
                    // just ignore this exception
                }
            }
            context.stopService(new Intent(context, UpdateNotificationService.class));
        }
        // The Android O service is stopped on every call, whatever the platform level.
        context.stopService(new Intent(context, BatteryLevelNotificationService.class));
    }

    public static void refreshService() {
        if (ServiceManager.isServiceRunning(AppBase.getInstance(), UpdateNotificationService.class.getName())) {
            if (serviceBinder != null) {
                serviceBinder.refresh();
            }
        }
    }
}
