/*
 * A single shared instance that, on each call, advances two launch-counting triggers and shows the
 * matching warning when one fires. The monthly trigger opens the general WarningDialog and the
 * periodic one opens AppWarningDialog. A trigger first fires when its counted launches reach its
 * threshold and is then marked, which stops the counting. After that it fires again each time its
 * day interval passes since it last fired.
 */
package app.warning;

import android.app.Activity;

import ch.garmevio.common.tools.WarningDialog;

public enum WarningScheduler {
    INSTANCE;
    private WarningTrigger periodicWarning = new PeriodicWarning();
    private WarningTrigger monthlyWarning = new MonthlyWarning();

    public void checkWarnings(Activity activity) {
        // The launch is counted before the threshold test, so this launch can be the one that
        // reaches it.
        if (!monthlyWarning.isTriggered()) {
            monthlyWarning.recordLaunch();
        }
        if (monthlyWarning.isLaunchThresholdReached()) {
            WarningDialog.showWarning(activity);
            monthlyWarning.markTriggered();
            monthlyWarning.recordTriggerDay();
        } else if (monthlyWarning.isIntervalElapsed()) {
            WarningDialog.showWarning(activity);
            monthlyWarning.recordTriggerDay();
        }

        if (!periodicWarning.isTriggered()) {
            periodicWarning.recordLaunch();
        }
        if (periodicWarning.isLaunchThresholdReached()) {
            AppWarningDialog.showWarningIfNeeded(activity);
            periodicWarning.markTriggered();
            periodicWarning.recordTriggerDay();
        } else if (periodicWarning.isIntervalElapsed()) {
            AppWarningDialog.showWarningIfNeeded(activity);
            periodicWarning.recordTriggerDay();
        }
    }
}
