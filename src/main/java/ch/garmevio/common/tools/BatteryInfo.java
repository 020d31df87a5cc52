package ch.garmevio.common.tools;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * The battery state read from an ACTION_BATTERY_CHANGED intent; the app posts it as its EventBus event.
 */
public class BatteryInfo {
    private final float level;
    private final int percent;
    private final int pluggedRaw;
    private final int status;
    private final int health;
    private final float voltage;
    private final float temperature;
    private final String technology;

    public BatteryInfo(Intent intent) {
        int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        // A missing scale counts as 100, and a missing level as 0, so a bare intent reads as
        // empty.
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // A scale of 0 or less gives level 0 instead of dividing by zero. For example, 45 / 100
        // gives 0.45.
        level = scale > 0 ? (float) rawLevel / scale : 0;
        // Rounded, not truncated: 0.456 gives 46.
        percent = Math.round(level * 100);
        pluggedRaw = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
        // millivolts
        voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000f;
        // tenths of a degree Celsius
        temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
        // null when the intent carries no technology extra.
        technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
    }

    /** Charge level, 0..1. */
    public float getLevel() {
        return level;
    }

    /** Charge level, 0..100. */
    public int getPercent() {
        return percent;
    }

    /** 0 unplugged, else BatteryManager.BATTERY_PLUGGED_AC, _USB or _WIRELESS. */
    public int getPluggedType() {
        return toPlugType(pluggedRaw);
    }

    /**
     * Same as getPluggedType().
     */
    public int getPlugged() {
        return getPluggedType();
    }

    /** EXTRA_PLUGGED as the system sent it. */
    public int getPluggedRaw() {
        return pluggedRaw;
    }

    /** Volts. */
    public float getVoltage() {
        return voltage;
    }

    /** Degrees Celsius. */
    public float getTemperature() {
        return temperature;
    }

    /** BatteryManager.BATTERY_STATUS_*. */
    public int getStatus() {
        return status;
    }

    /** BatteryManager.BATTERY_HEALTH_*. */
    public int getHealth() {
        return health;
    }

    public String getTechnology() {
        return technology;
    }

    /** A raw EXTRA_PLUGGED value as one plug type: AC, USB, wireless, or 0 for none (or another source). */
    public static int toPlugType(int plugged) {
        // With several bits set, AC wins over USB and USB over wireless. For example, AC | USB
        // gives AC.
        if ((plugged & BatteryManager.BATTERY_PLUGGED_AC) != 0) {
            return BatteryManager.BATTERY_PLUGGED_AC;
        } else if ((plugged & BatteryManager.BATTERY_PLUGGED_USB) != 0) {
            return BatteryManager.BATTERY_PLUGGED_USB;
        } else if ((plugged & BatteryManager.BATTERY_PLUGGED_WIRELESS) != 0) {
            return BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }
        return 0;
    }

    /** A change of at least 0.01, e.g. one percent of the charge level (0..1). */
    public static boolean isDifferentCoarse(float a, float b) {
        // The threshold is half a step, so one full step counts despite float rounding. For
        // example, 0.45 against 0.46 is a change, while 0.45 against 0.454 is not.
        return Math.abs(a - b) > 0.005f;
    }

    /** A change of at least 0.001, e.g. one millivolt (in volts) or a tenth of a degree. */
    public static boolean isDifferentFine(float a, float b) {
        return Math.abs(a - b) > 0.0005f;
    }

    /** A change of at least 0.0001. */
    public static boolean isDifferentTiny(float a, float b) {
        return Math.abs(a - b) > 0.00005f;
    }
}
