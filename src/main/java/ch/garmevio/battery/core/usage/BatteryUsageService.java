/*
 * Keeps a foreground service alive that turns battery and device-state changes into stored usage
 * history. BatteryInfo events arrive through onEvent and go to onBatteryChanged, which builds a
 * full snapshot in recordBatteryState. Connectivity and Bluetooth broadcasts instead reuse the
 * last snapshot and refresh only the screen, radio and GPS flags. Both paths go through
 * saveIfChanged, so a row reaches UsageDatabase only when a compared value differs from the last
 * saved one. The snapshot, the last saved row and the plug state are static, so they outlive a
 * single service instance within the process. A change of plug type may also open the main
 * activity, depending on settings.
 */
package ch.garmevio.battery.core.usage;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import ch.garmevio.battery.core.app.BaseBatteryApp;
import ch.garmevio.battery.core.services.BatteryNotificationRefresher;
import ch.garmevio.battery.core.services.Restarter;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.common.tools.BatteryInfo;
import ch.garmevio.common.tools.Tools;

import org.greenrobot.eventbus.Subscribe;

import app.base.application.AppBase;

public class BatteryUsageService extends Service {

    /**
     * Most recent full snapshot from a battery event; broadcast-driven recording is gated on it,
     * so nothing is recorded from broadcasts until the first battery event arrives.
     */
    private static UsageRecord latestRecord = null;
    /**
     * Baseline for change detection; it is null until the first save, which makes that first
     * record always count as changed.
     */
    private static UsageRecord lastSavedRecord = null;

    private static LocationManager locationManager = null;
    private static PowerManager powerManager = null;

    /**
     * -1 means no battery event has been seen yet; handlePlugChange uses it to avoid launching the
     * activity for the initial plug state.
     */
    private static int lastPlugState = -1;

    /**
     * Any connectivity broadcast re-samples the device flags; the intent's contents are not
     * inspected.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recordCurrentUsage(context);
        }
    };

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action != null) {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    recordCurrentUsage(context);
                }
            }
        }
    };

    public static void start(Context context) {
        // On Android O and later, a service started this way must enter the foreground soon after
        // it starts.
        ContextCompat.startForegroundService(context, new Intent(context, BatteryUsageService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, BatteryUsageService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients start and stop the service through the static helpers.
        return null;
    }

    private void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);
    }

    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    private static void recordBatteryState(Context context, BatteryInfo batteryInfo) {
        // The GPS flag is not among the constructor's arguments, so it stays false in snapshots
        // taken here; recordCurrentUsage is the path that fills it.
        latestRecord = new UsageRecord(System.currentTimeMillis(),
                batteryInfo.getLevel(),
                batteryInfo.getVoltage(),
                batteryInfo.getTemperature(),
                batteryInfo.getPluggedRaw(),
                batteryInfo.getStatus(),
                getPowerManager(context).isScreenOn(),
                Tools.isWifiConnected(),
                Tools.isMobileDataConnected(),
                Tools.isBluetoothEnabled());

        // latestRecord is replaced even when the snapshot is not saved, so later broadcast records
        // copy the current battery values.
        saveIfChanged(context, latestRecord);
    }

    private void recordCurrentUsage(Context context) {
        // Battery values come only from latestRecord, so broadcasts that arrive before the first
        // battery event are dropped.
        if (latestRecord != null) {
            // Copying keeps the battery readings of the last event while the device flags below
            // are re-read; latestRecord itself is not updated.
            UsageRecord usageRecord = new UsageRecord(latestRecord);
            usageRecord.timestamp = System.currentTimeMillis();
            usageRecord.screenOn = getPowerManager(context).isScreenOn();
            usageRecord.wifiOn = Tools.isWifiConnected();
            usageRecord.mobileOn = Tools.isMobileDataConnected();
            usageRecord.bluetoothOn = Tools.isBluetoothEnabled();
            usageRecord.hardwareGpsOn = Tools.isGpsEnabled(getLocationManager(context));
            saveIfChanged(context, usageRecord);
        }
    }

    private static void saveIfChanged(Context context, UsageRecord record) {
        // Example: a saved record with Wi-Fi on, followed by one with Wi-Fi off, is stored; a
        // record that differs only in voltage or temperature is not, because those fields are not
        // compared.
        if (isChanged(lastSavedRecord, record)) {
            UsageDatabase.getInstance(context).saveRecord(record);
            lastSavedRecord = record;
        }
    }

    /**
     * A null second record means there is nothing to save; a null first record means there is no
     * baseline yet. Charge is compared through BatteryInfo.isDifferentCoarse, so small level
     * changes alone do not create rows.
     */
    private static boolean isChanged(UsageRecord first, UsageRecord second) {
        if (second == null) {
            return false;
        } else if (first == null) {
            return true;
        } else {
            return BatteryInfo.isDifferentCoarse(first.charge, second.charge)
                    || first.plugged != second.plugged
                    || first.screenOn != second.screenOn
                    || first.wifiOn != second.wifiOn
                    || first.mobileOn != second.mobileOn
                    || first.bluetoothOn != second.bluetoothOn
                    || first.hardwareGpsOn != second.hardwareGpsOn;
        }
    }

