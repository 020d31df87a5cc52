/*
 * Averages the rate of stored, non-fake test records whose change exceeds 0.02, and returns 0 when
 * none qualify.
 */
package app.chart.estimate;

import android.content.Context;

import app.storage.TestRecord;
import app.storage.TestStore;

public class AverageUsage
{
	
	public static long averageUsageMillis(Context context, int type)
	{
		int storageType = 0;
		// Maps types 2 to 5 onto storage types 1 to 4; any other type queries storage type 0.
		switch (type)
		{
			case 2:
				storageType = 1;
				break;
			case 3:
				storageType = 2;
				break;
			case 4:
				storageType = 3;
				break;
			case 5:
				storageType = 4;
				break;
		}
		
		long sum = 0;
		int count = 0;
		for (TestRecord test : TestStore.getInstance(context).getByType(storageType))
			if (test.fake == 0 && test.change > 0.02f)
			{
				sum += test.getRate();
				count++;
			}
		
		return count > 0 ? sum / count : 0;
	}
	
}
