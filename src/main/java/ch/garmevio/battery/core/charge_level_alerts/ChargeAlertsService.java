/*
 * Foreground service that receives BatteryInfo events and raises an alert when the percentage
 * crosses a configured charge or discharge level. onCreate registers it with BaseBatteryApp so
 * that onEvent gets each update. handleBatteryEvent compares the new percentage with the static
 * lastLevel, lets alertOnRise or alertOnFall pick a crossed level, and then stores the new value.
 * Quiet hours and headphone silence from Settings can suppress an alert once a crossing is found.
 */
package ch.garmevio.battery.core.charge_level_alerts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import ch.garmevio.battery.core.app.BaseBatteryApp;
import ch.garmevio.battery.core.services.BatteryNotificationRefresher;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.common.tools.BatteryInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * Service that listens for battery level changes and alerts as soon as level passed required level
 */
public class ChargeAlertsService extends Service {
    /**
     * Percentage from the previous event, shared across instances. 0 means no event has been seen
     * yet; both alert methods ignore crossings then, so the first event only records the level.
     */
    private static int lastLevel;


    private static boolean isAlertAllowed(Context context) {
        boolean result = true;
        if (Settings.isNightSilence(context) && isInQuietHours(context)) {
            result = false;
        }
        if (Settings.isHeadphonesSilence(context) && isHeadsetConnected(context)) {
            result = false;
        }
        return result;
    }

    private static void alertOnRise(Context context, int currentLevel) {
        List< Integer > levels = Settings.getChargeAlertLevels(context);
        // Scans from the end of the list and stops at the first crossed level, so at most one
        // alert fires per event. With lastLevel 78, a current level of 81 and 80 in the list: 81
        // >= 80 and 78 < 80, so the alert announces 80, not 81.
        for (int i = levels.size() - 1; i >= 0; i--) {
            if (currentLevel >= levels.get(i) && lastLevel < levels.get(i) && lastLevel != 0) {
                if (isAlertAllowed(context)) {
                    new ChargeAlertPlayer(context, levels.get(i)).alert();
                }
                break;
            }
        }
    }

    private static void alertOnFall(Context context, int currentLevel) {
        List< Integer > levels = Settings.getDischargeAlertLevels(context);
        for (int i = levels.size() - 1; i >= 0; i--) {
            if (currentLevel <= levels.get(i) && lastLevel > levels.get(i) && lastLevel != 0) {
                if (isAlertAllowed(context)) {
                    new ChargeAlertPlayer(context, levels.get(i)).alert();
                }
                break;
            }
        }
    }

    private static boolean isHeadsetConnected(Context context) {
        boolean result = false;
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                result = am.isBluetoothA2dpOn() || am.isWiredHeadsetOn();
            }
        } catch (Exception e) {
            // treated as not connected
        }

        return result;
    }

    private static boolean isInQuietHours(Context context) {
        Calendar cal = GregorianCalendar.getInstance();
        // Time of day as milliseconds since midnight, compared with the stored bounds in the same
        // unit.
        long timeNow = cal.get(Calendar.HOUR_OF_DAY) * 3600000L
            + cal.get(Calendar.MINUTE) * 60000L + cal.get(Calendar.SECOND) * 1000L;

        long from = Settings.getSilenceTime(context, Settings.SilenceBound.FROM);
        long to = Settings.getSilenceTime(context, Settings.SilenceBound.TO);

        // A from later than to spans midnight: from 22:00 (79,200,000) to 07:00 (25,200,000) makes
        // both 23:00 and 06:00 quiet. The bounds themselves are excluded, and equal bounds make
        // every moment except that one quiet.
        if (from < to) {
            return timeNow > from && timeNow < to;
        } else {
            return timeNow > from || timeNow < to;
        }
    }

    private static void handleBatteryEvent(Context context, BatteryInfo info) {
        int currentLevel = info.getPercent();
        // Rising alerts need a non-zero plug type, so a rise while unplugged raises no charge
        // alert. Falls alert whether the device is plugged in or not.
        if (currentLevel > lastLevel && info.getPluggedType() != 0) {
            alertOnRise(context, currentLevel);
        }
        if (currentLevel < lastLevel) {
            alertOnFall(context, currentLevel);
        }
        lastLevel = currentLevel;
    }

    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, ChargeAlertsService.class));
    }

    public static void stop(Context context) {
        //noinspection ConstantConditions
        context.stopService(new Intent(context, ChargeAlertsService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // start() uses startForegroundService. From O onward the notification refresher is called
        // here instead of startForeground(0, null).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BatteryNotificationRefresher.refreshBatteryNotification(this);
        } else {
            startForeground(0, null);
        }

        BaseBatteryApp.registerListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BaseBatteryApp.unregisterListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Subscribe
    public void onEvent(BatteryInfo batteryInfo) {
        handleBatteryEvent(this, batteryInfo);
    }
}
