/*
 * Fixed reference durations per type. AverageEstimate divides and multiplies by them to transfer
 * measured estimates between types, and unlisted types such as 1, 9 and 17 return 0.
 */
package app.chart.estimate;

import java.util.concurrent.TimeUnit;

public class DefaultDurations
{
	
	public static long getDefaultDurationMillis(int type)
	{
		// Types 2 to 5 must stay non-zero because AverageEstimate divides by them; a mode that
		// maps to zero simply makes that average 0.
		switch (type)
		{
			case 2:
				return TimeUnit.HOURS.toMillis(40);
			case 3:
				return TimeUnit.HOURS.toMillis(10);
			case 4:
				return TimeUnit.HOURS.toMillis(9);
			case 5:
				return TimeUnit.HOURS.toMillis(6);
			case 6:
				return TimeUnit.HOURS.toMillis(14);
			case 7:
				return TimeUnit.HOURS.toMillis(8);
			case 8:
				return TimeUnit.HOURS.toMillis(7);
			case 10:
				return TimeUnit.HOURS.toMillis(4);
			case 11:
				return TimeUnit.HOURS.toMillis(2) + TimeUnit.MINUTES.toMillis(30);
			case 12:
				return TimeUnit.HOURS.toMillis(13) + TimeUnit.MINUTES.toMillis(30);
			case 13:
				return TimeUnit.HOURS.toMillis(2);
			case 14:
				return TimeUnit.HOURS.toMillis(3) + TimeUnit.MINUTES.toMillis(9);
			case 15:
				return TimeUnit.HOURS.toMillis(7);
			case 16:
				return TimeUnit.HOURS.toMillis(4);
			case 18:
				return TimeUnit.HOURS.toMillis(9) + TimeUnit.MINUTES.toMillis(48);
			case 19:
				return TimeUnit.HOURS.toMillis(8) + TimeUnit.MINUTES.toMillis(24);
			default:
				return 0;
		}
	}
	
}
