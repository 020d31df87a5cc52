/*
 * Per-test-type lookups for run length and target drop fraction, plus checks on calibration ids
 * for network needs.
 */
package calibration;

public class CalibrationTypes
{

/**
 * Three tests take three short durations, 90 minutes; an unmatched type gives 0.
 */
public static long getDuration(CalibrationConstants.CalibrationType testSelection)
{
		long duration=0;
				switch (testSelection)
				{
						case CALIBRATION_SINGLE_TEST:
								duration = CalibrationConstants.SHORT_DURATION;
								break;
						case CALIBRATION_SINGLE_TEST_EXTREME:
								duration = CalibrationConstants.EXTREME_DURATION;
								break;
						case CALIBRATION_THREE_TESTS:
								duration = 3 * CalibrationConstants.SHORT_DURATION;
								break;
				}
		return duration;
}

public static float getThreshold(CalibrationConstants.CalibrationType testSelection)
{
		float threshold = 0f;
		switch (testSelection)
		{
				case CALIBRATION_SINGLE_TEST:
						threshold = 0.3f;
						break;
				case CALIBRATION_SINGLE_TEST_EXTREME:
						threshold = 0.7f;
						break;
				case CALIBRATION_THREE_TESTS:
						threshold = 0.5f;
						break;
		}
		return threshold;
}

/**
 * Compares whole percents after rounding: 0.304 rounds to 30 and reaches the single-test target of
 * 30, while 0.294 rounds to 29 and does not.
 */
public static boolean isReached(float prcnt, CalibrationConstants.CalibrationType testSelection)
{
		return Math.round(prcnt * 100) >= Math.round(getThreshold(testSelection)*100);
}

public static boolean isInternetMobile(int calibrationParameter)
{
		return calibrationParameter == 5;
}

/**
 * Ids 1 and 4 need Wi-Fi; only id 5 counts as mobile data.
 */
public static boolean needsWifi(int calibrationParameter)
{
		return calibrationParameter == 1 ||
		       calibrationParameter == 4;
}
}
