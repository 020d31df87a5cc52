/*
 * Widget item with a title read from resources once at construction, level 0 and a fixed drawable.
 */
package app.battery.items;

import android.content.Context;

import com.bergamot.celltool.R;

public class BatteryOnlyItem extends WidgetItem
{
	private String batteryOnlyTitle;
	
	public BatteryOnlyItem(Context context)
	{
		batteryOnlyTitle = context.getString(R.string.widget_battery_only);
	}
	
	@Override
	public String getTitle()
	{
		return batteryOnlyTitle;
	}
	
	@Override
	public int getLevel()
	{
		return 0;
	}
	
	@Override
	public int getType()
	{
		// Written to the parcel first and matched by case 5 in ItemFactory.createItem, which
		// rebuilds this class.
		return 5;
	}

	@Override
	public int getIcon()
	{
		return R.drawable.widget_type_battery_only;
	}
}
