/*
 * Plain Activity base: after super.onCreate it runs the shared initialize hook, and every onResume
 * counts as a launch.
 */
package app.base.activity;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityHooks.initialize(this, savedInstanceState);
	}

	protected void onResume() {
		super.onResume();

		ActivityHooks.countAppLaunch(this);
	}
}
