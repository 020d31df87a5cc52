/*
 * Assembles the nested list of items a user picks from for a given placement. buildSection is the
 * only public entry point. For WIDGET it returns a root group with a header, the charge-level and
 * battery-only items, then separate titled estimation and hardware groups. For any other placement
 * it returns one flat group: the estimation entries, a spacer, the hardware entries and a spacer.
 * The entries themselves come from ItemFactory, which picks widget items or home shortcuts by
 * placement.
 */
package app.battery.items;

import android.content.Context;

import com.bergamot.celltool.R;

import java.util.ArrayList;
import java.util.List;

// This class is used for building item lists for different placements
public class ItemListBuilder
{
	// Placements of battery items
    public enum Placement
    {
         /**
          * HOME_ADDITIONAL_BATTERY matches no case in the ItemFactory switches, so for it the
          * section groups come out empty and the single-item creators add null entries.
          */
         WIDGET, NOTIFICATION, HOME_SHORTCUT, HOME_ADDITIONAL_BATTERY
    }
    
    /**
     * Appends a header and then ten entries in a fixed display order into the caller's list, so
     * the caller can keep adding after it.
     */
    private static void addEstimationItems(Context context, List<ListItem> items, Placement placement)
    {
		// Estimation
		items.add(new HeaderItem(0, context.getString(R.string.label_time_estimation))); // Header
		items.add(ItemFactory.buildBrowsingSection(context, placement));
		items.add(ItemFactory.createSensorItem(context, placement));
		items.add(ItemFactory.buildGamesSection(context, placement));
		items.add(ItemFactory.createMemoryItem(context, placement));
		items.add(ItemFactory.buildChargeTimeSection(context, placement));
		items.add(ItemFactory.createStorageItem(context, placement));
		items.add(ItemFactory.buildTalkTimeSection(context, placement));
		items.add(ItemFactory.createCpuItem(context, placement));
		items.add(ItemFactory.buildMediaPlaybackSection(context, placement));
		items.add(ItemFactory.buildMediaRecordSection(context, placement));
    }
    
    /**
     * Appends a header, the placement's hardware entries, then the battery entry; for WIDGET that
     * is the header plus three items.
     */
    private static void addHardwareItems(Context context, List<ListItem> items, Placement placement)
    {
		// Hardware
		items.add(new HeaderItem(0, context.getString(R.string.label_hardware_information))); // Header
		items.addAll(ItemFactory.createHardwareItems(context, placement));
		items.add(ItemFactory.createBatteryItem(context, placement));
    }
	
	private static GroupItem buildCombinedSection(Context context, Placement placement)
	{
		final List<ListItem> items = new ArrayList<ListItem>(10);
		
		addEstimationItems(context, items, placement);
		items.add(new SpacerItem());
		addHardwareItems(context, items, placement);
		items.add(new SpacerItem());
		
		return new GroupItem(null, 0, items, false);
	}
	
	private static GroupItem buildEstimationSection(Context context, Placement placement)
	{
		final List<ListItem> estimationItems = new ArrayList<ListItem>(10);
		addEstimationItems(context, estimationItems, placement);
		
		return new GroupItem(context.getString(R.string.label_time_estimation), R.drawable.widget_type_estimation, estimationItems, false);
	}
	
	private static GroupItem buildHardwareSection(Context context, Placement placement)
	{
		final List<ListItem> hardwareItems = new ArrayList<ListItem>(10);
		addHardwareItems(context, hardwareItems, placement);
		
		return new GroupItem(context.getString(R.string.label_hardware_information), R.drawable.widget_type_hardware, hardwareItems, false);
	}

	public static GroupItem buildSection(Context context, Placement placement)
	{
		// Only WIDGET nests estimation and hardware as their own titled groups; NOTIFICATION and
		// HOME_SHORTCUT get the flat combined list.
		if(placement.equals(Placement.WIDGET))
		{
			final List<ListItem> attributes = new ArrayList<ListItem>(10);
			attributes.add(new HeaderItem(0, context.getString(R.string.label_select_widget_content))); // Header
			attributes.add(new ChargeLevelItem(context));
			attributes.add(new BatteryOnlyItem(context));
			attributes.add(buildEstimationSection(context, Placement.WIDGET));
			attributes.add(buildHardwareSection(context, Placement.WIDGET));
			
			return new GroupItem(null, 0, attributes, false);
		}
		else
		{
			return buildCombinedSection(context, placement);
		}
	}
}
