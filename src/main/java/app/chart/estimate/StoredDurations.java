/*
 * Reads the stored duration for each type from the Settings community data, and returns 0 when no
 * data exists or the type is outside 2 to 5.
 */
package app.chart.estimate;

import android.content.Context;

import app.sync.StoredChargeTimes;

import ch.garmevio.battery.core.settings.Settings;

public class StoredDurations
{
	
	public static long getStoredDuration(Context context, int type)
	{
		StoredChargeTimes data = Settings.getCommunityData(context);
		if (data != null)
			switch (type)
			{
				case 2:
					return data.music;
				case 3:
					return data.video;
				case 4:
					return data.internetWifi;
				case 5:
					return data.internetMobile;
			}
		
		return 0;
	}
	
}
