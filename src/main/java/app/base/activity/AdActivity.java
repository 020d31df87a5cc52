/*
 * Base for activities that show a shared mediated banner and a timed interstitial. setupAdViews,
 * given the ad layout, finds the containers and wires the buy-pro close button. Each onResume
 * attaches the banner and, once the three-hour grace period is over, schedules an interstitial.
 * onPause detaches the banner and cancels the timer. The timer task fires on a background thread
 * and hops to the UI thread, where it shows the ad if it is loaded or waits again while it is
 * still loading.
 */
package app.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

import app.base.application.AppBase;
import app.store.StoreLauncher;
import app.analytics.AnalyticsLogger;

import ch.garmevio.common.ads.AdMediationBanner;
import ch.garmevio.common.ads.BuyProLayoutIds;
import ch.garmevio.common.ads.DelayedCallback;
import ch.garmevio.common.ads.InterstitialAdManager;

public abstract class AdActivity extends BaseFragmentActivity {
	/**
	 * Looked up on the whole activity rather than inside the ad layout, and only when the app has
	 * ads.
	 */
	private View closeButton;

	/**
	 * Stays null until setupAdViews runs in an app with ads; onResume and onPause skip banner work
	 * while it is null.
	 */
	protected ViewGroup mediationContainer;
	protected ViewGroup adContainer;

	/**
	 * The pending interstitial timer; null means nothing is pending, and the queued UI runnable
	 * relies on that to abort.
	 */
	private Timer adTimer;
	
	/**
	 * Copied from isAdsEnabledByDefault in onCreate; together with hasAds it decides whether
	 * adController exists.
	 */
	private boolean adsEnabled = false;
	/**
	 * Created only when hasAds and adsEnabled both hold; onPause and onUserInteraction touch it
	 * only under those same two checks.
	 */
	private DelayedCallback adController;

	/**
	 * The view's context must be an Activity because of the cast. A pro-unlocked app opens its
	 * main activity; otherwise the store link built from the default index is opened.
	 */
	public static void processBuyPro(final View view) {
		final Activity activity = (Activity)view.getContext();
		AppBase applicationContext = (AppBase)activity.getApplication();

		if (applicationContext.isProUnlocked()) {
			Intent intent = new Intent(activity, applicationContext.getMainActivityClass());
			activity.startActivity(intent);
		} else {
			String link = StoreLauncher.buildStoreUrl(AppBase.getInstance().getDefaultIndex(), 2);
			StoreLauncher.openLink(view.getContext(), link);
		}
	}

	protected abstract boolean isAdEligible();

	/**
	 * True only when the subclass agrees and more than three hours have passed since the recorded
	 * first run.
	 */
	public boolean isAdAllowed() {
		return isAdEligible() && AppBase.hasPassedInitialPeriod();
	}

	protected void showInterstitial(final Activity activity, final String id) {
		InterstitialAdManager.INSTANCE.loadAd(activity, id, true);
	}
	
	protected void loadInterstitial(final Activity activity) {
		InterstitialAdManager.INSTANCE.load(activity);
	}

