/*
 * Keeps a foreground service whose ongoing notification shows the battery level icon and,
 * optionally, extra items. After registering with BaseBatteryApp in onCreate, each BatteryInfo
 * event reloads the settings and compares the event with a static snapshot of the last posted
 * values. Only a visible change leads to postNotification, which rebuilds the notification and
 * reposts it through startForeground. The static snapshot, the shared builder and lastBatteryEvent
 * are also used by BatteryLevelPreviewService, which calls postNotification directly.
 */
package ch.garmevio.battery.core.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.battery.items.WidgetItem;
import app.ui.DebugLog;
import app.analytics.AnalyticsLogger;
import app.base.application.AppBase;

import ch.garmevio.battery.core.app.BaseBatteryApp;
import ch.garmevio.battery.core.services.BatteryNotificationRefresher;
import ch.garmevio.common.tools.BatteryInfo;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import org.greenrobot.eventbus.Subscribe;

public class BatteryLevelNotificationService extends Service {

    /**
     * Snapshot of the values shown by the last successful post. postNotification writes these
     * fields and shouldRepost compares incoming events against them. They are static, so every
     * caller of the static postNotification shares them.
     */
    private static float lastBatteryLevel;
    private static int lastPluggedType;
    private static float lastTemperature;
    private static float lastVoltage;
    private static long lastPostTime;

    /**
     * Created lazily on the first post and then reused, so the channel id, priority, ongoing flag
     * and tap intent are set only once per process.
     */
    private static NotificationCompat.Builder notificationBuilder = null;

    /**
     * Holds the latest event, whether or not it caused a repost, so the preview service can redraw
     * without waiting for a new battery event. It is null until the first event arrives.
     */
    public static BatteryInfo lastBatteryEvent;

    @Override
    public void onCreate() {
        // The refresher is called before this service registers for battery events; onDestroy
        // unregisters it again.
        super.onCreate();
        BatteryNotificationRefresher.refreshBatteryNotification(this);
        BaseBatteryApp.registerListener(BatteryLevelNotificationService.this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is not used.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        BaseBatteryApp.unregisterListener(this);
    }

    @Subscribe
    public void onEvent(BatteryInfo event) {
        DebugLog.log("BatteryLevelNotificationService.onBatteryChanged\n" + Math.round(event.getLevel() * 100) + "%");
        NotificationSettings settings = loadSettings(this);

        if (shouldRepost(event, settings)) {
            postNotification(this, event, settings);
        }
        lastBatteryEvent = event;
    }

    public static NotificationSettings loadSettings(Context context) {
        return NotificationSettings.fromSettings(context);
    }

    /**
     * A level change (as judged by isDifferentCoarse) or a different plug type always reposts.
     * Otherwise each configured item is checked, and the first item that reports a change triggers
     * the repost.
     */
    private boolean shouldRepost(BatteryInfo event, NotificationSettings settings) {
        if (BatteryInfo.isDifferentCoarse(lastBatteryLevel, event.getLevel()) || lastPluggedType != event.getPluggedType()) {
            return true;
        }

        for (int i = 0, count = settings.getItemCount(); i < count; ++i) {
            WidgetItem item = settings.items.get(i);
            if (isItemChanged(item, event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only items of type 3 with level 7, 4 or 3 can request a repost; any other type or level
     * falls through to false. Level 7 is time based: with the last post at t ms and this check at
     * t+61000, the difference exceeds 60000 and the result is true. Because Math.abs is applied, a
     * clock set back by more than a minute also counts as a change.
     */
    private boolean isItemChanged(WidgetItem item, BatteryInfo event) {
        // Items of type 3 are refreshed by elapsed time or by voltage/temperature changes
        switch (item.getType()) {
            case 3:
                switch (item.getLevel()) {
                    case 7:
                        return Math.abs(System.currentTimeMillis() - lastPostTime) > 60000L;
                    case 4:
                        return BatteryInfo.isDifferentTiny(lastVoltage, event.getVoltage());
                    case 3:
                        return BatteryInfo.isDifferentFine(lastTemperature, event.getTemperature());
                }
        }
        return false;
    }

    /**
     * Brings the given service to the foreground with notification id 1, so each repost replaces
     * the notification already shown. The snapshot is written only after startForeground returns,
     * so a failed post keeps the old values and the next event tries again. Any throwable is sent
     * to analytics and swallowed, so neither an event handler nor a preview job crashes.
     */
    public static void postNotification(Service service, BatteryInfo info, NotificationSettings settings) {
        try {
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
                // On API 26 and later the channel is looked up by its fixed id and created with
                // low importance only when missing; the builder below uses the same id.
                NotificationChannel channel = notificationManager.getNotificationChannel("4655");
                if (channel == null) {
                    CharSequence name = service.getString(R.string.notification_channel_name);
                    String description = service.getString(R.string.notification_channel_desc);
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    channel = new NotificationChannel("4655", name, importance);
                    channel.setDescription(description);
                    notificationManager.createNotificationChannel(channel);
                }
            }

            if (notificationBuilder == null) {
                PendingIntent contentIntent = PendingIntent.getActivity(service, 1001, new Intent(service, AppBase.getInstance().getMainActivityClass()), 0);
                notificationBuilder = new NotificationCompat.Builder(service, "4655")
                        .setPriority(Notification.PRIORITY_MIN)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setOngoing(true)
                        .setContentIntent(contentIntent);
            }

            Notification notification;

            // The level is a fraction. For example, 0.456 gives round(45.6) = 46, and the clamp to
            // 0..100 keeps the icon lookup in range.
            int level = Tools.clampInt(Math.round(info.getLevel() * 100), 0, 100);
            int iconId = NotificationSettings.getIconId(service, level, settings.iconDesign, settings.iconVariant);

            notification = notificationBuilder
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(iconId)
                    .build();

            // This overrides the builder's PRIORITY_MIN on each post: default priority when
            // settings.enabled is true, minimum otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                notification.priority = settings.enabled ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_MIN;

            NotificationViewBuilder.fillViews(notification, settings, info, service);

            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            service.startForeground(1, notification);

            lastBatteryLevel = info.getLevel();
            lastPluggedType = info.getPluggedType();
            lastTemperature = info.getTemperature();
            lastVoltage = info.getVoltage();
            lastPostTime = System.currentTimeMillis();
        } catch (Throwable throwable) {
            AnalyticsLogger.logEvent(service, "BatteryLevelNotificationService: postNotification.Catch.Throwable", null);
        }
    }

    /**
     * ContextCompat uses startForegroundService on API 26 and later and plain startService before
     * that.
     */
    public static void startService(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, BatteryLevelNotificationService.class));
    }
}
