/*
 * Refreshes every managed background service when its broadcast arrives, but at most once per
 * minute within the same process.
 */
package ch.garmevio.battery.core.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class BootCompletedReceiver extends BroadcastReceiver {

    /**
     * Zero means no refresh has run yet; being static, the value is lost when the process dies.
     */
    private static long lastStartTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        // 60000 ms is one minute; e.g. a second broadcast 30 s after the first is ignored.
        if (lastStartTime == 0 || SystemClock.elapsedRealtime() - lastStartTime > 60000) {
		    ServiceManager.refreshAll(context);
            lastStartTime = SystemClock.elapsedRealtime();
        }
    }
}
