/*
 * FragmentActivity base: after super.onCreate it runs the shared initialize hook, and every
 * onResume counts as a launch.
 */
package app.base.activity;

import android.os.Bundle;

public class BaseFragmentActivity extends androidx.fragment.app.FragmentActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityHooks.initialize(this, savedInstanceState);
	}

	protected void onResume() {
		super.onResume();

		ActivityHooks.countAppLaunch(this);
	}
}
