/*
 * Runs a battery-calibration test on screen and records its outcome, while subclasses supply the
 * task, title, content view and behaviour flags through the abstract hooks. onCreate binds the
 * views, inserts the subclass content, creates wake locks and starts a PollTask. Every 250 ms that
 * task evaluates the test on the UI thread, refreshes the display, aborts on unstable charging,
 * completion or stall, and switches to full screen after inactivity. The stage reported by
 * getTest() decides which button shows, whether Back needs confirmation, and what onPause and
 * onResume do. abortTest ends a run, and when the task reports finished it saves a TestRecord and
 * closes the activity with RESULT_OK.
 */
package ch.garmevio.battery.core.calibrate_activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.activity.BaseActivity;
import app.dialog.AlertDialog2;
import app.storage.AndroidIdHelper;
import app.storage.TestRecord;
import app.storage.TestStore;
import app.lib.battery.core.ui.BatteryUtils;

import calibration.CalibrationEvaluator;
import calibration.CalibrationEvaluator.CalibrationResult;
import calibration.CalibrationEvaluator.CalibrationResult.Accuracy;
import calibration.CalibrationTask;

import ch.garmevio.battery.core.app.BaseBatteryApp;
import ch.garmevio.common.tools.BatteryInfo;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;

public abstract class BaseCalibrateActivity extends BaseActivity {

