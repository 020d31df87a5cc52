/*
 * Turns a battery level and plug type into a time estimate in milliseconds for a numbered mode.
 * estimateFor dispatches on the mode: some modes read UsageEstimator, some are fixed fractions of
 * other modes, and the rest scale an EstimateSource or AverageEstimate value by the level.
 */
package app.chart.estimate;

import android.content.Context;
import android.os.BatteryManager;

import app.base.application.AppBase;

import ch.garmevio.common.tools.BatteryInfo;
import ch.garmevio.common.tools.Tools;

import java.util.concurrent.TimeUnit;

public class EstimateCalculator
{
	
	private static final long ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);
	private static final long twoAndHalfHoursMillis = (long) (ONE_HOUR_MILLIS * 2.5);
	private static final long threeAndHalfHoursMillis = (long) (ONE_HOUR_MILLIS * 3.5);
	
	public static long getNetworkEstimate(BatteryInfo info)
	{
		Tools.NetworkType generation = Tools.getNetworkGeneration();
		AppBase context = AppBase.getInstance();
		// UNKNOWN is treated like 4G and uses mode 8.
		switch (generation)
		{
			case NETWORK_2G:
				return estimate(context, 6, info);
			case NETWORK_3G:
				return estimate(context, 7, info);
			case UNKNOWN:
			case NETWORK_4G:
				return estimate(context, 8, info);
			default:
				return 0;
		}
	}
	
	private static long estimateFor(Context context, int mode, float level, int plugged)
	{
		// level acts as a fraction of full: discharge modes multiply by it, while charge modes 9
		// and 20 multiply by 1 - level, the share still to fill.
		switch (mode)
		{
			case 1:
				return (long) (level * UsageEstimator.getEstimate(context, mode));
			case 9:
				return (long) ((1 - level) * UsageEstimator.getEstimate(context, mode));
			
			case 17:
				// Example: level 0.5 on a small screen gives 0.5 × 2.5 h = 1 h 15 min.
				return (long) (level * ((Tools.isLargeScreen() || Tools.isXLargeScreen()) ? threeAndHalfHoursMillis : twoAndHalfHoursMillis));
			
			case 20:
				return (long) ((1 - level) * UsageEstimator.getEstimate(context, mode));
			
			case 21:
				return (long) (0.8 * estimateFor(context, 2, level, plugged));
			case 22:
				return estimateFor(context, 21, level, plugged) * 2 / 3;
			
			case 23:
				return (long) (0.9 * estimateFor(context, 2, level, plugged));
			case 24:
				try
				{
					return RecentEstimate.getRecentMillis(context);
				}
				catch (EstimateException e)
				{
					// No recent estimate: derive one from the plug type
					switch (plugged)
					{
						// Unplugged falls back to mode 12, which reaches the default branch;
						// wireless and unknown plug types use twice the USB charge time.
						case 0:
							return estimateFor(context, 12, level, plugged);
						case BatteryManager.BATTERY_PLUGGED_AC:
							return estimateFor(context, 9, level, plugged);
						case BatteryManager.BATTERY_PLUGGED_USB:
							return estimateFor(context, 20, level, plugged);
						case BatteryManager.BATTERY_PLUGGED_WIRELESS:
							return estimateFor(context, 20, level, plugged) * 2;
						default:
							return estimateFor(context, 20, level, plugged) * 2;
					}
				}
			
			case 25:
				return estimateFor(context, 4, level, plugged) * 5 / 7;
			case 26:
				// Mode 26 is 5/7 × 2/3 = 10/21 of mode 4, computed with two integer divisions.
				return estimateFor(context, 25, level, plugged) * 2 / 3;
			
			default:
				// Types 2 to 5 use their own estimate; every other mode borrows the average of
				// those four through AverageEstimate.
				if (isCalibrationType(mode))
					return (long) (level * EstimateSource.getEstimateMillis(context, mode));
				else
					return (long) (level * AverageEstimate.averageEstimateMillis(context, mode));
		}
	}
	
	public static long estimate(Context context, int mode, BatteryInfo info)
	{
		return estimateFor(context, mode, info.getLevel(), info.getPluggedType());
	}
	
	private static boolean isCalibrationType(int type)
	{
		return type == 2 || type == 3 || type == 4 || type == 5;
	}
	
}
