/*
 * Draws battery-status home-screen widgets for three provider subclasses and routes the widget
 * broadcasts. Broadcasts arrive in onReceive, which first makes sure the widget service runs. A
 * click then opens the home activity, and a normal or forced update action redraws all widgets;
 * onUpdate redraws on the system's own update. Each redraw walks every provider class and widget
 * id, loads that widget's settings, asks the shared state cache whether the reading changed
 * enough, renders a bitmap and records a new snapshot. The battery reading is the static value
 * held by UpdateWidgetService.
 */
package ch.garmevio.battery.core.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.RemoteViews;

import com.bergamot.celltool.R;

import app.base.application.AppBase;
import ch.garmevio.battery.core.components.WidgetBitmapRenderer;
import ch.garmevio.battery.core.services.ServiceManager;
import ch.garmevio.battery.core.widget_configure.WidgetConfigureActivity;
import ch.garmevio.common.tools.BatteryInfo;

public abstract class BatteryWidgetProvider extends AppWidgetProvider
{
    

	/**
	 * Picks the activity a widget tap opens from the application's free and pro flags; when
	 * neither flag is set, or the class cannot be loaded, the result is null.
	 */
	private Class<?> getHomeActivityClass() {
		Class<?> result = null;
        try {
        	
			if (AppBase.getInstance().isFreeVersion())
			{
             result = Class.forName("ch.garmevio.battery.free.HomeFree");
			}
			else if (AppBase.getInstance().isProPackage())
			{
             result = Class.forName("ch.garmevio.battery.free.HomeFree");				
			}
		} catch (ClassNotFoundException e) {
		}
		return result;
	}

/**
 * The compact widget uses its stored settings unchanged, while the horizontal and vertical widgets
 * override them with layout 2 and a 2x1 or 1x2 size and style 1 or 2; an unknown class name yields
 * null.
 */
private WidgetSettings createConfig(String className, Context context,
			int appWidgetId) {
		if (className.equals(WidgetProviderCompact.class.getName())) 
		{
			return WidgetConfigureActivity.loadSettings(context, appWidgetId);
		}
		else if (className.equals(WidgetProviderHorz.class.getName())) 
		{
			WidgetSettings result = WidgetConfigureActivity.loadSettings(context, appWidgetId);
			result.layout = 2;
			result.style = 1;
			result.size = new Point(2,1);
			return result;
		}
		else if (className.equals(WidgetProviderVert.class.getName())) 		
		{
			WidgetSettings result = WidgetConfigureActivity.loadSettings(context, appWidgetId); 
			result.layout = 2;
			result.style = 2;
			result.size = new Point(1,2);
			return result;
		}
		return null;
	}
	  
