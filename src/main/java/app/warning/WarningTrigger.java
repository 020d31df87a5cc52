/*
 * Stores, for each subclass, a launch counter, the last launch time, a fired flag and the last
 * firing time, all in preferences keyed by the class name. It answers whether a warning is due.
 * Subclasses supply only the launch threshold and the repeat interval in days. Callers decide when
 * to record launches and firings.
 */
package app.warning;

import ch.garmevio.common.tools.Tools;

import java.util.Calendar;

public abstract class WarningTrigger {

    protected final String tag;

    protected abstract int getLaunchThreshold();

    protected abstract int getIntervalDays();

    public WarningTrigger() {
        // The simple class name gives MonthlyWarning and PeriodicWarning separate preference
        // namespaces, so their counters never mix.
        this.tag = this.getClass().getSimpleName();
    }

    public void recordLaunch() {
        int launchNumber = Tools.getPreference(tag, "currentAppLaunchNumber", Integer.class);
        Long lastLaunchTimestamp = Tools.getPreference(tag, "lastAppLaunchTimeInMillis", Long.class);
        long currentTimestamp = System.currentTimeMillis();

        // A launch counts only if more than 300000 ms (5 minutes) have passed since the previous
        // call. The timestamp is rewritten on every call, so calls at 0, 4 and 8 minutes add at
        // most one.
        int newLaunchNumber = currentTimestamp - lastLaunchTimestamp > 300000L ? launchNumber + 1 : launchNumber;
        Tools.putPreference(tag, "currentAppLaunchNumber", newLaunchNumber);
        Tools.putPreference(tag, "lastAppLaunchTimeInMillis", System.currentTimeMillis());
    }

    public boolean isIntervalElapsed() {
        long currentDay = Calendar.getInstance().getTimeInMillis();
        long lastDay = Tools.getPreference(tag, "lastDayWarningTriggered", Long.class);

        // A stored 0 means no firing has been recorded, and a clock set back behind lastDay also
        // gives false.
        if (lastDay != 0 && currentDay > lastDay) {
            // A day is 1000*60*60*24 = 86400000 ms, and integer division truncates: 6.9 days
            // counts as 6, so a 7-day interval waits for a full 7.
            long deltaDays = (currentDay - lastDay) / (1000 * 60 * 60 * 24);
            if (deltaDays >= getIntervalDays()) {
                return true;
            }

        }
        return false;
    }

    public boolean isLaunchThresholdReached() {
        if (isTriggered()) {
            return false;
        }

        int currentAppLaunchNumber = Tools.getPreference(tag, "currentAppLaunchNumber", Integer.class);
        int launchThreshold = getLaunchThreshold();
        // This is an exact match: with a threshold of 10, only a check made while the count is 10
        // passes. Once markTriggered is called, the early return above keeps this false.
        return currentAppLaunchNumber == launchThreshold;
    }

    public boolean isTriggered() {
        return Tools.getPreference(tag, "warningByLaunchesTriggered", Boolean.class);
    }

    public void recordTriggerDay() {
        Calendar calendar = Calendar.getInstance();
        Tools.putPreference(tag, "lastDayWarningTriggered", calendar.getTimeInMillis());
    }

    public void markTriggered() {
        Tools.putPreference(tag, "warningByLaunchesTriggered", Boolean.TRUE);
    }
}