    /**
     * System services are fetched lazily once and cached in static fields for every later call.
     */
    private static LocationManager getLocationManager(Context context) {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        return locationManager;
    }

    private static PowerManager getPowerManager(Context context) {
        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }

        return powerManager;
    }

    private static void onBatteryChanged(Context context, BatteryInfo currState) {
        recordBatteryState(context, currState);
        // Plug type is compared against the last seen type, so handlePlugChange runs only on
        // transitions and on the first event, when lastPlugState is -1.
        if (currState.getPluggedType() != lastPlugState) {
            handlePlugChange(context, currState.getPluggedType());
        }
    }

    private static void handlePlugChange(Context context, int newState) {
        // There is no launch for the very first event or for unplugging (0). Example: -1 then AC
        // stores AC without launching; AC then 0 stores 0; 0 then USB opens the activity if the
        // USB setting is on.
        if (lastPlugState >= 0 && newState != 0) {
            if (newState == BatteryManager.BATTERY_PLUGGED_AC) {
                if (Settings.isOpenWhenConnectingAc(context)) {
                    launchActivity(context);
                }
            } else if (newState == BatteryManager.BATTERY_PLUGGED_USB) {
                if (Settings.isOpenWhenConnectingUsb(context)) {
                    launchActivity(context);
                }
            } else if (newState == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                if (Settings.isOpenWhenConnectingWireless(context)) {
                    launchActivity(context);
                }
            }
        }
        // Updated on every call, including calls where nothing was launched.
        lastPlugState = newState;
    }

    private static void launchActivity(Context context) {
        // Nothing is launched while the app is already in the foreground.
        if (context != null && !Tools.isAppInForeground(context)) {
            Class<?> activityClass = AppBase.getInstance().getMainActivityClass();

            if (activityClass != null) {
                Intent launchIntent = new Intent(context, activityClass);
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward
                // instead of stacking a new one; NEW_TASK is required because a service context
                // has no task.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Marks this activity start as caused by plugging in.
                launchIntent.putExtra("EXTRA_BOOLEAN_LAUNCHED_WHEN_PLUGGED", true);
                context.startActivity(launchIntent);
            }
        }
    }

    private void unregisterBluetoothReceiver() {
        unregisterReceiver(bluetoothReceiver);
    }

    private void unregisterConnectivityReceiver() {
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BatteryNotificationRefresher.refreshBatteryNotification(this);
        } else {
            // Below Android O, the service goes foreground with id 0 and no notification.
            startForeground(0, null);
        }

        // This registration is what makes onEvent receive BatteryInfo events; onDestroy undoes it
        // together with both receivers.
        BaseBatteryApp.registerListener(this);
        registerConnectivityReceiver();
        registerBluetoothReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        BaseBatteryApp.unregisterListener(this);

        unregisterConnectivityReceiver();
        unregisterBluetoothReceiver();

        Intent intent = new Intent();
        intent.setAction("restartservice");
        intent.setClass(this, Restarter.class);
        // Sent on every destruction, including one caused by stop, so Restarter receives it after
        // each stop as well.
        sendBroadcast(intent);
    }

    @Subscribe
    public void onEvent(BatteryInfo currState) {
        BatteryUsageService.onBatteryChanged(this, currState);
    }
}
