/*
 * PreferenceActivity base: after super.onCreate it runs the shared initialize hook, and each
 * onResume counts as a launch.
 */
package app.base.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class BasePreferenceActivity extends PreferenceActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityHooks.initialize(this, savedInstanceState);
	}

	protected void onResume() {
		super.onResume();

		ActivityHooks.countAppLaunch(this);
	}
}
