/*
 * Remembers, per widget id, the battery reading last drawn and decides whether a new reading
 * differs enough to redraw. BatteryWidgetProvider asks isChanged before a normal update and calls
 * recordSnapshot after rendering. Entries are kept in a plain HashMap on a lazily created
 * singleton.
 */
package ch.garmevio.battery.core.widgets;

import java.util.HashMap;

import ch.garmevio.common.tools.BatteryInfo;

class WidgetStateCache 
{
	private HashMap<Integer, WidgetSnapshot> snapshots = new HashMap<>();
	private static WidgetStateCache instance;
	/**
	 * Copy of the reading fields compared later, plus the time the copy was taken.
	 */
	private class WidgetSnapshot
	{
     private float level;
     private int plugState;
     private float voltage;
     private float temperature;
     private long timestamp;
     public WidgetSnapshot(BatteryInfo status)
     {
     	update(status);
     }
     public void update(BatteryInfo status) {
    	level = status.getLevel();
    	plugState = status.getPluggedType();
    	voltage = status.getVoltage();
    	temperature = status.getTemperature();
    	timestamp = System.currentTimeMillis();
		
	}
	}
	/**
	 * Only info type 3 has finer checks: code 3 compares temperature, code 4 voltage, and code 7
	 * asks for a redraw once more than a minute has passed; any other code returns false here.
	 */
	private boolean needsRefresh(int infoUnitType, int infoUnitCode, BatteryInfo status, WidgetSnapshot snapshot)
	{
		switch (infoUnitType)
		{
			case 3: {
				if (infoUnitCode == 3) 
				{
					return BatteryInfo.isDifferentFine(snapshot.temperature, status.getTemperature());
				}
				if (infoUnitCode == 4) 
				{
					return BatteryInfo.isDifferentTiny(snapshot.voltage, status.getVoltage());
				}
				if (infoUnitCode == 7) 
				{
					long difference = Math.abs(System.currentTimeMillis() - snapshot.timestamp);
					return difference > 60 * 1000; // more than a minute since the last snapshot
				}
				break;
			}
		}
		return false;		
	}
	public static WidgetStateCache getInstance()
	{
		if (instance == null)
		{
			synchronized(WidgetStateCache.class)
			{
				if (instance == null)
				{
					instance = new WidgetStateCache();
				}
			}
		}
		return instance;
	}
	/**
	 * A null reading never counts as a change, and a widget without a snapshot always does. Info
	 * type 3 with code 4, for example, redraws on a tiny voltage change but ignores level, while
	 * every other type compares level coarsely. A different plug type counts as a change in every
	 * case.
	 */
	boolean isChanged(int appWidgetId, BatteryInfo status, int infoUnitType, int infoUnitCode, String infoUnitUuid) {
		if (status == null) return false;
		WidgetSnapshot snapshot = snapshots.get(appWidgetId);
		if (snapshot == null) return true;
		if (infoUnitType != 3)
		{
			if (BatteryInfo.isDifferentCoarse(snapshot.level, status.getLevel())) return true;
		}
		else
		{
			if (needsRefresh(infoUnitType, infoUnitCode, status, snapshot)) return true;
		}
		if (snapshot.plugState != status.getPluggedType())
		{
			return true;
		}		
		return false;
	}
	/**
	 * Updates the widget's existing snapshot in place, or creates one the first time the widget is
	 * drawn.
	 */
	public void recordSnapshot(int appWidgetId, BatteryInfo status)
	{
		WidgetSnapshot snapshot = snapshots.get(appWidgetId);
		if (snapshot == null)
		{
			snapshots.put(appWidgetId, new WidgetSnapshot(status));
		}
		else
		{
			snapshot.update(status);
		}
	}	
}
