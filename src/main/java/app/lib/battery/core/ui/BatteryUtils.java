package app.lib.battery.core.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import app.base.application.AppBase;

/**
 * Plug state checks of the calibration tests, read from the sticky battery broadcast.
 */
public class BatteryUtils {

	/**
	 * ACTION_BATTERY_CHANGED is sticky, so a null receiver returns the last broadcast without
	 * subscribing; the result may be null.
	 */
	private static Intent getBatteryIntent() {
		return AppBase.getInstance().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	// True while a charger is connected (AC, USB or wireless)
	public static boolean isPluggedIn() {
		Intent intent = getBatteryIntent();
		// A missing intent counts as unplugged here but as stable below.
		return intent != null && intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
	}

	// True unless the connected charger is filling the battery (full or not charging keeps the level where it is)
	public static boolean isChargingStable() {
		Intent intent = getBatteryIntent();
		return intent == null || intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0) != BatteryManager.BATTERY_STATUS_CHARGING;
	}
}