	/**
	 * Time without touches after which checkIdleTimeout moves the content into the full-screen
	 * container.
	 */
	private static final long INACTIVITY_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);

	private TextView titleView;
	private TextView batteryUsedView;

	private LinearLayout normalWindowView;
	private LinearLayout fullScreenView;

	private LinearLayout forCalibrateView;
	private LinearLayout forCalibrateFullScreenView;

	private Button startButton;
	private Button stopButton;

	private PollTask pollTask;

	private TextView timeLeftThisLabel;
	private TextView timeLeftThisValue;
	private TextView timeLeftAllLabel;
	private TextView timeLeftAllValue;
	private WakeLock stayAwakeLock;
	private WakeLock wakeUpLock;
	/**
	 * Epoch milliseconds of the last touch, set in onCreate and on every touch while auto
	 * switching is enabled.
	 */
	private long lastTouchTime;
	// 1: normal window, 2: full screen window
	private int displayMode = 1;
	/**
	 * True between onResume and onPause; PollTask refreshes the display only while this is set.
	 */
	private boolean resumed;
	private boolean extremeMode;

	private void bindViews() {
		normalWindowView = (LinearLayout) findViewById(R.id.mNormalWindowView);
		titleView = (TextView) findViewById(R.id.mTitle);
		batteryUsedView = (TextView) findViewById(R.id.mBatteryUsed);
		forCalibrateView = (LinearLayout) findViewById(R.id.mForCalibrateView);

		timeLeftThisLabel = (TextView) findViewById(R.id.mTimeLeftThisText);
		timeLeftThisValue = (TextView) findViewById(R.id.mTimeLeftThisValue);
		timeLeftAllLabel = (TextView) findViewById(R.id.mTimeLeftAllText);
		timeLeftAllValue = (TextView) findViewById(R.id.mTimeLeftAllValue);

		startButton = (Button) findViewById(R.id.mStartTest);
		stopButton = (Button) findViewById(R.id.mStopTest);

		fullScreenView = (LinearLayout) findViewById(R.id.mFullScreenWindowView);
		forCalibrateFullScreenView = (LinearLayout) findViewById(R.id.mForCalibrateView_FullScreen);
	}

	/**
	 * EXACT gives h:m:s, or m:s under an hour. LOW gives hours rounded to the nearest half from
	 * one hour up, otherwise minutes. Any other precision gives an empty string. Example:
	 * 5,400,000 ms is 1.5 h, so halves = round(3.0) = 3, which is odd and yields "1.5" plus the
	 * hours word. 7,200,000 ms gives halves 4 and "2".
	 */
	private String formatTime(long milliseconds, Accuracy precision) {
		boolean moreThanOneHour = milliseconds >= TimeUnit.HOURS.toMillis(1);
		int halves = Math.round(milliseconds / (float) TimeUnit.HOURS.toMillis(1) * 2);

		String hours = halves % 2 == 0 ? "" + halves / 2 : "" + halves / 2f;
		switch (precision) {
		case EXACT:
			return moreThanOneHour ? Tools.formatHms(milliseconds) : Tools
					.formatMinutesSeconds(milliseconds);
		case LOW:
			return moreThanOneHour ? Tools.concatBidi(hours, " ", getString(R.string.hours)) : Tools
					.formatMinutes(milliseconds);
		default:
			return "";
		}
	}

	/**
	 * Neither lock is reference counted, so a single release frees it however often startTest or
	 * handleInterruption acquired it.
	 */
	private void createWakeLocks() {
		PowerManager pm = (PowerManager) getSystemService(Activity.POWER_SERVICE);
		if (pm != null) {
			stayAwakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BaseCalibrateActivity.mLockStayAwake");
			stayAwakeLock.setReferenceCounted(false);
			wakeUpLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "BaseCalibrateActivity.mLockWakeUp");
			wakeUpLock.setReferenceCounted(false);
		}
	}

	/**
	 * The partial lock keeps the CPU running; the window flag also keeps the display on while this
	 * activity is shown.
	 */
	private void acquireWakeLock(boolean keepScreenOn) {
		if (stayAwakeLock != null) {
			stayAwakeLock.acquire();
		}
		if (keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Pauses the task, refreshes the buttons and drops the locks and the keep-screen-on flag;
	 * onResume later resumes or aborts when the task reports stage 2.
	 */
	private void pauseCalibration() {
		getTest().pause();
		updateButtons();
		releaseLocks();
	}

	private void releaseStayAwakeLock() {
		if (stayAwakeLock != null) {
			stayAwakeLock.release();
		}
		// The flag is cleared even when no lock could be created.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void releaseWakeUpLock() {
		if (wakeUpLock != null) {
			wakeUpLock.release();
		}
	}

	/**
	 * The record holds the task's type, duration and percent drop, the current time, and 1 or 0
	 * for whether power is plugged in. Finishing here means an abort that saves also closes the
	 * activity.
	 */
	private void saveTestResult() {
		TestStore store = TestStore.getInstance(this);

		CalibrationTask test = getTest();
		TestRecord record = new TestRecord(test.getRecordType(), test.getDuration(),
				test.getPercentDrop(), System.currentTimeMillis(), false,
				BatteryUtils.isPluggedIn() ? 1 : 0, AndroidIdHelper.getAndroidId());
		store.insert(record);

		setResult(RESULT_OK);
		finish();
	}

	private void releaseLocks() {
		releaseStayAwakeLock();
		releaseWakeUpLock();
	}

	private void updateWakeLock() {
		// The screen is forced on exactly when the subclass forbids dimming.
		acquireWakeLock(!isDimmingAllowed());
	}

	protected int getDisplayMode() {
		return displayMode;
	}

	/**
	 * Window brightness as a fraction from 0 to 1; onCreate sets 0.65.
	 */
	private void setScreenBrightness(double percentBrightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = (float) percentBrightness;
		getWindow().setAttributes(lp);
	}

	/**
	 * Used by the Stop button: aborts but keeps the activity open.
	 */
	private OnClickListener abortListener = new OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			abortTest();
		}
	};

	/**
	 * Used by Back: aborts and then closes the activity.
	 */
	private OnClickListener abortAndFinishListener = new OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			abortTest();
			finish();
		}
	};

	/**
	 * The resume button has no listener, so it only dismisses the dialog and the run continues.
	 */
	private void showAbortDialog(final boolean finishAfterConfirmation) {

		new AlertDialog2.Builder(BaseCalibrateActivity.this)
				.setMessageResource(R.string.abort_test_warning_text, false)
				.setButtonResource(R.string.abort_test,
						finishAfterConfirmation ? abortAndFinishListener : abortListener)
				.setButtonResource(R.string.resume_test, null).create().show();
	}

	private void updateButtons() {
		// Stage 3 shows only Start, stage 1 shows only Stop, and any other stage shows neither.
		switch (getTest().getStage()) {
		case 3:
			startButton.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.GONE);
			break;
		case 1:
			startButton.setVisibility(View.GONE);
			stopButton.setVisibility(View.VISIBLE);
			break;
		default:
			startButton.setVisibility(View.GONE);
			stopButton.setVisibility(View.GONE);
		}
	}

	private void startPolling() {
		// Cancelling the previous task first keeps at most one PollTask running per activity.
		stopPolling();
		pollTask = new PollTask();
		pollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void stopPolling() {
		if (pollTask != null) {
			pollTask.cancel();
			pollTask = null;
		}
	}

	private void startTest() {
		// Reset comes before start so every run begins from a fresh task state, and then the
		// device is kept awake.
		getTest().reset();
		getTest().start();
		updateButtons();
		updateWakeLock();
	}

	protected abstract String getTitleText();

	protected abstract View createContentView();

	protected abstract CalibrationTask getTest();

	protected abstract boolean isDimmingAllowed();

	protected abstract boolean isAutoSwitchEnabled();

	protected abstract void onTick();

	protected void abortTest() {
		// markFinished runs first so isFinished decides whether the run is saved. Saving also
		// finishes the activity, while the reset, button update and lock release run in either
		// case.
		getTest().markFinished();
		if (getTest().isFinished()) {
			saveTestResult();
		}
		getTest().reset();
		updateButtons();
		releaseLocks();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch restarts the idle timer, but only a finger lift switches mode. In mode 1, a
		// lift inside the content container's bounds, in window coordinates, enlarges it; in mode
		// 2, any lift returns to mode 1. The event always reaches super, so normal clicks still
		// work.
		if (isAutoSwitchEnabled()) {
			lastTouchTime = System.currentTimeMillis();
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				switch (getDisplayMode()) {
				case 1:
					int[] location = new int[2];
					forCalibrateView.getLocationInWindow(location);
					if ((ev.getX() >= location[0]) && (ev.getY() >= location[1])
							&& (ev.getX() < location[0] + forCalibrateView.getWidth())
							&& (ev.getY() < location[1] + forCalibrateView.getHeight())) {
						switchWindow(2);
					}
					break;
				case 2:
					switchWindow(1);
					break;
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Moves the single subclass content view into the container for the chosen mode. Whichever
	 * container holds it is emptied first, because a view can have only one parent; if neither
	 * holds a child, nothing is added.
	 */
	protected void switchWindow(int windowID) {
		displayMode = windowID;

		normalWindowView.setVisibility(displayMode == 1 ? View.VISIBLE : View.GONE);
		fullScreenView.setVisibility(displayMode == 2 ? View.VISIBLE : View.GONE);

		View content = null;
		if (forCalibrateView.getChildCount() > 0) {
			content = forCalibrateView.getChildAt(0);
			forCalibrateView.removeView(content);
		}
		if (forCalibrateFullScreenView.getChildCount() > 0) {
			content = forCalibrateFullScreenView.getChildAt(0);
			forCalibrateFullScreenView.removeView(content);
		}
		if (content != null) {
			if (displayMode == 1)
				forCalibrateView.addView(content);
			if (displayMode == 2)
				forCalibrateFullScreenView.addView(content);
		}
	}

	/**
	 * Called only from PollTask in stage 1. Example: with the last touch at t, a poll at t +
	 * 30,250 ms exceeds 30,000, so the content switches to mode 2 once; after that the mode check
	 * skips it.
	 */
	private void checkIdleTimeout() {
		if (isAutoSwitchEnabled()) {
			if (System.currentTimeMillis() - lastTouchTime > INACTIVITY_TIMEOUT_MS
					&& getDisplayMode() != 2) {
				switchWindow(2);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Only stage 3 leaves directly; otherwise the user must confirm the abort, which then
		// finishes the activity.
		if (getTest().getStage() == 3) {
			super.onBackPressed();
		} else {
			showAbortDialog(true);
		}
	}

	public void onClickStart(View view) {
		startTest();
	}

	public void onClickStop(View view) {
		showAbortDialog(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.base_calibrate_activity);

		bindViews();

		String baseTitle = getTitleText();
		int stepNumber = getIntent().getIntExtra("INTENT_INT_STEP_NUMBER", 0);
		int stepsCount = getIntent().getIntExtra("INTENT_INT_STEP_COUNT", 0);
		// A prefix appears only when both extras are nonzero; step 2 of 5 gives "2/5 - " before
		// the base title.
		String title = stepNumber == 0 || stepsCount == 0 ? baseTitle : stepNumber + "/" + stepsCount + " - " + baseTitle;

		titleView.setText(title);

		// The content starts in the normal-mode container, matching displayMode 1.
		forCalibrateView.addView(createContentView());
		createWakeLocks();

		// These flags let the activity appear over the lock screen and turn the display on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setScreenBrightness(0.65d);


		// Autostart happens only from stage 3, and the extra is cleared so later reads of this
		// intent see false.
		if (getIntent().getBooleanExtra("INTENT_BOOLEAN_AUTOSTART", false)) {
			if (getTest().getStage() == 3) {
				startTest();
				getIntent().putExtra("INTENT_BOOLEAN_AUTOSTART", false);
			}
		}

		extremeMode = getIntent().getBooleanExtra("INTENT_BOOLEAN_EXTREME", false);
		getTest().setExtreme(extremeMode);
		if (extremeMode)
			Tools.showShortToast("Test was started in EXTREME mode. It requires 50% battery consumption.");

		// The idle timer starts at creation, so full screen comes no earlier than 30 s after the
		// activity opens.
		lastTouchTime = System.currentTimeMillis();
		startPolling();
		// Registration lets onEvent receive BatteryInfo; onDestroy undoes it after polling stops
		// and the locks are released.
		BaseBatteryApp.registerListener(this);
	}

	@Override
	public void onDestroy() {
		stopPolling();
		releaseLocks();
		BaseBatteryApp.unregisterListener(this);
		super.onDestroy();
	}

	@Subscribe
	public void onEvent(BatteryInfo info) {
		// Each BatteryInfo event is passed to the task, which takes its battery readings from it.
		getTest().initFromBattery(info);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only subclasses that forbid dimming pause here; others keep running under the partial
		// wake lock.
		if (!isDimmingAllowed() && getTest().getStage() == 1) {
			pauseCalibration();
		}
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On return in stage 2, a long pause aborts with an error message and a short one resumes
		// the run.
		if (getTest().getStage() == 2) {
			if (getTest().isPauseLong()) {
				abortTest();
				Tools.showMessageBox(this, getString(R.string.error_abort_long_pause));
			} else {
				handleInterruption();
			}
		}
		updateButtons();
		resumed = true;
	}

	/**
	 * Loops on the thread pool, publishing progress every 250 ms until cancel sets stopRequested;
	 * all real work happens in onProgressUpdate on the UI thread.
	 */
	private class PollTask extends AsyncTask<Void, Void, Void> {

		private boolean stopRequested;

		@Override
		protected Void doInBackground(Void... params) {
			while (!stopRequested) {
				publishProgress();
				try {
					Thread.sleep(250);
				} catch (Exception ex) {
				}
			}
			return null;
		}

		public void cancel() {
			stopRequested = true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Evaluation and adjustVolume run on every tick, but the display updates only while
			// resumed.
			CalibrationResult result = CalibrationEvaluator.evaluate(BaseCalibrateActivity.this,
					getTest());

			getTest().adjustVolume();
			if (resumed)
				updateDisplay(result);
			if (getTest().getStage() == 1) {
				// A run started on power aborts once charging is no longer stable; failures while
				// showing the message are ignored.
				if (getTest().getStartPluggedType() != 0) {
					if (!BatteryUtils.isChargingStable()) {
						abortTest();
						try {
							Tools.showMessageBox(BaseCalibrateActivity.this, BaseCalibrateActivity.this.getString(R.string.error_abort_plugged));
						} catch (Throwable t) {
						}
					}
				}
				// Completion aborts, which saves and closes the activity; a stall aborts with a
				// message instead.
				if (getTest().isFinished()) {
					abortTest();
				} else if (getTest().isStalled()) {
					abortTest();
					Tools.showMessageBox(BaseCalibrateActivity.this, getString(R.string.error_abort_no_consumption));
				}
				checkIdleTimeout();
			}
		}
	}

	private void updateTimeLeft(CalibrationResult result) {

		// With no step count, only the current-test row is shown.
		int stepsTotal = getIntent().getIntExtra("INTENT_INT_STEP_COUNT", 0);
		int stepNumber = getIntent().getIntExtra("INTENT_INT_STEP_NUMBER", 0);

		boolean singleTest = stepsTotal == 0;
		boolean waitingForConfirmation = getTest().getStage() == 3;

		timeLeftAllLabel.setVisibility(singleTest ? View.GONE : View.VISIBLE);
		timeLeftAllValue.setVisibility(singleTest ? View.GONE : View.VISIBLE);

		// Stage 3, or no result, shows "---" in both rows.
		if (!waitingForConfirmation && result != null) {
			String timeThis;
			long remaining = 0;

			// A negative remaining time shows "< 1" minutes when EXACT, otherwise "...", and
			// counts as 0 in the total.
			if (result.remaining >= 0) {
				timeThis = formatTime(result.remaining, result.precision);
				remaining = result.remaining;
			} else {
				timeThis = result.precision == Accuracy.EXACT ? "< 1 "
						+ getString(R.string.minutes_short) : "...";
			}
			timeLeftThisValue.setText(timeThis);

			if (singleTest == false) {
				// Each later step is assumed to take as long as this one in total. Example: step 1
				// of 3 with 10 min elapsed and 20 min left gives 20 + 30 × 2 = 80 min, shown at
				// LOW precision as "1.5" hours.
				long subsequentTestTime = result.elapsed + remaining;
				int stepsLeft = stepsTotal - stepNumber;

				if (stepsLeft == 0) {
					timeLeftAllValue.setText(timeLeftThisValue.getText());
				} else {
					long timeAll = remaining + subsequentTestTime * stepsLeft;
					timeLeftAllValue.setText(formatTime(timeAll, Accuracy.LOW));
				}
			}

		} else {
			timeLeftThisValue.setText("---");
			timeLeftAllValue.setText("---");
		}
	}

	private void updateBatteryUsed(float percentDrop) {
		if (percentDrop >= 0) {
			// percentDrop is a fraction: 0.237 becomes 24, which replaces "#1" in the string. A
			// negative value blanks the label.
			int percent = Math.round(percentDrop * 100);
			String text = getString(R.string.battery_used).replace("#1", percent + "");
			if (extremeMode)
				text += " (extreme.: req. 50%)";
			batteryUsedView.setText(text);
		} else {
			batteryUsedView.setText(" ");
		}
	}

	private void updateDisplay(CalibrationResult result) {
		// The order is battery label, then the subclass tick, then the time rows.
		updateBatteryUsed(getTest().getLevelDrop());
		onTick();
		updateTimeLeft(result);
	}

	/**
	 * Resumes after a short interruption by marking the task running and restoring the buttons and
	 * wake lock.
	 */
	protected void handleInterruption() {
		getTest().markRunning();
		updateButtons();
		updateWakeLock();
	}
}
