/*
 * Trigger with a launch threshold of 1 and a repeat interval of 30 days.
 */
package app.warning;

public class MonthlyWarning extends WarningTrigger {

    @Override
    protected int getLaunchThreshold() {
        return 1;
    }

    @Override
    protected int getIntervalDays() {
        return 30;
    }
}