	/*
	 * Return true if there is at least one widget on the screen
	 * */	
	public static boolean hasPlacedWidgets(Context context)
	{
        // On API 18 and later a device that reports no app-widget feature cannot hold widgets, so
        // the manager is not queried.
        if (
        		(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) &&
        		(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_APP_WIDGETS)))
        {
        	return false;
        }
		Class<?>[] providers = getProviderClasses();
		for (int i = 0; i < providers.length; i++)
		{
	        ComponentName provider = new ComponentName(context, providers[i]);
	        int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(provider);
	        if ((widgetIds != null) && (widgetIds.length > 0))
	        {
	        	return true; // there is some widgets
	        }
		}
		return false; // no widgets
	}
	/**
	 * hasPlacedWidgets, updateAllWidgets and WidgetPresence all iterate this array, so a new
	 * provider subclass must be listed here to be found or redrawn.
	 */
	public static Class<?>[] getProviderClasses()
	{
		return new Class<?>[] {WidgetProviderCompact.class, WidgetProviderHorz.class, WidgetProviderVert.class};
	}
    /**
     * The settings come from the provider class registered for this widget id; providerClass is
     * used only as the target of the click intent.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Class<?> providerClass, BatteryInfo  batteryStatus, int updateType)
    {
    	String className = appWidgetManager.getAppWidgetInfo(appWidgetId).provider.getClassName();
		
    	WidgetSettings settings = createConfig(className, context, appWidgetId);
    	// 1 = system update, 3 = forced update; both redraw unconditionally
    	boolean needsUpdate = (updateType == 1) || (updateType == 3);
    	// A normal update (type 2) redraws only when the cache reports a relevant change since
    	// this widget's last snapshot.
    	if ((!needsUpdate) && (!WidgetStateCache.getInstance().isChanged(appWidgetId, batteryStatus, settings.infoUnitType, settings.infoUnitCode, settings.infoUnitUuid)))
    	{
    		return; // set of events have nothing matched to update  
    	}
    	
        // The views are built anew on every redraw, so the click intent has to be attached again
        // each time.
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        Intent intent = new Intent(context, providerClass);
        intent.setAction("ACTION_BATTERY_WIDGET_CLICKED");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        try 
        {
	        updateViews.setOnClickPendingIntent(R.id.mImageView, pendingIntent);
	        if (settings != null)
	        {
	        	float scale = 1;
	            // Only one-cell widgets are rescaled: layout 2 without an info unit draws at 1.5,
	            // and an info unit gives 0.8 on layout 1 and 1.2 on layout 2; larger widgets stay
	            // at 1.
	            if (settings.getArea() == 1)
	            {
	            	boolean hasInfoUnit = (settings.infoUnitType != 0);
	            	if (!hasInfoUnit &&  (settings.layout == 2)) scale = 1.5f;
	            	if (hasInfoUnit && (settings.layout == 1)) scale = 0.80f;
	            	if (hasInfoUnit && (settings.layout == 2)) scale = 1.20f;
	            }
		        Bitmap bmp = WidgetBitmapRenderer.renderWidget(context, settings, batteryStatus, null, scale);
		        updateViews.setImageViewBitmap(R.id.mImageView, bmp);
		        // The snapshot is recorded only after rendering succeeds, so after a failed render
		        // the next normal update still compares against the older reading.
		        WidgetStateCache.getInstance().recordSnapshot(appWidgetId, batteryStatus);
	        }
        }
        catch( Exception e){}
        // The views are pushed even when rendering was skipped or threw; they then carry the click
        // handler but no new bitmap.
        appWidgetManager.updateAppWidget(appWidgetId, updateViews);    	
    }
	
	/**
	 * Redraws every placed widget of one provider class; while there is no battery reading yet,
	 * nothing is drawn.
	 */
	private void updateWidgetsOfClass(Context context, Class<?> providerClass, BatteryInfo  batteryStatus, int updateType)
    {
    	if (context == null) return;
        ComponentName widget = new ComponentName(context, providerClass);
        int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(widget);
        for (int i = 0; i < allWidgetIds.length; i++) 
        {
        	int appWidgetId = allWidgetIds[i];
            if (batteryStatus != null)
            {
            	updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId, providerClass, batteryStatus, updateType);
            }
        }    	
    }
    
    /**
     * updateType is 1 for the system update, 2 for a normal one and 3 for a forced one; each
     * provider class is redrawn with the latest reading from UpdateWidgetService.
     */
    private void updateAllWidgets(Context context, int updateType)
    {
    	if (UpdateWidgetService.canUpdate())
    	{
	    	Class<?>[] providers = getProviderClasses();
	    	for (int i = 0; i < providers.length; i++)
	        {
		    	Class<?> providerClass = providers[i];
				BatteryInfo  batteryStatus = UpdateWidgetService.getBatteryStatus();
	    		updateWidgetsOfClass(context, providerClass, batteryStatus, updateType);
	        }
    	}
		
    }
    
    /**
     * Both update broadcasts target WidgetProviderCompact, yet its receiver redraws widgets of
     * every provider class because updateAllWidgets walks them all.
     */
    public static void sendForceUpdate(Context context) {
		Intent intent = new Intent(context, WidgetProviderCompact.class);
		intent.setAction("ACTION_UPDATE_WIDGETS_FORCE");
		context.sendBroadcast(intent);
    }
    
    public static void sendNormalUpdate(Context context) {
		Intent intent = new Intent(context, WidgetProviderCompact.class);
		intent.setAction("ACTION_UPDATE_WIDGETS_NORMAL");
		context.sendBroadcast(intent);
    }
    
	/**
	 * Clears the stored preferences of each removed widget id.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		for (int i = 0; i < appWidgetIds.length; i++)
		{
			WidgetConfigureActivity.clearPreferences(context, appWidgetIds[i]);			
		}
	}
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
	}
	
	 @Override    
	 public void onReceive(Context context, Intent intent) {
		 super.onReceive(context, intent);
		 // Runs for every broadcast, before the action is examined.
		 ServiceManager.ensureWidgetService(context);
		 String action = intent.getAction(); 
 
		 // This is the action set on the pending intent in updateWidget; the activity starts in a
		 // new task and is marked as opened from a widget.
		 if ("ACTION_BATTERY_WIDGET_CLICKED".equals(action))
	     {
			// starting activity
	    	 Intent i = new Intent(context, getHomeActivityClass());
	         i.putExtra("EXTRA_BOOLEAN_FROM_WIDGET", true);
	         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
		      | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
	         context.startActivity(i);  
	     }   
		 // These are the actions sent by sendNormalUpdate and sendForceUpdate; the forced one
		 // bypasses the change check.
		 if ("ACTION_UPDATE_WIDGETS_NORMAL".equals(action))
		 {
			 updateAllWidgets(context, 2);
		 }
		 if ("ACTION_UPDATE_WIDGETS_FORCE".equals(action))
		 {
			 updateAllWidgets(context, 3);
		 }		 
	 }
	 
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The system update uses type 1, which redraws every placed widget without the change
		// check, whatever ids were passed in.
		updateAllWidgets(context, 1);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