	/**
	 * Returns before any lookup when the app has no ads, which leaves both containers null.
	 */
	protected void setupAdViews(final ViewGroup adLayout) {
		AppBase appInstance = AppBase.getInstance();
		if (!appInstance.hasAds()) {
			return;
		}

		closeButton = findViewById(BuyProLayoutIds.closeButtonId);

		this.mediationContainer = (ViewGroup)adLayout.findViewById(BuyProLayoutIds.mediationContainerId);
		this.adContainer = (ViewGroup)adLayout.findViewById(BuyProLayoutIds.adContainerId);

		final AdMediationBanner banner = AdMediationBanner.INSTANCE;

		if (closeButton != null) {
			// INVISIBLE keeps the button's layout space; no click listener is attached in this
			// case.
			if (AppBase.getInstance().getStore().isRestrictedStore()) {
				closeButton.setVisibility(View.INVISIBLE);
			} else {
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AdActivity.processBuyPro(view);
						AnalyticsLogger.logMethodEvent(AdActivity.this, "BuyProCustomEvent", "CloseClicked");
					}
				});
			}
		}
	}

	protected boolean isAdsEnabledByDefault() {
		return false;
	}
	
	/**
	 * 8 * 1000 gives an 8000 ms, or eight-second, wait.
	 */
	protected void scheduleDefaultAd() {
		scheduleAd(8 * 1000);
	}

	/**
	 * Cancelling first keeps at most one timer pending. Loading starts before the wait, so the ad
	 * can finish loading during the delay.
	 */
	protected void scheduleAd(int delay) {
		if (adTimer != null) {
			adTimer.cancel();
		}
		loadInterstitial(this);
		adTimer = new Timer();
		adTimer.schedule(new AdTimerTask(), delay);
	}

	protected void cancelAdTimer() {
		if (adTimer != null) {
			adTimer.cancel();
		}
		// Clearing the field makes any UI runnable already queued by the task return without
		// showing an ad.
		adTimer = null;
	}

	public void checkMediationContainer() {
		if (mediationContainer == null) {
			throw new RuntimeException("mAdMediation should not be null. You should call setForAdMediationViewGroup() in onCreate() of the activity");
		}
	}

	private class AdTimerTask extends TimerTask {

		public void run() {
			// java.util.Timer runs tasks on its own thread, so the ad work is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (adTimer == null) // cancelled by onPause meanwhile
						return;
					// Cleared before showing, so the ad is shown at most once per schedule.
					adTimer = null;
					InterstitialAdManager adManager = InterstitialAdManager.INSTANCE;
					if (adManager.isLoaded()) {
						adManager.show(AdActivity.this);
					}
					else if (adManager.isLoading()) {
						// Another eight-second wait. When the ad is neither loaded nor loading,
						// nothing is retried until the next onResume.
						scheduleDefaultAd();
					}
				}
			});
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adsEnabled = isAdsEnabledByDefault();

		// Leaving early here is what keeps adController null.
		if (!AppBase.getInstance().hasAds() || !adsEnabled) {
			return;
		}
		// hide the banner after 90 seconds without user interaction
		adController = new DelayedCallback(90000, new DelayedCallback.TimeoutListener() {
			@Override
			public void onTimeout() {
				// The banner is touched only on the UI thread, so the timeout posts there first.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AdMediationBanner.INSTANCE.hideAd();
					}
				});
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (AppBase.getInstance().hasAds()) {
			if (adsEnabled) {
				adController.cancel();
			}
			if (adContainer != null) {
				// Pause only hides the old container; onResume collapses it to GONE and shows the
				// mediated banner instead.
				adContainer.setVisibility(View.INVISIBLE);
			}
			if (mediationContainer != null) {
				AdMediationBanner.INSTANCE.detachAd(mediationContainer);
			}
		}

		// Runs even without ads, so no interstitial can pop up after the activity has paused.
		cancelAdTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppBase.getInstance().hasAds() && mediationContainer != null) {
			checkMediationContainer();
			adContainer.setVisibility(View.GONE);
			AdMediationBanner.INSTANCE.showAd(mediationContainer);
		}
		// Package-name checks exclude flashlight and battery apps from timed interstitials.
		if (AppBase.getInstance().hasAds() && isAdAllowed() && !AppBase.getInstance().isFlashlightApp() && !AppBase.getInstance().isBatteryApp()) {
			scheduleDefaultAd();
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		if (AppBase.getInstance().hasAds() && adsEnabled) {
			// Restarting pushes the hide timeout back a full 90 seconds; resumeAd brings back a
			// banner that has already auto-hidden.
			adController.restart();
			
			AdMediationBanner.INSTANCE.resumeAd();
		}
	}
}
