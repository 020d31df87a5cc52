package ch.garmevio.common.reviewpopup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;

import app.store.StoreLauncher;

import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The app's own "rate this app" popup. It counts app launches (resumes more than 5 minutes apart); after enough of
 * them the countdown is completed and the home screen launches the popup. Rating or declining ends it for good,
 * "Later" starts the countdown again. Until it has ended, the review button stands in for the plus button.
 */
public enum ReviewPopupManager {
    INSTANCE;

    public interface StateListener {
        void onStateChanged();
    }

    private static final String PREFS = "ReviewPopupManager";
    private static final int LAUNCHES_BEFORE_POPUP = 10;

    /**
     * A LinkedHashSet keeps notification order and ignores duplicate adds. A listener must not add
     * or remove listeners from inside onStateChanged while finish() iterates.
     */
    private final Set<StateListener> listeners = new LinkedHashSet<StateListener>();

    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    public void onAppLaunch() {
        // Once the popup has ended, launches are no longer counted.
        if (isDone()) {
            return;
        }
        long now = System.currentTimeMillis();
        // 300000 ms is 5 minutes. A missing lastLaunchTime reads 0, so the first launch always
        // counts. A missing launchCount reads 0 too.
        if (now - Tools.getPreference(PREFS, "lastLaunchTime", Long.class) > 300000L) {
            Tools.putPreference(PREFS, "launchCount", Tools.getPreference(PREFS, "launchCount", Integer.class) + 1);
        }
        // Written on every call, counted or not. Resumes that keep coming under 5 minutes apart
        // count as one launch.
        Tools.putPreference(PREFS, "lastLaunchTime", now);
    }

    /** True when enough launches were counted to show the popup. */
    public boolean isCompleted() {
        // The 10th counted launch completes the countdown. It stays complete until the popup ends
        // or is put off.
        return !isDone() && Tools.getPreference(PREFS, "launchCount", Integer.class) >= LAUNCHES_BEFORE_POPUP;
    }

    private boolean isDone() {
        // A missing flag reads false, so the popup stays pending on a fresh install.
        return Tools.getPreference(PREFS, "done", Boolean.class);
    }

    /** Shows the review button (which launches the popup) instead of the plus button until the popup has ended. */
    public void toggleViews(ImageButton plusButton, ImageButton reviewButton) {
        boolean done = isDone();
        // Exactly one of the two buttons is visible: the plus button only after the popup has
        // ended for good.
        plusButton.setVisibility(done ? View.VISIBLE : View.GONE);
        reviewButton.setVisibility(done ? View.GONE : View.VISIBLE);
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button must sit in an Activity's context, or this cast throws.
                launchPopup((Activity) v.getContext());
            }
        });
    }

    public void launchPopup(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tools_review_title)
                .setMessage(R.string.tools_review_message)
                .setPositiveButton(R.string.tools_review_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StoreLauncher.openLink(activity, StoreLauncher.getCurrentStoreUrl());
                        // Ends the popup for good, whether or not the store could be opened.
                        finish(true);
                    }
                })
                .setNeutralButton(R.string.tools_review_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Later" resets the count, so another 10 counted launches are needed.
                        finish(false);
                    }
                })
                .setNegativeButton(R.string.tools_review_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish(true);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a tap outside counts as "Later".
                        finish(false);
                    }
                })
                .show();
    }

    /** Ends the popup for good, or restarts the countdown. */
    private void finish(boolean done) {
        // done sets the flag for good. Otherwise only the count goes back to 0, and the flag stays
        // false.
        if (done) {
            Tools.putPreference(PREFS, "done", true);
        } else {
            Tools.putPreference(PREFS, "launchCount", 0);
        }
        // Listeners run after the write. apply() has already updated the in-memory preferences, so
        // isDone() and isCompleted() show the new state.
        for (StateListener listener : listeners) {
            listener.onStateChanged();
        }
    }
}
