package calibration;

import android.content.Context;

import app.chart.estimate.EstimateSource;

public class CalibrationEvaluator
{

/**
 * Logic for determining if a given calibration is finished.
 */
static boolean isComplete(float levelDrop, long time, boolean isExtreme)
{
    int dropPercent  = Math.round(levelDrop * 100);
    int thresholdPercent = Math.round(getThreshold(isExtreme) * 100);

    boolean bOverDrop = dropPercent >= thresholdPercent;

    if(!isExtreme) {
        // A standard run ends at a 10% drop at any time, or at 5% once SHORT_DURATION has passed.
        // An extreme run ends only at a 50% drop.
        boolean bOverPerc = Math.round(levelDrop * 100) >= Math.round(10f);
        boolean bOverTime = time >= CalibrationConstants.SHORT_DURATION;
        return bOverPerc || (bOverDrop && bOverTime);
    } else
        return bOverDrop;
}


/**
 * Calculates calibration result.
 * @param context
 * @param task Calibration task that has been executed
 * @return Estimation result
 */
public static CalibrationResult evaluate(Context context, CalibrationTask task)
{
    // With two or fewer percent steps recorded, both estimates are computed and the longer
    // remaining time is kept.
    if (task.getPercentCount() <= 2) { // statistical estimate mixed with exact estimate

        CalibrationResult statResult;
        CalibrationResult exactResult;

        statResult = estimateStatistical(context, task);
        exactResult = estimateExact(task);

        // the larger estimate wins; an exact one then gets low accuracy
        if (exactResult.remaining > statResult.remaining) {
            exactResult.precision = CalibrationResult.Accuracy.LOW;
            return exactResult;
        } else
            return statResult;

    } else // exact estimate
        return estimateExact(task);
}


/**
 * Exact estimate computed according to duration only, or usage only, or both.
 */
private static CalibrationResult estimateExact(CalibrationTask task)
{
    float TARGET_DROP = getThreshold(task.isExtreme());  // max percent drop

    long time = task.getElapsedTime();
    float dropPercent;

    if (task.getPercentCount() == 0 || task.getPercentCount() == 1)  // currently on first percent
        dropPercent = (task.getPercentCount() + 0.80f) / 100;  // compute %
    else // percent already established...
        dropPercent = task.getLevelDrop() +  task.getRate() * task.getTimeSinceLastPercent(); // estimate %

    float divisor = 0f;
    float perExceed;
    String method;
    if (!task.isExtreme()) { // standard case

        // This is the progress toward the 10% drop that ends a standard run on its own.
        perExceed = dropPercent/0.10f;
        float durationDiv = 1f * time / CalibrationConstants.SHORT_DURATION;
        float usageDiv = dropPercent / TARGET_DROP;
        float durationUsageDiv = Math.min(durationDiv, usageDiv);
        method = (durationDiv < usageDiv) ? "by Duration" : "by Usage";
        // The divisor is the fraction of the run already done, and it reaches 1 exactly when
        // isComplete would hold. Example: 15 minutes elapsed (duration 0.5) with a 3% drop (usage
        // 0.6, exceed 0.3) gives 0.5. The remaining time is then 15 minutes.
        divisor = Math.max(durationUsageDiv, perExceed);
        method = perExceed > durationUsageDiv ? "by Exceed" : method;

    } else { // extreme case
        divisor = dropPercent / TARGET_DROP;
        method = "by Usage (is extreme)";
    }

    return new CalibrationResult(time, (long) (time / divisor - time), CalibrationResult.Accuracy.EXACT, method);
}


/**
 * Statistical estimate based on data from previously completed calibrations.
 */
private static CalibrationResult estimateStatistical(Context context, CalibrationTask task)
{
    long time = task.getElapsedTime();
    long lastUsageTime = task.getTimeSinceLastPercent();
    // With no percent step yet, the whole elapsed time counts as time since the last step.
    if (lastUsageTime == 0)
        lastUsageTime = time;

    long stdUsageTime = EstimateSource.getEstimateMillis(context, task.getCalibrationId());
    float remainingDrop = getThreshold(task.isExtreme()) - task.getLevelDrop();

    // The stored per-calibration time is scaled by the drop still needed. Example: 60 minutes
    // times 0.02 left is 1.2 minutes, minus the time since the last step.
    long stdUsageTimeRemaining = (long)(stdUsageTime * remainingDrop) - lastUsageTime;

    // the estimate is never shorter than what is left of SHORT_DURATION
    long possibleDuration = CalibrationConstants.SHORT_DURATION - time;
    stdUsageTimeRemaining = Math.max(stdUsageTimeRemaining, possibleDuration);

    return new CalibrationResult(time, stdUsageTimeRemaining, CalibrationResult.Accuracy.LOW, "Statistical");
}


/**
 * These thresholds drive both completion and the estimates, so changing one value moves both.
 */
private static float getThreshold(boolean isExtreme)
{
    return isExtreme ? 0.5f : 0.05f;
}


/**
 * Battery estimation result
 */
public static class CalibrationResult
{
    /**
     * Elapsed and remaining times are in milliseconds.
     */
    public enum Accuracy {LOW, EXACT};
    public long elapsed; // milliseconds
    public long remaining; // milliseconds
    public Accuracy precision;
    public String method;

    CalibrationResult(long elapsedTime, long remainingTime, Accuracy accuracy, String method)
    {
        this.elapsed = elapsedTime;
        this.remaining = remainingTime;
        this.precision = accuracy;
        this.method = method;
    }
}
}
