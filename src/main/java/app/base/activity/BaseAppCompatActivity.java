/*
 * AppCompat activity base: after super.onCreate it runs the shared initialize hook, and every
 * onResume counts as a launch.
 */
package app.base.activity;

import android.os.Bundle;

public class BaseAppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityHooks.initialize(this, savedInstanceState);
	}

	protected void onResume() {
		super.onResume();

		ActivityHooks.countAppLaunch(this);
	}
}
