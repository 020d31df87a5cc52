/*
 * Builds ACTION_BATTERY_CHANGED intents in the units the platform uses and posts them as sticky
 * broadcasts inside Robolectric. Because the broadcast is sticky, a receiver registered after send
 * still gets the latest state. The other test classes call send to set the battery level, plug
 * type, temperature and voltage before and during their runs.
 */
package ch.garmevio.battery;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: feeds the app a sticky ACTION_BATTERY_CHANGED, as the system does. */
public final class Battery {
    private Battery() {
    }

    public static Intent changed(int percent, int plugged, float celsius, float volts) {
        // Level goes with a scale of 100, so level/scale is the percent itself. Status comes from
        // the inputs: unplugged gives DISCHARGING; plugged at 100 gives FULL (send(100, AC, …)
        // yields FULL); any other plugged level gives CHARGING. Temperature is stored in tenths of
        // a degree and voltage in millivolts, so 28.5 °C becomes 285 and 3.9 V becomes 3900.
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING
                        : percent == 100 ? BatteryManager.BATTERY_STATUS_FULL : BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, Math.round(celsius * 10))
                .putExtra(BatteryManager.EXTRA_VOLTAGE, Math.round(volts * 1000));
    }

    /** Sends the battery state as a sticky broadcast and lets the main looper deliver it. */
    public static void send(int percent, int plugged, float celsius, float volts) {
        Context context = RuntimeEnvironment.getApplication();
        context.sendStickyBroadcast(changed(percent, plugged, celsius, volts));
        // Draining the main looper delivers the broadcast to registered receivers before send
        // returns, so a caller's next assertion already sees the new state.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
