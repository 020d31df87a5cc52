/*
 * Converts battery and connection values to the short text labels used for tabular output, and
 * back again. Each toString or label method has a parse or is...On counterpart that accepts
 * exactly the text it writes, and any other text falls back to 0 or false. The temperature pair
 * reads the unit setting at each call, so values round-trip only while that setting stays the
 * same.
 */
package ch.garmevio.battery.core.usage;

import android.os.BatteryManager;

import app.ui.TemperatureUtils;

import app.base.application.AppBase;
import ch.garmevio.battery.core.settings.Settings;

public class UsageLabels {
	public static String statusToString( int status ) {
		switch(status) {
		case BatteryManager.BATTERY_STATUS_UNKNOWN:
			return "Unknown";
        case BatteryManager.BATTERY_STATUS_CHARGING:
        	return "Charging";
        case BatteryManager.BATTERY_STATUS_DISCHARGING:
        	return "Discharging";
        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
        	return "Not_Charging";
        case BatteryManager.BATTERY_STATUS_FULL:
        	return "Full";
        default:
        	// Unlisted codes carry their number in the text, e.g. 7 becomes unknown(7).
        	// parseStatus does not read this form and returns 0 for it.
        	return "unknown("+status+")";
        }
	}
	
	public static String pluggedToString( int value ) {
		switch(value) {
		// 0 is the unplugged value here. parsePlugged maps "Unplugged" and every unrecognised text
		// back to 0.
		case 0:
			return "Unplugged";
        case BatteryManager.BATTERY_PLUGGED_AC:
        	return "AC";
        case BatteryManager.BATTERY_PLUGGED_USB:
        	return "USB";
        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
        	return "Wireless";
        default:
        	return "unknown("+value+")";
        }
	}
	
	
	// headers and parsing of fixed values
	public static String[] getHeaders() {
		// A new array is built on each call, so a caller may change its copy without affecting
		// later calls.
		return new String[] {
				"Time",
				"Charge",
				"Voltage",
				"Temperature",
				"Plugged",
				"Status",
				"Screen",
				"Wifi",
				"Mob.Int.",
				"Bluetooth"
		};
	}
	
	// plugged
	public static int parsePlugged(String value) {
		// A switch on a String throws NullPointerException for a null argument, and the same holds
		// for the other parse and is...On methods.
		switch(value) {
		case "AC":
			return BatteryManager.BATTERY_PLUGGED_AC;
		case "USB":
			return BatteryManager.BATTERY_PLUGGED_USB;
		case "Wireless":
			return BatteryManager.BATTERY_PLUGGED_WIRELESS;
		default:
			return 0;
		}
	}
	
	// status
	public static int parseStatus(String value) {
		switch(value) {
		case "Unknown":
			return BatteryManager.BATTERY_STATUS_UNKNOWN;
		case "Charging":
			return BatteryManager.BATTERY_STATUS_CHARGING;
		case "Discharging":
			return BatteryManager.BATTERY_STATUS_DISCHARGING;
		case "Not_Charging":
			return BatteryManager.BATTERY_STATUS_NOT_CHARGING;
		case "Full":	
			return BatteryManager.BATTERY_STATUS_FULL;
		default:
			return 0;
		}
	}
	
	// screen
	public static String screenLabel(boolean on) {
		return on ? "S on" : "S off";
	}
	public static boolean isScreenOn(String label) {
		switch(label) {
		case "S on":
			return true;
		default:
			return false;
		}
	}
	
	// wifi
	public static String wifiLabel(boolean on) {
		return on ? "W on" : "W off";
	}
	public static boolean isWifiOn(String label) {
		switch(label) {
		case "W on":
			return true;
		default:
			return false;
		}
	}
	
	// mobile
	public static String mobileLabel(boolean on) {
		return on ? "M on" : "M off";
	}
	public static boolean isMobileOn(String label) {
		switch(label) {
		case "M on":
			return true;
		default:
			return false;
		}
	}
	
	// bluetooth
	public static String bluetoothLabel(boolean on) {
		return on ? "B on" : "B off";
	}
	public static boolean isBluetoothOn(String label) {
		switch(label) {
		case "B on":
			return true;
		default:
			return false;
		}
	}
	
	// depending on temperature unit setting, converts to fahrenheit
	public static String formatValue( float temp ) {
		int temperatureUnit = Settings.getTemperatureUnit(AppBase.getInstance());
		// With unit 1, 30 degrees Celsius is written as 86.0. Otherwise the Celsius float is
		// written unchanged.
		return String.valueOf(temperatureUnit == 1 ? TemperatureUtils.celsiusToFahrenheit(temp) : temp);
	}

	// reads back what formatValue wrote, in celsius
	public static float parseValue( String temp ) {
		int temperatureUnit = Settings.getTemperatureUnit(AppBase.getInstance());
		float value = Float.valueOf(temp);
		// Inverts the Fahrenheit conversion, e.g. 86 gives (86-32)*5/9 = 30. Float.valueOf throws
		// NumberFormatException on non-numeric text.
		return temperatureUnit == 1 ? (value - 32) * 5 / 9 : value;
	}
}
