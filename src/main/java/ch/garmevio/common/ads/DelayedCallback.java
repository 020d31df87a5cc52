/*
 * Calls a listener once after a fixed delay, each time on a new Timer thread; restart cancels the
 * pending call and schedules a fresh one.
 */
package ch.garmevio.common.ads;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedCallback {
    private Timer timer;
    private int delayMillis;
    private boolean scheduled;
    private TimeoutListener listener;


    public DelayedCallback(int delayMillis, TimeoutListener listener) {
        super();
        this.delayMillis = delayMillis;
        this.listener = listener;
    }


    public void restart() {
        // Cancelling first drops the pending timer, so only the latest schedule fires.
        cancel();
        schedule();
    }


    public void schedule() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // onTimeout runs on the Timer's thread, not on the UI thread.
                listener.onTimeout();
            }
        }, delayMillis);
        scheduled = true;
    }


    public void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            scheduled = false;
        }
    }


    public interface TimeoutListener {
        void onTimeout();
    }
}
