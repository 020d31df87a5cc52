/*
 * Static hooks shared by the base activities. initialize runs from onCreate and forces the
 * AsyncTask class to load. countAppLaunch runs from onResume and reports each resume to the review
 * popup manager.
 */
package app.base.activity;

import android.app.Activity;
import android.os.Bundle;

import ch.garmevio.common.reviewpopup.ReviewPopupManager;

public class ActivityHooks {
	protected static void initialize(Activity activity, Bundle savedInstanceState) {
		// preload the AsyncTask class, failures are ignored
		try {
			Class.forName("android.os.AsyncTask");
		} catch(Throwable e) {
		}
	}

	protected static void countAppLaunch(final Activity activity) {
		ReviewPopupManager.INSTANCE.onAppLaunch();
	}
}
