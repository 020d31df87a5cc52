/*
 * Reports whether any widget of the three provider classes is placed, by summing the ids the
 * widget manager returns for each class. Unlike hasPlacedWidgets, it skips the device-feature
 * check.
 */
package ch.garmevio.battery.core.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

public class WidgetPresence {
	public static boolean hasWidgets(Context context)
	{
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		Class<?>[] providers = BatteryWidgetProvider.getProviderClasses();
		int instanceCount = 0;
		for (int i = 0; i < providers.length; i++)
		{
	        ComponentName providerName = new ComponentName(context, providers[i]);
	        int[] appWidgetIds = widgetManager.getAppWidgetIds(providerName);
			instanceCount += appWidgetIds.length;			
		}
		return instanceCount > 0;
        
	}
}
