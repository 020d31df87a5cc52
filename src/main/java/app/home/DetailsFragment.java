/*
 * Shows estimated run times for a fixed set of usage activities and offers a link that opens a
 * flashlight app. onCreateView inflates the layout, binds the name and time views in pairs and
 * sets up the link. Between onStart and onStop the fragment is registered with BaseBatteryApp, and
 * each BatteryInfo event it receives rewrites every time view from EstimateCalculator. Android
 * calls onCreateView before onStart, so the views are bound before the first event arrives.
 */
package app.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.application.AppBase;
import app.chart.estimate.EstimateCalculator;
import app.battery.items.BatteryUnitItem;
import app.store.StoreLauncher;

import ch.garmevio.battery.core.app.BaseBatteryApp;
import ch.garmevio.common.tools.BatteryInfo;

import com.bergamot.celltool.R;

import org.greenrobot.eventbus.Subscribe;

public class DetailsFragment extends BaseFragment {
	private View rootView;
	private TextView wifiName;
	private TextView mobileName;
	private TextView readingName;
	private TextView gpsName;
	private TextView games2DName;
	private TextView games3DName;
	private TextView flashLightLink;
	private TextView wifiTime;
	private TextView mobileTime;
	private TextView readingTime;
	private TextView gpsTime;
	private TextView games2DTime;
	private TextView games3DTime;
	private TextView ledFlashLightTime;

	/**
	 * Looks up every name and time view once and keeps them in fields. onEvent,
	 * setupFlashLightLink and the linkTagView calls all use these fields, so this must run before
	 * any of them.
	 */
	private void bindViews(View container) {
		wifiName = (TextView) container.findViewById(R.id.mInternetWifiName);
		mobileName = (TextView) container.findViewById(R.id.mInternetMobileName);
		readingName = (TextView) container.findViewById(R.id.mReadingName);
		gpsName = (TextView) container.findViewById(R.id.mGpsName);
		games2DName = (TextView) container.findViewById(R.id.mGames2DName);
		games3DName = (TextView) container.findViewById(R.id.mGames3DName);
		flashLightLink = (TextView) container.findViewById(R.id.mFlashLightLink);

		wifiTime = (TextView) container.findViewById(R.id.mInternetWifiTime);
		mobileTime = (TextView) container.findViewById(R.id.mInternetMobileTime);
		readingTime = (TextView) container.findViewById(R.id.mReadingTime);
		gpsTime = (TextView) container.findViewById(R.id.mGpsTime);
		games2DTime = (TextView) container.findViewById(R.id.mGames2DTime);
		games3DTime = (TextView) container.findViewById(R.id.mGames3DTime);
		ledFlashLightTime = (TextView) container.findViewById(R.id.mLedFlashLightTime);

	}

	/**
	 * Tries two launch intents in a fixed order and starts the first one that resolves, returning
	 * at once. If neither resolves, it opens a store link built by StoreLauncher instead, so every
	 * call ends in exactly one launch attempt.
	 */
	private void openFlashLightApp(final Context ctx) {
		// try Pro
		Intent i = ctx.getPackageManager().getLaunchIntentForPackage("ch.garmevio.ledflashlight.pro");
		// getLaunchIntentForPackage returns null when the package is not installed. The
		// resolveActivity check also skips an intent that no activity can handle.
		if (i != null && i.resolveActivity(ctx.getPackageManager()) != null) {
			ctx.startActivity(i);
			return;
		}

		// try Free
		i = ctx.getPackageManager().getLaunchIntentForPackage("ch.garmevio.ledflashlight.free");
		if (i != null && i.resolveActivity(ctx.getPackageManager()) != null) {
			ctx.startActivity(i);
			return;
		}

		// otherwise open the store link
		StoreLauncher.openLink(ctx, StoreLauncher.buildStoreUrl(2, 1));
	}
	
	/**
	 * Handles touches by hand instead of with a click listener, so the link shows a pressed
	 * highlight and opens the app only when the finger is lifted inside the view.
	 */
	private OnTouchListener flashLightTouchListener = new OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// Returning true on the down event is required to keep getting the move, up and cancel
			// events of the same gesture.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundColor(0x80FFFFFF);
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Clears the highlight before the bounds test. Touch coordinates are relative to
				// the view, so on a 200x50 view a release at (210, 20) fails x < 200 and opens
				// nothing.
				v.setBackgroundColor(Color.TRANSPARENT);
				// perform click if up event inside view
				if (event.getX() >= 0 && event.getY() >= 0 && event.getX() < v.getWidth() && event.getY() < v.getHeight())
					openFlashLightApp(getActivity());
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Leaving the bounds removes the highlight, and coming back does not restore it.
				// Whether the app opens depends only on where the up event lands.
				if (event.getX() < 0 || event.getY() < 0 || event.getX() >= v.getWidth() || event.getY() >= v.getHeight()) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundColor(Color.TRANSPARENT);
				return true;
			} else {
				// Other actions are not consumed, so the view's default handling still applies to
				// them.
				return false;
			}
		}
	};

	/**
	 * When visible is false the link gets neither the touch handler nor the underline. The view
	 * itself is not hidden here.
	 */
	private void setupFlashLightLink(boolean visible) {
		if (visible) {
			flashLightLink.setOnTouchListener(flashLightTouchListener);
			this.underlineLinkText(flashLightLink);
		}
	}

	public DetailsFragment() {
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration is paired with onStop, so events reach this fragment only while it is
		// started.
		BaseBatteryApp.registerListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		BaseBatteryApp.unregisterListener(this);
	}

	/**
	 * Recomputes seven estimates on every battery update. The mobile row's visibility is checked
	 * again each time, so it follows network availability changes without needing a new view.
	 */
	@Subscribe public void onEvent(BatteryInfo batteryInfo) {
		Context ctx = getActivity();

		wifiTime.setText(formatDuration(EstimateCalculator.estimate(ctx, 4, batteryInfo)));
		mobileTime.setText(formatDuration(EstimateCalculator.estimate(ctx, 5, batteryInfo)));
		readingTime.setText(formatDuration(EstimateCalculator.estimate(ctx, 12, batteryInfo)));
		gpsTime.setText(formatDuration(EstimateCalculator.estimate(ctx, 13, batteryInfo)));
		games2DTime.setText(formatDuration(EstimateCalculator.estimate(ctx, 10, batteryInfo)));
		games3DTime.setText(formatDuration(EstimateCalculator.estimate(ctx, 11, batteryInfo)));

		ledFlashLightTime.setText(formatDuration(EstimateCalculator.estimate(ctx, 17, batteryInfo)));

		setViewsVisible(isNetworkAvailable(), mobileName, mobileTime);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.home_fragment_2, container, false);

		bindViews(rootView);

		// Only these two rows get titles from BatteryUnitItem, passed null battery info. The other
		// row names come from the layout as inflated.
		wifiName.setText(BatteryUnitItem.getUnitTitle(4, getActivity(), null));
		mobileName.setText(BatteryUnitItem.getUnitTitle(5, getActivity(), null));
		// The link turns interactive only when the store's linking is not disabled.
		setupFlashLightLink(!AppBase.getInstance().getStore().isLinkingDisabled());

		linkTagView(wifiName, wifiTime);
		linkTagView(mobileName, mobileTime);
		linkTagView(readingName, readingTime);
		linkTagView(gpsName, gpsTime);
		linkTagView(games2DName, games2DTime);
		linkTagView(games3DName, games3DTime);
		linkTagView(flashLightLink, ledFlashLightTime);

		return rootView;
	}
}
