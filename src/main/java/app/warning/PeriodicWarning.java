/*
 * Trigger with a threshold of 10 counted launches and a repeat interval of 7 days.
 */
package app.warning;

public class PeriodicWarning extends WarningTrigger {

    @Override
    protected int getLaunchThreshold() {
        return 10;
    }

    @Override
    protected int getIntervalDays() {
        return 7;
    }
}
