/*
 * Shows estimated charge times and remaining times for calls, VoIP, video chat, standby and
 * current usage. Most titles are set once in onCreateView. Each BatteryInfo event delivered
 * between onStart and onStop recomputes every estimate through EstimateCalculator and rebuilds the
 * current-usage title from a fresh BatteryUnitItem. It also shows or hides the talk and mobile
 * VoIP rows according to telephony and network availability.
 */
package app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bergamot.celltool.R;

import org.greenrobot.eventbus.Subscribe;

import ch.garmevio.battery.core.app.BaseBatteryApp;
import ch.garmevio.common.tools.BatteryInfo;
import app.chart.estimate.EstimateCalculator;
import app.battery.items.BatteryUnitItem;
import app.battery.items.ListItem;
import app.ui.NetworkGeneration;

public class PowerUsageFragment extends BaseFragment {
	private View rootView;
	private TextView chargeACName;
	private TextView chargeUSBName;
	private TextView currentUsageName;
	private TextView talkName;
	private TextView talkVoipWifiName;
	private TextView talkVoipMobileName;
	private TextView videoChatName;
	private TextView standbyName;
	private TextView chargeACTime;
	private TextView chargeUSBTime;
	private TextView currentUsageTime;
	private TextView talkTime;
	private TextView talkVoipWifiTime;
	private TextView talkVoipMobileTime;
	private TextView videoChatTime;
	private TextView standbyTime;

	/**
	 * Must run before any setText or linkTagView call, since every view field starts as null.
	 */
	private void bindViews(View rootView) {
		chargeACName = rootView.findViewById(R.id.mChargeACName);
		chargeUSBName = rootView.findViewById(R.id.mChargeUSBName);
		currentUsageName = rootView.findViewById(R.id.mCurrentUsageName);
		talkName = rootView.findViewById(R.id.mTalkName);
		talkVoipWifiName = rootView.findViewById(R.id.mTalkVoipWifiName);
		talkVoipMobileName = rootView.findViewById(R.id.mTalkVoipMobileName);
		videoChatName = rootView.findViewById(R.id.mVideoChatName);
		standbyName = rootView.findViewById(R.id.mStandbyName);

		chargeACTime = rootView.findViewById(R.id.mChargeACTime);
		chargeUSBTime = rootView.findViewById(R.id.mChargeUSBTime);
		currentUsageTime = rootView.findViewById(R.id.mCurrentUsageTime);
		talkTime = rootView.findViewById(R.id.mTalkTime);
		talkVoipWifiTime = rootView.findViewById(R.id.mTalkVoipWifiTime);
		talkVoipMobileTime = rootView.findViewById(R.id.mTalkVoipMobileTime);
		videoChatTime = rootView.findViewById(R.id.mVideoChatTime);
		standbyTime = rootView.findViewById(R.id.mStandbyTime);
	}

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.home_fragment_3, container, false);

		bindViews(rootView);

		// The currentUsage, videoChat and standby names are not set here; currentUsage is renamed
		// on every event, and the other two keep their layout text.
		chargeACName.setText(BatteryUnitItem.getUnitTitle(9, getActivity(), null));
		chargeUSBName.setText(BatteryUnitItem.getUnitTitle(20, getActivity(), null));
		// The talk title's unit code is chosen at run time by NetworkGeneration, and its value in
		// onEvent comes from getNetworkEstimate rather than estimate with a fixed code.
		talkName.setText(BatteryUnitItem.getUnitTitle(NetworkGeneration.getTalkTimeUnitCode(), getActivity(), null));
		talkVoipWifiName.setText(BatteryUnitItem.getUnitTitle(18, getActivity(), null));
		talkVoipMobileName.setText(BatteryUnitItem.getUnitTitle(19, getActivity(), null));

		linkTagView(chargeACName, chargeACTime);
		linkTagView(chargeUSBName, chargeUSBTime);
		linkTagView(currentUsageName, currentUsageTime);
		linkTagView(talkName, talkTime);
		linkTagView(talkVoipWifiName, talkVoipWifiTime);
		linkTagView(talkVoipMobileName, talkVoipMobileTime);
		linkTagView(videoChatName, videoChatTime);
		linkTagView(standbyName, standbyTime);

		return rootView;
	}

	@Subscribe
	public void onEvent(BatteryInfo event) {
		final FragmentActivity activity = getActivity();

		// Codes 9 and 20 match the titles set for the AC and USB charge rows in onCreateView.
		chargeACTime.setText(formatDuration(EstimateCalculator.estimate(activity, 9, event)));
		chargeUSBTime.setText(formatDuration(EstimateCalculator.estimate(activity, 20, event)));

		// The current-usage title is built from the event, so it is rebuilt on each event; code 24
		// is used for both the title and the estimate.
		ListItem item = new BatteryUnitItem(24, activity, event);
		currentUsageName.setText(item.getTitle());
		currentUsageTime.setText(formatDuration(EstimateCalculator.estimate(activity, 24, event)));

		talkTime.setText(formatDuration(EstimateCalculator.getNetworkEstimate(event)));
		talkVoipWifiTime.setText(formatDuration(EstimateCalculator.estimate(activity, 18, event)));
		talkVoipMobileTime.setText(formatDuration(EstimateCalculator.estimate(activity, 19, event)));
		videoChatTime.setText(formatDuration(EstimateCalculator.estimate(activity, 14, event)));
		standbyTime.setText(formatDuration(EstimateCalculator.estimate(activity, 1, event)));

		// Re-evaluated on every event, so a hidden row comes back once hasTelephony or
		// isNetworkAvailable returns true.
		setViewsVisible(hasTelephony(), talkName, talkTime);
		setViewsVisible(isNetworkAvailable(), talkVoipMobileName, talkVoipMobileTime);
	}
}
