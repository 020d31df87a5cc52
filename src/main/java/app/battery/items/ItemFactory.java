/*
 * Builds the entries offered for each placement and restores widget items from stored type
 * numbers. For WIDGET and NOTIFICATION the methods create BatteryUnitItem or BatteryInfoItem
 * objects. For HOME_SHORTCUT they create HomeShortcut entries whose first number, 2 or 3, lines up
 * with the createItem type of the unit or info item with the same code. Some entries depend on
 * device state read at call time, so two calls can return lists of different length. A placement
 * with no case, such as HOME_ADDITIONAL_BATTERY, yields an empty list or null.
 */
package app.battery.items;

import android.content.Context;

import app.battery.items.ItemListBuilder.Placement;
import app.ui.NetworkGeneration;

import ch.garmevio.common.tools.BatteryInfo;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.util.ArrayList;
import java.util.List;

public class ItemFactory
{
	/**
	 * Maps a stored type number to a widget item: 0 charge level, 2 BatteryUnitItem with the given
	 * code and info, 3 BatteryInfoItem with the code, 5 battery-only. Any other type, including 1
	 * and 4, returns null, and only a non-null item gets the description. For example, type 3 with
	 * code 7 yields new BatteryInfoItem(7, context).
	 */
	public static WidgetItem createItem(Context context, BatteryInfo info, int type, int code, String description)
	{
		WidgetItem item = null;
		
		switch(type)
		{
			case 0:
				item = new ChargeLevelItem(context);
				break;
			case 2:
				item = new BatteryUnitItem(code, context, info);
				break;
			case 3:
				item = new BatteryInfoItem(code, context);
				break;
			case 5:
				item = new BatteryOnlyItem(context);
				break;
		}
		
		if(item != null)
			item.description = description;
		return item;
	}
	
	/**
	 * WIDGET and NOTIFICATION get the same two info items, codes 3 and 4. HOME_SHORTCUT gets
	 * shortcuts for those codes plus a forType entry, which makes three items.
	 */
	public static List<ListItem> createHardwareItems(Context context, Placement which)
	{
		final List<ListItem> items = new ArrayList<ListItem>(10);
		
		switch(which)
		{
			case WIDGET:
			case NOTIFICATION:
				items.add(new BatteryInfoItem(3, context));
				items.add(new BatteryInfoItem(4, context));
				break;
			case HOME_SHORTCUT:
				items.add(HomeShortcut.forCode(context, 3, 3));
				items.add(HomeShortcut.forCode(context, 3, 4));
				items.add(HomeShortcut.forType(context, 8));
				break;
		}
		
		return items;
	}
	
	/**
	 * Uses unit codes 9 and 20, either as items or as shortcuts followed by a forType entry,
	 * wrapped in a titled GroupItem.
	 */
	public static GroupItem buildChargeTimeSection(Context context, Placement which)
	{
		final List<ListItem> items = new ArrayList<ListItem>(10);
		
		switch(which)
		{
			case WIDGET:
			case NOTIFICATION:
				items.add(new BatteryUnitItem(9, context, null));
				items.add(new BatteryUnitItem(20, context, null));
				break;
			case HOME_SHORTCUT:
				items.add(HomeShortcut.forCode(context, 2, 9));
				items.add(HomeShortcut.forCode(context, 2, 20));
				items.add(HomeShortcut.forType(context, 3));
				break;
		}

		return new GroupItem(context.getString(R.string.chargetime), R.drawable.pair_charge_time, items, true);
	}
	
	public static GroupItem buildGamesSection(Context context, Placement which)
	{
		final List<ListItem> items = new ArrayList<ListItem>(10);
		
		switch(which)
		{
			case WIDGET:
			case NOTIFICATION:
				items.add(new BatteryUnitItem(10, context, null));
				items.add(new BatteryUnitItem(11, context, null));
				break;
			case HOME_SHORTCUT:
				items.add(HomeShortcut.forCode(context, 2, 10));
				items.add(HomeShortcut.forCode(context, 2, 11));
				items.add(HomeShortcut.forType(context, 2));
				break;
		}

		return new GroupItem(context.getString(R.string.games), R.drawable.pair_games, items, true);
	}
	
