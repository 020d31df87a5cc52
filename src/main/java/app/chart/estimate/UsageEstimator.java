/*
 * Derives the idle discharge time and the AC and USB full-charge times from the usage record
 * history, and caches them in static fields. getEstimate refreshes the cache once more than 12
 * hours have passed, including on the first call, since lastUpdateMillis starts at 0. Each scan
 * splits the records into runs, turns each run into the time for a full 0-to-1 change, and
 * averages those times with fallbacks for sparse data.
 */
package app.chart.estimate;

import android.content.Context;
import android.os.BatteryManager;

import ch.garmevio.battery.core.usage.UsageDatabase;
import ch.garmevio.battery.core.usage.UsageRecord;
import ch.garmevio.common.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UsageEstimator
{
	
	/**
	 * Milliseconds for a full charge on AC and on USB, and for a full idle discharge; they are
	 * only valid after refreshEstimates.
	 */
	private static long acChargeMillis, usbChargeMillis;
	private static long usageEstimateMillis;
	private static long lastUpdateMillis;
	
	private static void updateChargeEstimates(List<UsageRecord> records, boolean isLargeScreen)
	{
		ArrayList<Long> acChargeList = new ArrayList<>();
		ArrayList<Long> usbChargeList = new ArrayList<>();
		collectChargeIntervals(records, acChargeList, usbChargeList);
		
		acChargeMillis = estimateFromSamples(acChargeList);
		usbChargeMillis = estimateFromSamples(usbChargeList);
		
		// When one type is missing, it is derived at a 3:2 USB-to-AC ratio, so AC at 2 h alone
		// gives USB 3 h; with neither, fixed screen-size defaults apply.
		if (acChargeMillis == 0 && usbChargeMillis == 0)
		{
			acChargeMillis = isLargeScreen ? TimeUnit.HOURS.toMillis(6) : TimeUnit.HOURS.toMillis(2);
			usbChargeMillis = isLargeScreen ? TimeUnit.HOURS.toMillis(9) : TimeUnit.HOURS.toMillis(3);
		}
		else if (usbChargeMillis == 0 && acChargeMillis != 0)
			usbChargeMillis = acChargeMillis * 3 / 2;
		else if (acChargeMillis == 0 && usbChargeMillis != 0)
			acChargeMillis = usbChargeMillis * 2 / 3;
	}
	
	private static void refreshEstimates(Context context)
	{
		List<UsageRecord> records = UsageDatabase.getInstance(context).getAllRecordsBasic();
		boolean isLargeScreen = Tools.isLargeScreen() || Tools.isXLargeScreen();
		
		updateChargeEstimates(records, isLargeScreen);
		updateUsageEstimate(records, isLargeScreen);
		
		lastUpdateMillis = System.currentTimeMillis();
	}
	
	private static void updateUsageEstimate(List<UsageRecord> records, boolean isLargeScreen)
	{
		ArrayList<Long> usageIntervalsList = new ArrayList<>();
		collectIntervals(records, usageIntervalsList);
		
		// Keeps the larger half and needs ten values: 25 intervals keep indexes 13 to 24, twelve
		// values; 19 intervals keep nine and fall back to the default.
		List<Long> usageIntervalsListSubList = topPortion(usageIntervalsList, .5f);
		if (usageIntervalsListSubList.size() < 10)
			usageIntervalsListSubList.clear();
		usageEstimateMillis = averageOf(usageIntervalsListSubList);
		
		if (usageEstimateMillis == 0)
			usageEstimateMillis = isLargeScreen ? TimeUnit.HOURS.toMillis(275) : TimeUnit.HOURS.toMillis(125);
	}
	
	// Sorts the list and returns its largest values
	private static List<Long> topPortion(List<Long> list, float portion)
	{
		Collections.sort(list);
		// Sorts in place and returns a view, so clearing the view removes those elements from the
		// caller's list.
		int fromIndex = list.size() - (int) (list.size() * portion);
		if (fromIndex <= 0)
			fromIndex = 0;
		return list.subList(fromIndex, list.size());
	}
	
	private static long averageOf(List<Long> list)
	{
		long sum = 0;
		for (int i = 0; i < list.size(); i++)
			sum += list.get(i);
		
		return list.size() > 0 ? sum / list.size() : 0;
	}
	
	private static void collectIntervals(List<UsageRecord> records, List<Long> usageIntervals)
	{
		// A run opens at an unplugged, screen-off record after a 6-hour gap or when no run is
		// open. A plugged or screen-on record closes it, and yields a rate only if it arrives
		// within 6 hours of the previous record.
		long previousTime = records.size() > 0 ? records.get(0).timestamp : 0;
		int firstIndex = -1;
		
		for (int i = 0; i < records.size(); i++)
		{
			UsageRecord record = records.get(i);
			
			if (record.plugged != 0 || record.screenOn)
			{
				if (record.timestamp - previousTime < TimeUnit.HOURS.toMillis(6) && firstIndex >= 0)
				{
					long interval = dischargeRate(records, firstIndex, i);
					if (interval > 0)
						usageIntervals.add(interval);
				}
				firstIndex = -1;
			}
			else if (record.timestamp - previousTime >= TimeUnit.HOURS.toMillis(6) || firstIndex < 0)
				firstIndex = i;
			
			previousTime = record.timestamp;
		}
	}
	
	// Averages only the samples lying within 30% of the plain mean
	private static long robustAverage(List<Long> samples)
	{
		// Example: samples 100, 110, 90 and 300 give mean 150 and allowance 45, so only 110 is
		// kept; a zero mean keeps nothing and returns 0.
		long mean = averageOf(samples);
		long allowedDifference = (long) (mean * .3d);
		List<Long> filteredSamples = new ArrayList<>();
		int i;
		for (i = 0; i < samples.size(); i++)
			if (Math.abs(samples.get(i) - mean) < allowedDifference)
				filteredSamples.add(samples.get(i));
		
		long sum = 0;
		for (i = 0; i < filteredSamples.size(); i++)
			sum += filteredSamples.get(i);
		return filteredSamples.size() > 0 ? sum / filteredSamples.size() : 0;
	}
	
	private static long estimateFromSamples(List<Long> samples)
	{
		// Fewer than three samples count as no data, which lets updateChargeEstimates apply its
		// fallbacks.
		return samples.size() >= 3 ? robustAverage(samples) : 0;
	}
	
	private static long chargeRate(List<UsageRecord> records, int first, int last)
	{
		// last is exclusive: the record at last ends the run, so the span runs from first to last
		// - 1.
		long timeElapsed = records.get(last - 1).timestamp - records.get(first).timestamp;
		float chargeDifference = records.get(last - 1).charge - records.get(first).charge;
		if (timeElapsed < TimeUnit.MINUTES.toMillis(30) || chargeDifference < 0.2f)
			return 0;
		// Example: a 0.5 rise over 1 hour gives 2 hours per full charge; runs under 30 minutes or
		// with a rise under 0.2 are dropped.
		return (long) (timeElapsed / chargeDifference);
	}
	
	private static void collectChargeIntervals(List<UsageRecord> records, List<Long> acChargeMillisList, List<Long> usbChargeMillisList)
	{
		long previousTimestamp = records.size() > 0 ? records.get(0).timestamp : 0;
		int firstIndex = -1;
		int firstType = -1;
		for (int i = 0; i < records.size(); i++)
		{
			UsageRecord record = records.get(i);
			
			// A run ends on unplug, a charge of 0.99, or a 30-minute gap. Its rate is filed by the
			// plug type at its start, so other plug types are dropped.
			if (record.plugged == 0 || record.charge >= 0.99 || record.timestamp - previousTimestamp >= TimeUnit.MINUTES.toMillis(30))
			{
				if (firstIndex >= 0)
				{
					long millis = chargeRate(records, firstIndex, i);
					if (millis > 0)
						switch (firstType)
						{
							case BatteryManager.BATTERY_PLUGGED_AC:
								acChargeMillisList.add(millis);
								break;
							case BatteryManager.BATTERY_PLUGGED_USB:
								usbChargeMillisList.add(millis);
								break;
						}
					
					firstIndex = -1;
					firstType = -1;
				}
			}
			else if (firstIndex < 0)
			{
				firstIndex = i;
				firstType = record.plugged;
			}
			
			previousTimestamp = record.timestamp;
		}
	}
	
	private static long dischargeRate(List<UsageRecord> records, int first, int last)
	{
		long timeDifference = records.get(last - 1).timestamp - records.get(first).timestamp;
		float chargeDifference = records.get(first).charge - records.get(last - 1).charge;
		if (timeDifference < TimeUnit.HOURS.toMillis(3) || chargeDifference < 0.04f)
			return 0;
		// Example: a 0.08 drop over 4 hours gives 50 hours per full discharge.
		return (long) (timeDifference / chargeDifference);
	}
	
	public static long getEstimate(Context context, int mode)
	{
		if (Math.abs(System.currentTimeMillis() - lastUpdateMillis) > TimeUnit.HOURS.toMillis(12))
			refreshEstimates(context);
		
		switch (mode)
		{
			case 1:
				return usageEstimateMillis;
			case 9:
				return acChargeMillis;
			case 20:
				return usbChargeMillis;
		}
		return 0;
	}
	
}
