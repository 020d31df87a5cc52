/*
 * Calibration time limits in milliseconds (30 minutes short, 4 hours extreme) and the three kinds
 * of calibration test.
 */
package calibration;

import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public class CalibrationConstants {
public static final long SHORT_DURATION = TimeUnit.MINUTES.toMillis(30);
public static final long EXTREME_DURATION = TimeUnit.HOURS.toMillis(4);

public enum CalibrationType{
    CALIBRATION_SINGLE_TEST,
    CALIBRATION_SINGLE_TEST_EXTREME,
    CALIBRATION_THREE_TESTS

}

}
