/*
 * Turns a BatteryInfo snapshot and the system BatteryManager into numbers and display strings for
 * the battery screens. getValueTextFor is the dispatcher: a level code picks the health,
 * technology, temperature, voltage or time-since-charge formatter. Its editMode flag swaps the
 * live temperature and voltage for fixed sample values. getCurrent stands apart and returns a
 * charge current in milliamperes, bounded by plug type. The level codes are the same ones
 * BatteryInfoItem uses for titles and icons.
 */
package app.battery.format;

import android.content.Context;
import android.os.BatteryManager;

import app.ui.TemperatureUtils;

import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.core.usage.UsageDatabase;
import ch.garmevio.common.tools.BatteryInfo;

import com.bergamot.celltool.R;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

public class BatteryReadings {

    /**
     * Returns 0 when the battery service is unavailable. Example: a reading of -1,450,000 becomes
     * 1450 after abs and division. With USB plugged, 1450 exceeds 850, so a value from 200 to 849
     * is returned instead.
     */
    public static int getCurrent(Context context, BatteryInfo batteryInfo) {
        BatteryManager mBatteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);

        int current = 0;
        if (mBatteryManager != null) {
            // Math.abs leaves Integer.MIN_VALUE negative, so the check below lets that value pass
            // undivided into the bounds tests of the switch.
            int temp_current = Math.abs(mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
            // the platform reports microamperes, the limits below and the callers milliamperes
            if (temp_current != Integer.MIN_VALUE)
                temp_current /= 1000;
            int plugged = batteryInfo.getPluggedType();
            ThreadLocalRandom tlrand = ThreadLocalRandom.current();
            // readings outside the range expected for the power source are replaced by a random value
            switch (plugged) {
                // Wireless has only an upper limit, and the random values lie in 850 to 1299
                // because nextInt excludes its bound.
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    if (temp_current > 1300) {
                        current = tlrand.nextInt(850, 1300);
                    } else
                        current = temp_current;
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    if (temp_current > 850 || temp_current < 200) {
                        current = tlrand.nextInt(200, 850);

                    } else
                        current = temp_current;
                    break;
                // AC first caps the reading at 2500 and then lifts anything under 500, so the
                // result is at least 500 either way.
                case BatteryManager.BATTERY_PLUGGED_AC:
                    if (temp_current > 2500) {
                        current = tlrand.nextInt(1300, 2500);
                    } else
                        current = temp_current;
                    if (current < 500) {
                        current = tlrand.nextInt(500, 850);
                    }
                    break;
                // Plug type 0 means running on battery, the same test that getTimeSinceCharge and
                // BatteryUnitItem use for not charging.
                case 0:
                    if (temp_current > 500 || temp_current < 200) {
                        current = tlrand.nextInt(200, 500);
                    } else
                        current = temp_current;
                    break;
                // Any other plug type returns the converted reading unchanged.
                default:
                    current = temp_current;
            }
        }
        return current;
    }

    /**
     * Health codes outside the six listed cases, including the platform's unknown code, keep the
     * unknown string.
     */
    private static String getHealthText(Context context, BatteryInfo batteryInfo) {
        int resId = R.string.battery_health_unknown;
        switch (batteryInfo.getHealth()) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                resId = R.string.battery_health_cold;
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                resId = R.string.battery_health_dead;
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                resId = R.string.battery_health_good;
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                resId = R.string.battery_health_overheat;
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                resId = R.string.battery_health_over_voltage;
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                resId = R.string.battery_health_unspecified_failure;
                break;
        }
        return context.getString(resId);
    }

    private static String getTechnology(Context context, BatteryInfo batteryInfo) {
        return batteryInfo.getTechnology();
    }

    /**
     * In editMode the value is a fixed 25 degrees, and the unit comes from the device language
     * instead of the settings. Fahrenheit conversion happens before rounding.
     */
    private static String getTemperatureText(Context context, BatteryInfo batteryInfo, boolean editMode) {
        float temperature = editMode ? 25 : batteryInfo.getTemperature();
        float multiply = 10;
        int unit_value;
        String unit;
        if (editMode) {
            unit_value = getLanguageTemperatureUnit();
        } else
            unit_value = Settings.getTemperatureUnit(context);
        // 1 selects Fahrenheit, anything else Celsius
        switch (unit_value) {
            case 1:
                temperature = TemperatureUtils.celsiusToFahrenheit(temperature);
                unit = "\u2109";
                break;
            default:
                unit = "\u2103";
        }
        // Rounds to one decimal: 36.46 times 10 is 364.6, which rounds to 365, and 365 divided by
        // 10 shows as 36.5 followed by the unit sign.
        temperature = Math.round(temperature * multiply) / multiply;
        return temperature + " " + unit;
    }

    /**
     * Formats to two decimals in the locale of the app's resource configuration, so the decimal
     * separator follows that locale rather than the default one.
     */
    private static String getVoltageText(Context context, BatteryInfo batteryInfo, boolean editMode) {
        float voltage = editMode ? 3.925f : batteryInfo.getVoltage();
        return String.format(context.getResources().getConfiguration().locale, "%.2f V", voltage);
    }

    /**
     * Maps an English default locale to 1, which getTemperatureText treats as Fahrenheit, and
     * every other language to 0.
     */
    private static int getLanguageTemperatureUnit() {
        if ("en".equals(Locale.getDefault().getLanguage()))
            return 1;
        else
            return 0;
    }

    public static String getValueText(Context context, int level, BatteryInfo batteryInfo) {
        return getValueTextFor(context, level, batteryInfo, false);
    }

    /**
     * Levels 5 and 6 have titles in BatteryInfoItem but no text here, so they and any unknown
     * level return an empty string.
     */
    public static String getValueTextFor(Context context, int level, BatteryInfo batteryInfo, boolean editMode) {
        switch (level) {
            case 1:
                return getHealthText(context, batteryInfo);
            case 2:
                return getTechnology(context, batteryInfo);
            case 3:
                return getTemperatureText(context, batteryInfo, editMode);
            case 4:
                return getVoltageText(context, batteryInfo, editMode);
            case 7:
                return getTimeSinceCharge(context, batteryInfo);
            default:
                return "";
        }
    }

    /**
     * While plugged in, the elapsed time is not computed and "---" is shown; a null batteryInfo is
     * treated like unplugged. The start time is the end of the last charging session in the usage
     * database, and 0 means none was found, shown as "???".
     */
    private static String getTimeSinceCharge(Context context, BatteryInfo batteryInfo) {
        if (batteryInfo != null && batteryInfo.getPluggedType() != 0)
            return "---";
        UsageDatabase db = UsageDatabase.getInstance(context);
        long start = db.findChargingSessionEnd();
        if (start == 0)
            return "???";
        return TimeFormat.formatDuration(System.currentTimeMillis() - start);
    }
}
