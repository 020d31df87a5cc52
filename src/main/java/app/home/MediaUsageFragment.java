/*
 * Shows estimated remaining times for media activities such as music, radio, video and recording.
 * Titles for the four network-specific rows are set once in onCreateView from
 * BatteryUnitItem.getUnitTitle; the other name views keep their text from the layout. Each
 * BatteryInfo event delivered while registered (onStart to onStop) recomputes every estimate
 * through EstimateCalculator and formats it with formatDuration. The mobile online-radio row is
 * shown or hidden on each event according to isNetworkAvailable.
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

public class MediaUsageFragment extends BaseFragment {
	private View rootView;
	private TextView musicName;
	private TextView onlineRadioWifiName;
	private TextView onlineRadioMobileName;
	private TextView videoName;
	private TextView videoWifiName;
	private TextView videoMobileName;
	private TextView takePhotosName;
	private TextView recordVideoName;
	private TextView recordVoiceName;
	private TextView musicTime;
	private TextView onlineRadioWifiTime;
	private TextView onlineRadioMobileTime;
	private TextView videoTime;
	private TextView videoWifiTime;
	private TextView videoMobileTime;
	private TextView takePhotosTime;
	private TextView recordVideoTime;
	private TextView recordVoiceTime;

	/**
	 * Must run before any setText or linkTagView call, since every view field starts as null.
	 */
	private void bindViews(View rootView) {
		musicName = rootView.findViewById(R.id.mMusicName);
		onlineRadioWifiName = rootView.findViewById(R.id.mOnlineRadioWifiName);
		onlineRadioMobileName = rootView.findViewById(R.id.mOnlineRadioMobileName);
		videoName = rootView.findViewById(R.id.mVideoName);
		videoWifiName = rootView.findViewById(R.id.mVideoWifiName);
		videoMobileName = rootView.findViewById(R.id.mVideoMobileName);
		takePhotosName = rootView.findViewById(R.id.mTakePhotosName);
		recordVideoName = rootView.findViewById(R.id.mRecordVideoName);
		recordVoiceName = rootView.findViewById(R.id.mRecordVoiceName);

		musicTime = rootView.findViewById(R.id.mMusicTime);
		onlineRadioWifiTime = rootView.findViewById(R.id.mOnlineRadioWifiTime);
		onlineRadioMobileTime = rootView.findViewById(R.id.mOnlineRadioMobileTime);
		videoTime = rootView.findViewById(R.id.mVideoTime);
		videoWifiTime = rootView.findViewById(R.id.mVideoWifiTime);
		videoMobileTime = rootView.findViewById(R.id.mVideoMobileTime);
		takePhotosTime = rootView.findViewById(R.id.mTakePhotosTime);
		recordVideoTime = rootView.findViewById(R.id.mRecordVideoTime);
		recordVoiceTime = rootView.findViewById(R.id.mRecordVoiceTime);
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

		rootView = inflater.inflate(R.layout.home_fragment_4, container, false);

		bindViews(rootView);

		// Unit codes 21, 22, 25 and 26 are the same ones passed to EstimateCalculator.estimate in
		// onEvent for these rows, so each title and its value refer to the same unit.
		onlineRadioWifiName.setText(BatteryUnitItem.getUnitTitle(21, getActivity(), null));
		onlineRadioMobileName.setText(BatteryUnitItem.getUnitTitle(22, getActivity(), null));
		videoWifiName.setText(BatteryUnitItem.getUnitTitle(25, getActivity(), null));
		videoMobileName.setText(BatteryUnitItem.getUnitTitle(26, getActivity(), null));

		// linkTagView is called once for each name/time pair, grouped as music and radio, video,
		// then recording.
		linkTagView(musicName, musicTime);
		linkTagView(onlineRadioWifiName, onlineRadioWifiTime);
		linkTagView(onlineRadioMobileName, onlineRadioMobileTime);

		linkTagView(videoName, videoTime);
		linkTagView(videoWifiName, videoWifiTime);
		linkTagView(videoMobileName, videoMobileTime);

		linkTagView(takePhotosName, takePhotosTime);
		linkTagView(recordVideoName, recordVideoTime);
		linkTagView(recordVoiceName, recordVoiceTime);

		return rootView;
	}

	@Subscribe
	public void onEvent(BatteryInfo event) {
		final FragmentActivity activity = getActivity();

		// The code passed to estimate selects the activity whose remaining time is shown; each
		// result goes through formatDuration before display.
		musicTime.setText(formatDuration(EstimateCalculator.estimate(activity, 2, event)));
		onlineRadioWifiTime.setText(formatDuration(EstimateCalculator.estimate(activity, 21, event)));
		onlineRadioMobileTime.setText(formatDuration(EstimateCalculator.estimate(activity, 22, event)));

		videoTime.setText(formatDuration(EstimateCalculator.estimate(activity, 3, event)));
		videoWifiTime.setText(formatDuration(EstimateCalculator.estimate(activity, 25, event)));
		videoMobileTime.setText(formatDuration(EstimateCalculator.estimate(activity, 26, event)));

		takePhotosTime.setText(formatDuration(EstimateCalculator.estimate(activity, 15, event)));
		recordVideoTime.setText(formatDuration(EstimateCalculator.estimate(activity, 16, event)));
		recordVoiceTime.setText(formatDuration(EstimateCalculator.estimate(activity, 23, event)));

		// Visibility is recomputed on every event, so the mobile radio row reappears once
		// isNetworkAvailable returns true again.
		setViewsVisible(isNetworkAvailable(), onlineRadioMobileName, onlineRadioMobileTime);
	}
}
