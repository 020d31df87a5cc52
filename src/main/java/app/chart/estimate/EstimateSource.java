/*
 * Decides where the estimate for each calibration type comes from. It tries measured test averages
 * first, then stored community durations, then built-in defaults.
 */
package app.chart.estimate;

import android.content.Context;

public class EstimateSource
{
	
	// 1 = measured, 2 = stored, 3 = built-in default
	public static int resolveSource(Context context, int type)
	{
		int resolvedSource = 1;
		long millis = AverageUsage.averageUsageMillis(context, type);
		if (millis == 0)
		{
			resolvedSource = 2;
			millis = StoredDurations.getStoredDuration(context, type);
		}
		if (millis == 0)
			resolvedSource = 3;
		return resolvedSource;
	}
	
	public static int resolveMode(Context context)
	{
		int[] values =
			{
				resolveSource(context, 2),
				resolveSource(context, 3),
				resolveSource(context, 4),
				resolveSource(context, 5),
			};
		
		int numReal = 0, numStored = 0, numDefault = 0;
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] == 1)
				numReal++;
			if (values[i] == 2)
				numStored++;
			if (values[i] == 3)
				numDefault++;
		}
		
		// Example: sources {1, 1, 2, 3} give two measured, one stored and one default, so no rule
		// above matches and the result is mode 4.
		if (numReal >= 3)
			return 1;
		else if (numStored >= 3)
			return 3;
		else if (numDefault == 4)
			return 5;
		else if (numDefault > 0)
			return 4;
		else
			return 2;
	}
	
	public static long getEstimateMillis(Context context, int type)
	{
		long result = AverageUsage.averageUsageMillis(context, type);
		if (result == 0)
			result = StoredDurations.getStoredDuration(context, type);
		// Unlike resolveSource, this returns the value itself and ends at ChargeDurations, which
		// still gives 0 for types outside 2 to 5.
		if (result == 0)
			result = ChargeDurations.getDefaultDuration(type);
		return result;
	}
	
}
