/*
 * Keeps a foreground notification current by listening for BatteryInfo events and reposting only
 * when something shown has changed enough. Each redraw uses a settings snapshot: the one last
 * pushed through the binder if there is one, otherwise the stored preferences. The values from the
 * last successful post are the baseline for the next change check. refresh() reposts with the last
 * info and does nothing before the first post.
 */
package ch.garmevio.battery.core.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import ch.garmevio.battery.core.app.BaseBatteryApp;
import ch.garmevio.common.tools.BatteryInfo;
import ch.garmevio.common.tools.Tools;
import app.battery.items.WidgetItem;
import app.analytics.AnalyticsLogger;
import app.base.application.AppBase;

import org.greenrobot.eventbus.Subscribe;

/**
 * Foreground service that keeps the battery notification up to date on devices
 * below Android O.
 */
public class UpdateNotificationService extends Service {

    /**
     * Static and shared with the binder; null means getSettings falls back to the stored
     * preferences.
     */
    private static NotificationSettings sharedSettings;
    private final IBinder binder = new ServiceBinder();
    private Notification notification;
    private NotificationCompat.Builder builder;
    /**
     * The baselines from the last successful post; until then they hold the default values of zero
     * and null.
     */
    private float lastBatteryLevel;
    private int lastPluggedType;
    private float lastTemperature;
    private float lastVoltage;
    private long lastUpdateTime;
    private BatteryInfo lastState;

    public class ServiceBinder extends Binder {

        public void clearSettings() {
            sharedSettings = null;
            refresh();
        }

        public void setSettings(NotificationSettings newSettings) {
            sharedSettings = newSettings;
            refresh();
        }

        public void refresh() {
            // Before the first battery event there is nothing to draw, so the call does nothing
            // and the new settings take effect at the next event.
            if (lastState != null) {
                NotificationSettings settings = getSettings();
                postNotification(lastState, settings);
            }
        }
    }

    private NotificationSettings getSettings() {
        NotificationSettings settings = sharedSettings;
        if (settings == null) {
            settings = NotificationSettings.fromSettings(this);
        }
        return settings;
    }

    /**
     * Only items of type 3 can trigger a repost here, and only at level 3 (a fine temperature
     * change), level 4 (a tiny voltage change) or level 7 (more than 60000 ms since the last
     * post). Every other item returns false.
     */
    private boolean isItemChanged(WidgetItem item, BatteryInfo info) {
        boolean result = false;

        int type = item.getType();
        if (type == 3) {
            int level = item.getLevel();
            if (level == 3) {
                result = BatteryInfo.isDifferentFine(lastTemperature, info.getTemperature());
            } else if (level == 4) {
                result = BatteryInfo.isDifferentTiny(lastVoltage, info.getVoltage());
            } else if (level == 7) {
                // time based items are refreshed at most once per minute
                long currentTime = System.currentTimeMillis();
                // Taking the absolute value means a clock set back by more than a minute also
                // counts as a change.
                long timeDiff = Math.abs(currentTime - lastUpdateTime);
                result = timeDiff > 60000;
            }
        }
        return result;
    }

    private void postNotification(BatteryInfo info, NotificationSettings settings) {
        try {
            // The builder and its tap intent are created once and reused for every later post.
            if (this.builder == null) {

                Context context = getApplicationContext();

                // Create the pending intent
                Intent notificationIntent = new Intent(context, AppBase.getInstance().getMainActivityClass());
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 1001, notificationIntent, 0);

                // Compose the notification
                this.builder = new NotificationCompat.Builder(this);
                this.builder.setContentIntent(pendingIntent);
            }


            // The level is scaled to a percentage and clamped to 0–100; for example, 0.456 gives
            // 46. The result selects the icon drawable.
            int level = Tools.clampInt(Math.round(info.getLevel() * 100), 0, 100);
            notification = builder
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(NotificationSettings.getIconId(this, level, settings.iconDesign, settings.iconVariant))
                    .build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // When the icon is switched off, the notification gets minimum priority.
                notification.priority = !settings.enabled ? Notification.PRIORITY_MIN : Notification.PRIORITY_DEFAULT;
            }

            NotificationViewBuilder.fillViews(notification, settings, info, this);

            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

            // Reusing id 1 on every post replaces the shown notification instead of adding
            // another.
            startForeground(1, notification);

            // The baselines are updated only after a successful post; if anything above throws,
            // they keep their old values and the next event checks against them again.
            lastBatteryLevel = info.getLevel();
            lastPluggedType = info.getPluggedType();
            lastTemperature = info.getTemperature();
            lastVoltage = info.getVoltage();
            lastUpdateTime = System.currentTimeMillis();
            lastState = info;

        } catch (Throwable throwable) {
            // Any throwable is logged and swallowed, so it never reaches the event bus or the
            // binder caller.
            AnalyticsLogger.logEvent(this, "UpdateNotificationService: postNotification.Catch.Throwable", null);
        }
    }

    private boolean hasChanges(BatteryInfo info, NotificationSettings settings) {
        // A coarse change in level or a change in plug type always causes a repost. Otherwise only
        // the items counted by getItemCount are checked.
        if (BatteryInfo.isDifferentCoarse(lastBatteryLevel, info.getLevel()) || lastPluggedType != info.getPluggedType()) {
            return true;
        } else {
            int numUnits = settings.getItemCount();
            for (int i = 0; i < numUnits; ++i) {
                WidgetItem currentItem = settings.items.get(i);
                if (isItemChanged(currentItem, info)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without the extra passes null, which clears the shared snapshot so that the
        // stored preferences are used.
        NotificationSettings notifSettings = intent.getParcelableExtra("notif_set");
        ((ServiceBinder) binder).setSettings(notifSettings);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering makes onEvent receive BatteryInfo posts; onDestroy undoes it.
        BaseBatteryApp.registerListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BaseBatteryApp.unregisterListener(this);
    }

    @Subscribe
    public void onEvent(BatteryInfo info) {
        NotificationSettings settings = getSettings();
        if (hasChanges(info, settings)) {
            postNotification(info, settings);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
