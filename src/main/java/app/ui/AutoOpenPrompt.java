/*
 * Shows, every tenth call, a dialog that can lead to the draw-over-other-apps permission screen.
 * It appears only when the open-when-connecting setting is on, the device runs Android 6.0 or
 * later and that permission is not granted. A call counter in a private preferences file decides
 * the timing. The counter moves on every call, whether or not the dialog appears. Each way of
 * closing the dialog logs its own analytics event.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import app.analytics.AnalyticsLogger;

import ch.garmevio.battery.core.settings.Settings;

import com.bergamot.celltool.R;

public class AutoOpenPrompt
{
	public static void showAutoOpenPrompt(final Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("RequestPermissionForAutoOpen_Helper", Context.MODE_PRIVATE);
		boolean isTime = false;

		int launchCount = settings.getInt("APP_LAUNCH_COUNTER", 0);
		// The counter read here was stored by the previous call and cycles 1 to 10, so this is
		// true only when it reads 10: calls 1 to 10 read 0 to 9, call 11 reads 10 and shows the
		// prompt, and then the cycle restarts.
		if (launchCount > 0 && launchCount % 10 == 0)
		{
			isTime = true;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// canDrawOverlays exists only from API 23, which is why this test sits inside the
			// version guard.
			if (isTime && Settings.isOpenWhenConnecting(context) && !android.provider.Settings.canDrawOverlays(context))
			{
				new AlertDialog.Builder(context).setMessage(R.string.request_permission_for_autorun)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Opens the system overlay-permission screen for this app's own package.
						context.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + context.getPackageName())));
						AnalyticsLogger.logEvent(context, "RequestPermissionForAutoOpen_YES", null);
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Opens the settings screen with an extra asking it to go straight to the
						// open-automatically option.
						Intent settingsActivity = new Intent(context, Settings.class);
						settingsActivity.putExtra("INTENT_EXTRA_BOOLEAN_GOTO_KEY_OPEN_AUTOMATICALLY", true);
						context.startActivity(settingsActivity);
						AnalyticsLogger.logEvent(context, "RequestPermissionForAutoOpen_NO", null);
					}
				}).setNeutralButton(R.string.button_not_now, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						AnalyticsLogger.logEvent(context, "RequestPermissionForAutoOpen_NOT_NOW", null);

					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						AnalyticsLogger.logEvent(context, "RequestPermissionForAutoOpen_DIALOG_CANCELLED", null);
					}
				}).show();
			}
		}
		// counter from 1 to 10
		launchCount = launchCount + 1 <= 10 ? launchCount + 1 : 1;
		// apply() writes asynchronously, and the prompt above was already decided from the old
		// value.
		settings.edit().putInt("APP_LAUNCH_COUNTER", launchCount).apply();
	}
}
