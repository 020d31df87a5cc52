/*
 * Rebuilds the battery notification from the current battery state, combining the latest
 * battery-changed broadcast with the stored notification settings.
 */
package ch.garmevio.battery.core.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;

import ch.garmevio.battery.core.notifications.BatteryLevelNotificationService;
import ch.garmevio.common.tools.BatteryInfo;

public class BatteryNotificationRefresher {
	public static void refreshBatteryNotification(Service context) {
        // A null receiver only returns the current sticky ACTION_BATTERY_CHANGED intent without
        // subscribing, so nothing has to be unregistered later.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        BatteryLevelNotificationService.postNotification(context, new BatteryInfo(batteryIntent), BatteryLevelNotificationService.loadSettings(context));
	}
}
