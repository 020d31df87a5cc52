/*
 * Widget item whose title is loaded from resources once in the constructor, with level 0 and a
 * fixed drawable.
 */
package app.battery.items;

import android.content.Context;

import com.bergamot.celltool.R;

public class ChargeLevelItem extends WidgetItem
{
	private String chargeLevelTitle;
	
	public ChargeLevelItem(Context context)
	{
		chargeLevelTitle = context.getString(R.string.charge_level);
	}
	
	@Override
	public String getTitle()
	{
		return chargeLevelTitle;
	}
	
	@Override
	public int getLevel()
	{
		return 0;
	}
	
	@Override
	public int getType()
	{
		// Matched by case 0 in ItemFactory.createItem when the item is read back from a parcel.
		return 0;
	}

	@Override
	public int getIcon()
	{
		return R.drawable.widget_type_battery_with_charge_level;
	}
}
