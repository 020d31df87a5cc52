/*
 * Built-in fallback durations for types 2 to 5, which EstimateSource uses when no measured or
 * stored value exists.
 */
package app.chart.estimate;

import ch.garmevio.common.tools.Tools;

import java.util.concurrent.TimeUnit;

public class ChargeDurations
{
	
	private static final long musicMillis =
		TimeUnit.HOURS.toMillis(28) + TimeUnit.MINUTES.toMillis(30);
	private static final long videoMillis =
		TimeUnit.HOURS.toMillis(11) + TimeUnit.MINUTES.toMillis(30);
	private static final long internetWifiMillis =
		TimeUnit.HOURS.toMillis(7);
	/**
	 * Wi-Fi time divided by 1.5: 7 h becomes 4 h 40 min.
	 */
	private static final long internetMobileMillis =
		(long) (internetWifiMillis / 1.5d);
	
	public static long getDefaultDuration(int type)
	{
		float ratio = 1f;
		// Only type 2 uses this ratio; on an extra-large screen, 28 h 30 min becomes 57 h.
		if (Tools.isXLargeScreen())
			ratio = 2f;
		else if (Tools.isLargeScreen())
			ratio = 1.5f;
		
		switch (type)
		{
			case 2:
				return (long) (musicMillis * ratio);
			case 3:
				return videoMillis;
			case 4:
				return internetWifiMillis;
			case 5:
				return internetMobileMillis;
			default:
				return 0;
		}
	}
	
}
