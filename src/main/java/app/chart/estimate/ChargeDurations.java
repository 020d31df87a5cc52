package app.chart.estimate;

import ch.garmevio.common.tools.Tools;

import java.util.concurrent.TimeUnit;

public class ChargeDurations
{
	
	private static final long longTripMillis =
		TimeUnit.HOURS.toMillis(28) + TimeUnit.MINUTES.toMillis(30);
	private static final long overnightMillis =
		TimeUnit.HOURS.toMillis(11) + TimeUnit.MINUTES.toMillis(30);
	private static final long shortMillis =
		TimeUnit.HOURS.toMillis(7);
	private static final long quickMillis =
		(long) (shortMillis / 1.5d);
	
	public static long getDefaultDuration(int type)
	{
		float ratio = 1f;
		if (Tools.isXLargeScreen())
			ratio = 2f;
		else if (Tools.isLargeScreen())
			ratio = 1.5f;
		
		switch (type)
		{
			case 2:
				return (long) (longTripMillis * ratio);
			case 3:
				return overnightMillis;
			case 4:
				return shortMillis;
			case 5:
				return quickMillis;
			default:
				return 0;
		}
	}
	
}
