/*
 * On any broadcast it starts the battery usage service, then brings every managed service in line
 * with settings and placed widgets.
 */
package ch.garmevio.battery.core.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.ui.DebugLog;

import ch.garmevio.battery.core.usage.BatteryUsageService;

public class Restarter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		DebugLog.log("!!!!!!!!!! Restarter, onReceive !!!!!!!!!!!!");

		// From Android O on, a service started from the background must be started as a foreground
		// service, which then has to call startForeground shortly after.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(new Intent(context, BatteryUsageService.class));
		} else {
			context.startService(new Intent(context, BatteryUsageService.class));
		}
		// Runs after the explicit start, so the usage check inside refreshAll normally finds the
		// service already requested.
		ServiceManager.refreshAll(context);
	}
}
