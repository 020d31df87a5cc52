/*
 * Handles preview requests from the notification settings as queued background work. It first
 * makes sure the notification service is running, then reposts from the last battery event. A
 * "start-preview" request uses the settings passed in the intent, and "end-preview" uses the saved
 * settings. Nothing is drawn before the first battery event has been received.
 */
package ch.garmevio.battery.core.notifications;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.base.application.AppBase;

import ch.garmevio.battery.core.services.ServiceManager;

public class BatteryLevelPreviewService extends JobIntentService {
    public static final com.google.gson.Gson lock = new com.google.gson.Gson();

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueuePreviewWork(Context context, Intent work) {
        // JobIntentService needs the same job id for every enqueue of this service class.
        enqueueWork(context, BatteryLevelPreviewService.class, 1000, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The post below passes this job service, not the notification service, as the service
        // that is brought to the foreground.
        if (!ServiceManager.isServiceRunning(AppBase.getInstance(), BatteryLevelNotificationService.class.getName())) {
            BatteryLevelNotificationService.startService(AppBase.getInstance());
        }
        // Without a cached event there is nothing to draw, so the request is dropped.
        if (BatteryLevelNotificationService.lastBatteryEvent != null) {
            if (intent.getAction() != null) {
                NotificationSettings settings;

                switch (intent.getAction()) {
                    case "end-preview":
                        settings = BatteryLevelNotificationService.loadSettings(AppBase.getInstance());
                        BatteryLevelNotificationService.postNotification(this, BatteryLevelNotificationService.lastBatteryEvent, settings);
                        break;
                    case "start-preview":
                        if (intent.getExtras() != null) {
                            // The preview settings travel as a Parcelable extra. An intent without
                            // extras posts nothing.
                            settings = intent.getExtras().getParcelable("notif-settings-extra");
                            BatteryLevelNotificationService.postNotification(this, BatteryLevelNotificationService.lastBatteryEvent, settings);
                        }
                        break;
                }
            }
        }
    }

}