	/**
	 * Code 5 appears only when the network check passes. Without it, WIDGET gets codes 4 and 12,
	 * and HOME_SHORTCUT gets shortcuts 4 and 12. With it, WIDGET gets 4, 5 and 12, and
	 * HOME_SHORTCUT gets 4, 5, the forType 1 entry and 12.
	 */
	public static GroupItem buildBrowsingSection(Context context, Placement which)
	{
		final List<ListItem> items = new ArrayList<ListItem>(10);
		
		switch(which)
		{
			case WIDGET:
			case NOTIFICATION:
				items.add(new BatteryUnitItem(4, context, null));
				if(shouldShowAdvanced()) items.add(new BatteryUnitItem(5, context, null));
				items.add(new BatteryUnitItem(12, context, null));
				break;
			case HOME_SHORTCUT:
				if(shouldShowAdvanced())
				{
					items.add(HomeShortcut.forCode(context, 2, 4));
					items.add(HomeShortcut.forCode(context, 2, 5));
					items.add(HomeShortcut.forType(context, 1));
				}
				else
				{
					items.add(HomeShortcut.forCode(context, 2, 4));
				}
				items.add(HomeShortcut.forCode(context, 2, 12));
				break;
		}

		return new GroupItem(context.getString(R.string.browsing) + " / " + context.getString(R.string.reading), R.drawable.unit_reading, items, true);
	}
	
	public static GroupItem buildMediaPlaybackSection(Context context, Placement which)
	{
		// Ten is only the starting capacity: the HOME_SHORTCUT branch with the advanced block adds
		// 3 + 1 + 3 + 1 + 3 = 11 entries, and the list grows as needed.
		final List<ListItem> items = new ArrayList<ListItem>(10);
		
		switch(which)
		{
			case WIDGET:
			case NOTIFICATION:
				items.add(new BatteryUnitItem(2, context, null));
				items.add(new BatteryUnitItem(3, context, null));
				// The second spacer is added only together with the advanced codes, so a spacer
				// never ends the list.
				items.add(new SpacerItem());
				items.add(new BatteryUnitItem(21, context, null));
				items.add(new BatteryUnitItem(25, context, null));
				if(shouldShowAdvanced())
				{
					items.add(new SpacerItem());
					items.add(new BatteryUnitItem(22, context, null));
					items.add(new BatteryUnitItem(26, context, null));
				}
				break;
			case HOME_SHORTCUT:
				items.add(HomeShortcut.forCode(context, 2, 2));
				items.add(HomeShortcut.forCode(context, 2, 3));
				items.add(HomeShortcut.forType(context, 5));
				items.add(new SpacerItem());
				items.add(HomeShortcut.forCode(context, 2, 21));
				items.add(HomeShortcut.forCode(context, 2, 25));
				items.add(HomeShortcut.forType(context, 6));
				if(shouldShowAdvanced())
				{
					items.add(new SpacerItem());
					items.add(HomeShortcut.forCode(context, 2, 22));
					items.add(HomeShortcut.forCode(context, 2, 26));
					items.add(HomeShortcut.forType(context, 7));
				}
				break;
		}

		return new GroupItem(context.getString(R.string.media_playback), R.drawable.pair_music_video, items, true);
	}
	
	public static GroupItem buildMediaRecordSection(Context context, Placement which)
	{
		final List<ListItem> items = new ArrayList<ListItem>(10);
		
		switch(which)
		{
			case WIDGET:
			case NOTIFICATION:
				items.add(new BatteryUnitItem(15, context, null));
				items.add(new BatteryUnitItem(16, context, null));
				items.add(new BatteryUnitItem(23, context, null));
				break;
			case HOME_SHORTCUT:
				items.add(HomeShortcut.forCode(context, 2, 15));
				items.add(HomeShortcut.forCode(context, 2, 16));
				items.add(HomeShortcut.forCode(context, 2, 23));
				break;
		}
		
		return new GroupItem(context.getString(R.string.media_record), R.drawable.unit_record_video, items, true);
	}
	
