/*
 * Runs a foreground service that listens for battery readings on the application's event bus. It
 * stores the latest reading in a static field and broadcasts a normal widget update for each one.
 * The widget provider reads that field while redrawing, so widgets draw nothing until the first
 * event arrives.
 */
package ch.garmevio.battery.core.widgets;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.Subscribe;

import ch.garmevio.battery.core.app.BaseBatteryApp;
import ch.garmevio.battery.core.services.BatteryNotificationRefresher;
import ch.garmevio.common.tools.BatteryInfo;

public class UpdateWidgetService extends Service {
	/**
	 * Shared with BatteryWidgetProvider through getBatteryStatus; it stays null until the first
	 * event.
	 */
	private static BatteryInfo batteryStatus;
	public static BatteryInfo getBatteryStatus() { return batteryStatus; }
	/**
	 * The field is set before the broadcast so that the redraw the broadcast triggers reads the
	 * new value.
	 */
	private static void setStatusAndRefresh(Context context, BatteryInfo status) {
		batteryStatus = status;
		BatteryWidgetProvider.sendNormalUpdate(context);
	}
	public static void launch(Context context)
	{
		Intent intent = new Intent(context, UpdateWidgetService.class);
		ContextCompat.startForegroundService(context, intent);
	}
	public static void stopWidgetService(Context context) {
		Intent intent = new Intent(context, UpdateWidgetService.class);
		context.stopService(intent);
	}	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// On API 26 and later the battery notification is refreshed here instead of calling
		// startForeground directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			BatteryNotificationRefresher.refreshBatteryNotification(this);
		}
		else
		{
			startForeground(0, null);
		}
		// Registration lets onEvent receive readings; onDestroy unregisters it.
		BaseBatteryApp.registerListener(this);
	}
	
	public static boolean canUpdate() 
	{
		return true;
	}

	
	 @Override
	 public void onDestroy() {
	  super.onDestroy();
	  BaseBatteryApp.unregisterListener(this);	  
	 }
	 
	@Subscribe
	public void onEvent(BatteryInfo batteryStatus) {
		setStatusAndRefresh(this, batteryStatus);
	}
	 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	  super.onStartCommand(intent, flags, startId);
    // Sticky, so the system restarts the service after killing it.
    return START_STICKY;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
