/*
 * Tracks one battery calibration run: start and pause times, the level at start, and the whole
 * percents the battery has dropped through. A stage code records the run state: 1 running, 2
 * paused, 3 finished. Subclasses supply the id, record type and volume handling, and may extend
 * the stage hooks. CalibrationEvaluator reads the derived level drop, percent count, rate and
 * timings and decides completion.
 */
package calibration;

import ch.garmevio.common.tools.BatteryInfo;

import java.util.concurrent.TimeUnit;

public abstract class CalibrationTask {

private static final long MIN_DURATION = TimeUnit.MINUTES.toMillis(1);
private static final long MAX_DURATION = TimeUnit.HOURS.toMillis(3);

private long startTime = 0;
private long pauseTime = 0;
/**
 * -1 means no level recorded yet; getLevelDrop returns 0 and isFinished returns false while it is
 * unset.
 */
private float currentLevel = -1;
private int firstPercent = -1;
private long firstPercentTime;
private int lastPercent = -1;
private long lastPercentTime;
private int startPluggedType;
private int stage = 3; // finished
private float baseLevel;
private boolean extreme;


protected CalibrationTask()
{
}


public float getLevelDrop()
{
    if (currentLevel >= 0)
        return currentLevel - baseLevel;
    else
        return 0f;
}


public int getStartPluggedType()
{
    return startPluggedType;
}


public long getElapsedTime()
{
    if (startTime == 0)
        return 0;

    return System.currentTimeMillis() - startTime;
}


/**
 * Counts whole percents inclusively, e.g. first 80 and last 78 give 3; it is 0 until a first drop
 * is recorded.
 */
public int getPercentCount()
{
    int cnt = 0;

    if (firstPercent > 0 && lastPercent > 0)
        cnt = firstPercent - lastPercent + 1;

    return cnt;
}


public float getPercentDrop()
{
    if (firstPercent < 0 || lastPercent < 0)
        return 0f;

    return (firstPercent - lastPercent) / 100f;
}


/**
 * Charge fraction lost per millisecond between the first and last recorded percent; with only one
 * percent recorded both parts are 0 and the float division gives NaN.
 */
public float getRate()
{
    return getPercentDrop() / getDuration();
}


public long getDuration()
{
    return lastPercentTime - firstPercentTime;
}


public long getTimeSinceLastPercent()
{
    if (lastPercentTime == 0)
        return 0;

    return System.currentTimeMillis() - lastPercentTime;
}


public int getStage()
{
    return stage;
}


public boolean isStalled()
{
    // Stalled means more than three hours have elapsed with less than half a percent lost.
    return getElapsedTime() > MAX_DURATION && getLevelDrop() < 0.005f;
}


public boolean isExtreme()
{
    return extreme;
}


public void setExtreme(boolean newExtreme)
{
    this.extreme = newExtreme;
}


public void initFromBattery(BatteryInfo bat)
{
    baseLevel = bat.getLevel();
    startPluggedType = bat.getPluggedType();

    updateLevel(baseLevel);
}


public void start()
{
    startTime = System.currentTimeMillis();
    markRunning();
}


public void pause()
{
    stage = 2; // paused
    pauseTime = System.currentTimeMillis();
}


public void markRunning()
{
    stage = 1; // running
}


public void markFinished()
{
    stage = 3; // finished
}


/**
 * Clears timing and level tracking but keeps the stage, base level, plugged type and extreme flag.
 */
public void reset()
{
    startTime = 0;
    pauseTime = 0;

    currentLevel = -1;
    firstPercent = -1;
    firstPercentTime = 0;
    lastPercent = -1;
    lastPercentTime = 0;
}


/**
 * If pause was never called, pauseTime is 0, so the gap is the whole clock value and this returns
 * true.
 */
public boolean isPauseLong()
{
    return (sincePause() > MIN_DURATION);
}


public abstract int getCalibrationId();


public abstract int getRecordType();


public abstract void adjustVolume();


public boolean isFinished()
{
    // Not finished before start or while no positive level is recorded.
    if (startTime == 0 || currentLevel <= 0)
        return false;

    return CalibrationEvaluator.isComplete(getLevelDrop(), getElapsedTime(), extreme);
}


private long sincePause()
{
    return System.currentTimeMillis() - pauseTime;
}


/**
 * The first percent is set only on the first reading below the current level; later readings move
 * lastPercent only when strictly lower, so repeats and rises are ignored.
 */
private void updateLevel(float level)
{
    if (currentLevel < 0)
        currentLevel = level;

    int roundLevel = Math.round(level * 100);
    int roundCurrent = Math.round(currentLevel * 100);
    if (roundLevel < roundCurrent) { // level goes down...
        if (firstPercent < 0) {
            firstPercent = roundLevel;
            firstPercentTime = System.currentTimeMillis();
            lastPercent = firstPercent;
            lastPercentTime = firstPercentTime;
        } else { // second percent or more...
            if (roundLevel < lastPercent) { // percent is lower by at least one...
                lastPercent = roundLevel;
                lastPercentTime = System.currentTimeMillis();
            }
        }
    }
}
}
