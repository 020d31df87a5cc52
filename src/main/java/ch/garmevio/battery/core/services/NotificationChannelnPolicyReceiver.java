/*
 * Starts or stops the notification service to match the current notification settings whenever its
 * broadcast arrives.
 */
package ch.garmevio.battery.core.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationChannelnPolicyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        ServiceManager.ensureNotificationService(context);
    }
}