	/**
	 * The talk-time code comes from NetworkGeneration at call time and is used only when
	 * Tools.hasTelephony is true. Code 19 needs the network check, and in HOME_SHORTCUT so does
	 * the forType 4 entry.
	 */
	public static GroupItem buildTalkTimeSection(Context context, Placement which)
	{
		final List<ListItem> items = new ArrayList<ListItem>(10);
		
		switch(which)
		{
			case WIDGET:
			case NOTIFICATION:
				if(shouldShowExtra()) items.add(new BatteryUnitItem(NetworkGeneration.getTalkTimeUnitCode(), context, null));
				items.add(new BatteryUnitItem(18, context, null));
				if(shouldShowAdvanced()) items.add(new BatteryUnitItem(19, context, null));
				items.add(new BatteryUnitItem(14, context, null));
				break;
			case HOME_SHORTCUT:
				if(shouldShowExtra()) items.add(HomeShortcut.forCode(context, 2, NetworkGeneration.getTalkTimeUnitCode()));
				if(shouldShowAdvanced())
				{
					items.add(HomeShortcut.forCode(context, 2, 18));
					items.add(HomeShortcut.forCode(context, 2, 19));
					items.add(HomeShortcut.forType(context, 4));
				}
				else
				{
					items.add(HomeShortcut.forCode(context, 2, 18));
				}
				items.add(HomeShortcut.forCode(context, 2, 14));
				break;
		}
		
		return new GroupItem(context.getString(R.string.talktime), R.drawable.unit_talk, items, true);
	}
	
	/**
	 * The single-entry helpers below share one pattern. They build a unit or info item for WIDGET
	 * and NOTIFICATION and a shortcut with the same code for HOME_SHORTCUT. Any other placement
	 * gets null, which ItemListBuilder adds to its list as is.
	 */
	public static ListItem createStorageItem(Context context, Placement which)
	{
		ListItem item = null;
		
		switch(which)
		{
			case WIDGET:
			case NOTIFICATION:
				item = new BatteryUnitItem(24, context, null);
				break;
			case HOME_SHORTCUT:
				item = HomeShortcut.forCode(context, 2, 24);
				break;
		}
		
		return item;
	}
	
	public static ListItem createMemoryItem(Context context, Placement which)
	{
		ListItem item = null;
		
		switch(which)
		{
			case WIDGET:
			case NOTIFICATION:
				item = new BatteryUnitItem(17, context, null);
				break;
			case HOME_SHORTCUT:
				item = HomeShortcut.forCode(context, 2, 17);
				break;
		}
		
		return item;
	}
	
	public static ListItem createSensorItem(Context context, Placement which)
	{
		ListItem item = null;
		
		switch(which)
		{
			case WIDGET:
			case NOTIFICATION:
				item = new BatteryUnitItem(13, context, null);
				break;
			case HOME_SHORTCUT:
				item = HomeShortcut.forCode(context, 2, 13);
				break;
		}
		
		return item;
	}
	
	public static ListItem createCpuItem(Context context, Placement which)
	{
		ListItem item = null;
		
		switch(which)
		{
			case WIDGET:
			case NOTIFICATION:
				item = new BatteryUnitItem(1, context, null);
				break;
			case HOME_SHORTCUT:
				item = HomeShortcut.forCode(context, 2, 1);
				break;
		}
		
		return item;
	}
	
	public static ListItem createBatteryItem(Context context, Placement which)
	{
		ListItem item = null;
		
		switch(which)
		{
			case WIDGET:
			case NOTIFICATION:
				item = new BatteryInfoItem(7, context);
				break;
			case HOME_SHORTCUT:
				item = HomeShortcut.forCode(context, 3, 7);
				break;
		}
		
		return item;
	}
	
	/**
	 * Re-evaluated on every call, so sections built at different moments can differ if network
	 * availability changes.
	 */
	private static boolean shouldShowAdvanced()
	{
		return Tools.isNetworkAvailable();
	}
	
	/**
	 * Telephony support decides whether the talk-time code is offered.
	 */
	private static boolean shouldShowExtra()
	{
		return Tools.hasTelephony();
	}
}
