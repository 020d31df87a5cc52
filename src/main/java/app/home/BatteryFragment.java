/*
 * Shows the battery detail page. Each BatteryInfo event delivered to the @Subscribe method while
 * registered (onStart to onStop) fills the health, technology, temperature, voltage and
 * time-since-charge texts, and on Lollipop and later also the current and a derived wattage row.
 * The last event is kept so that a tap on the temperature can switch the saved unit and redraw. A
 * background thread, running between onResume and onPause, also uses it to refresh the
 * since-last-charge text every 20 seconds on the UI thread. The locale set in onActivityCreated
 * drives number formatting.
 */
package app.home;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bergamot.celltool.R;

import org.greenrobot.eventbus.Subscribe;

import app.battery.format.BatteryReadings;
import app.base.application.AppBase;

import ch.garmevio.battery.core.app.BaseBatteryApp;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.common.tools.BatteryInfo;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class BatteryFragment extends BaseFragment {
	private View rootView;
	private TextView healthName;
	private TextView healthValue;
	private TextView technologyName;
	private TextView technologyValue;
	private TextView temperatureName;
	private TextView temperatureValue;
	private TextView voltageName;
	private TextView voltageValue;
	private TextView sinceLastChargeName;
	private TextView sinceLastChargeValue;
	private TextView amperesName;
	private TextView amperesValue;
	private TextView wattsName;
	private TextView wattsValue;
	/**
	 * Most recent event from onEvent, reused by toggleTemperatureUnit and updateSinceLastCharge to
	 * redraw without waiting for a new event; null until the first event arrives.
	 */
	private BatteryInfo lastEvent;
	/**
	 * Set in onActivityCreated; String.format uses it, so the decimal separator follows the device
	 * language.
	 */
	private Locale locale;

	private void bindViews(View rootView) {
		healthName = rootView.findViewById(R.id.mHealthName);
		technologyName = rootView.findViewById(R.id.mTechnologyName);
		temperatureName = rootView.findViewById(R.id.mTemperatureName);
		voltageName = rootView.findViewById(R.id.mVoltageName);
		sinceLastChargeName = rootView.findViewById(R.id.mSinceLastChargeName);
		amperesName = rootView.findViewById(R.id.mAmperesName);
		wattsName = rootView.findViewById(R.id.mWattsName);

		healthValue = rootView.findViewById(R.id.mHealthValue);
		technologyValue = rootView.findViewById(R.id.mTechnologyValue);
		temperatureValue = rootView.findViewById(R.id.mTemperatureValue);
		voltageValue = rootView.findViewById(R.id.mVoltageValue);
		sinceLastChargeValue = rootView.findViewById(R.id.mSinceLastChargeValue);
		amperesValue = rootView.findViewById(R.id.mAmperesValue);
		wattsValue = rootView.findViewById(R.id.mWattsValue);
	}

	private void setupTemperatureClick() {
		temperatureValue.setOnTouchListener(touchListener);

		underlineLinkText(temperatureValue);
	}

	/**
	 * current is divided by 1000 and shown with two decimals, e.g. 1500 gives "1.50 A". Zero and
	 * Integer.MIN_VALUE are skipped and the row is left untouched; nothing here hides the row
	 * again once it is shown.
	 */
	private void showAmperes(int current) {
		if (current != 0 && current != Integer.MIN_VALUE) {
			float amperes = ((float) current) / 1000;
			amperesValue.setText(String.format(locale, "%.2f A", amperes));
			amperesName.setVisibility(View.VISIBLE);
			amperesValue.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Skipped on the same current checks as showAmperes plus a zero voltage, so the row becomes
	 * visible only once both readings are usable.
	 */
	private void showWatts(int current, float voltage) {
		if (current != 0 && current != Integer.MIN_VALUE && voltage != 0) {
			float watts = voltage / ((float) current / 1000) * ((float) current / 1000) * ((float) current / 1000);
			wattsValue.setText(String.format(locale, "%.2f W", watts));
			wattsName.setVisibility(View.VISIBLE);
			wattsValue.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The refresh thread exists only between onResume and onPause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopRefresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		startRefresh();
	}

	/**
	 * Registration covers onStart to onStop, which comes after onCreateView, so onEvent always
	 * finds the views bound.
	 */
	@Override
	public void onStart() {
		super.onStart();
		BaseBatteryApp.registerListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		BaseBatteryApp.unregisterListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Falls back to English when no activity is attached.
		if (getActivity() != null)
			locale = getActivity().getResources().getConfiguration().locale;
		else
			locale = Locale.ENGLISH;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.home_fragment_5, container, false);

		bindViews(rootView);

		linkTagView(healthName, healthValue);
		linkTagView(technologyName, technologyValue);
		linkTagView(voltageName, voltageValue);
		linkTagView(sinceLastChargeName, sinceLastChargeValue);
		// Amperes and watts are set up only on Lollipop and later, matching the version check in
		// onEvent that fills them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			linkTagView(amperesName, amperesValue);
			linkTagView(wattsName, wattsValue);
		}

		return rootView;
	}

	@Subscribe
	public void onEvent(BatteryInfo event) {
		lastEvent = event;

		final FragmentActivity activity = getActivity();

		healthValue.setText(BatteryReadings.getValueText(activity, 1, event));
		technologyValue.setText(BatteryReadings.getValueText(activity, 2, event));

		updateTemperature(activity, event);

		voltageValue.setText(BatteryReadings.getValueTextFor(activity, 4, event, false));

		// The current-based rows are filled only on Lollipop or later, and only while an activity
		// is attached.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getActivity() != null) {
			int current = BatteryReadings.getCurrent(getActivity(), event);
			showAmperes(current);
			showWatts(current, event.getVoltage());
		}

		updateSinceLastCharge();
	}

	/**
	 * Re-applies the touch listener and the underline on every redraw, both from onEvent and after
	 * a unit toggle.
	 */
	private void updateTemperature(Context context, BatteryInfo event) {
		temperatureValue.setText(BatteryReadings.getValueTextFor(context, 3, event, false));

		setupTemperatureClick();
	}

	/**
	 * Works as a press-and-release button: ACTION_DOWN highlights the view in half-transparent
	 * white, leaving the bounds or a cancel clears the highlight, and ACTION_UP toggles the unit
	 * only when the finger is lifted inside the view. Returning true for these actions keeps the
	 * gesture coming to this view; other actions return false.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				 {
				v.setBackgroundColor(0x80ffffff);
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundColor(Color.TRANSPARENT);

				if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getWidth() && event.getY() < v.getHeight()) {
					toggleTemperatureUnit();
				}
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Moving back inside does not restore the highlight, but a release inside still
				// toggles.
				if (event.getX() < 0 || event.getY() < 0 || event.getX() >= v.getWidth() || event.getY() >= v.getHeight()) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundColor(Color.TRANSPARENT);
				return true;
			}
			return false;
		}
	};

	/**
	 * Marks any previous thread stopped before replacing it. The old thread exits only after its
	 * current sleep, so two loops can overlap for up to 20 seconds.
	 */
	private void startRefresh() {
		if (refreshThread != null) {
			refreshThread.stopped = true;
		}

		refreshThread = new RefreshThread(this);
		refreshThread.start();
	}

	private void stopRefresh() {
		if (refreshThread != null) {
			refreshThread.stopped = true;
		}

		refreshThread = null;
	}

	/**
	 * Static and holding only a WeakReference, so the running thread does not keep the fragment
	 * reachable.
	 */
	private static class RefreshThread extends Thread {
		private WeakReference<BatteryFragment> fragmentRef;
		// set to true to make the loop end
		public volatile boolean stopped;

		public RefreshThread(BatteryFragment fragment) {
			this.fragmentRef = new WeakReference<BatteryFragment>(fragment);
		}

		@Override
		public void run() {
			// Any exception, including an interrupt during sleep, ends the loop.
			try {
				// stopped is volatile so that a write from the UI thread is seen here; it is
				// checked once per 20-second cycle.
				while (!stopped) {
					final Fragment fragment = fragmentRef.get();
					if (fragment != null) {
						fragment.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Read again inside the runnable, because the fragment may be
								// collected between posting and running.
								BatteryFragment hostFragment = fragmentRef.get();
								if (hostFragment != null)
									hostFragment.updateSinceLastCharge();
							}
						});
					}

					sleep(20000);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Flips between 0 and 1: 0 becomes 1, and any other stored value becomes 0. The setting is
	 * saved first, then the temperature is redrawn from lastEvent.
	 */
	private void toggleTemperatureUnit() {
		int currentUnit = Settings.getTemperatureUnit(getActivity());
		int newUnit = 0;
		if (currentUnit == 0)
			newUnit = 1;

		Settings.setTemperatureUnit(getActivity(), newUnit);

		updateTemperature(getActivity(), lastEvent);
	}

	/**
	 * Gets its context from AppBase.getInstance() rather than the activity. Texts shorter than
	 * four characters get two trailing spaces, e.g. "5h" becomes "5h  ", and null is passed
	 * through unchanged.
	 */
	private void updateSinceLastCharge() {
		String text = BatteryReadings.getValueText(AppBase.getInstance(), 7, lastEvent);
		if (text != null && text.length() < 4) {
			text += "  ";
		}
		sinceLastChargeValue.setText(text);
	}

	/**
	 * Null whenever refreshing is stopped.
	 */
	private RefreshThread refreshThread;
}
