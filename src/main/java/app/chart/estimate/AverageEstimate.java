/*
 * Scales the estimate of each of the four calibration types (2 to 5) to the requested mode by the
 * ratio of their default durations, then averages the four.
 */
package app.chart.estimate;

import android.content.Context;

public class AverageEstimate
{
	
	public static long averageEstimateMillis(Context context, int mode)
	{
		// Example: mode 6 (14 h default) with type 2 measured at 40 h against its 40 h default
		// contributes 14 h.
		return (DefaultDurations.getDefaultDurationMillis(mode) * EstimateSource.getEstimateMillis(context, 2) / DefaultDurations.getDefaultDurationMillis(2) +
			(DefaultDurations.getDefaultDurationMillis(mode) * EstimateSource.getEstimateMillis(context, 3) / DefaultDurations.getDefaultDurationMillis(3)) +
			(DefaultDurations.getDefaultDurationMillis(mode) * EstimateSource.getEstimateMillis(context, 4) / DefaultDurations.getDefaultDurationMillis(4)) +
			(DefaultDurations.getDefaultDurationMillis(mode) * EstimateSource.getEstimateMillis(context, 5) / DefaultDurations.getDefaultDurationMillis(5))) / 4;
	}
	
}
