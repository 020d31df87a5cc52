/*
 * Keeps at most one interstitial ad for the whole process and tracks it through the IDLE, LOADING
 * and LOADED states. loadAd starts a request only from IDLE and then sets LOADING. The load
 * callback goes back to IDLE on failure, or stores the ad as LOADED and, if asked, shows it at
 * once. show displays the stored ad, saves the show time in shared preferences under the app's
 * preference key, and returns to IDLE so the next load can start. load reads the ad unit id from
 * the manifest meta-data and never shows on load.
 */
package ch.garmevio.common.ads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.analytics.AnalyticsLogger;
import app.base.application.AppBase;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public enum InterstitialAdManager {
    INSTANCE;

    private enum InterstitialState {
        LOADING, IDLE, LOADED
    }

    private InterstitialState state = InterstitialState.IDLE;
    private InterstitialAd interstitialAd;

    /**
     * Missing meta-data throws an Error; a failed package lookup gives an empty id.
     */
    private String getInterstitialAdId(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null
                    && metaData.containsKey("ADMOB_MEDIATION_INTERSTITIAL_ID")) {
                return metaData.getString("ADMOB_MEDIATION_INTERSTITIAL_ID");
            } else {
                throw new Error(
                        "Manifest misses ADMOB_MEDIATION_INTERSTITIAL_ID meta-data tag");
            }
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }


    public boolean isLoaded() {
        return state == InterstitialState.LOADED;
    }

    public boolean isLoading() {
        return state == InterstitialState.LOADING;
    }

    public void load(final Activity activity) {
        final String adUnitId = getInterstitialAdId(AppBase.getInstance());
        loadAd(activity, adUnitId, false);
    }

    public void loadAd(final Activity activity, String adUnitId, final boolean showOnLoad) {
        // Outside IDLE no new request is made. While LOADING, the first request's showOnLoad
        // decides whether the ad is shown. While LOADED, a showOnLoad request shows the stored ad
        // now.
        if (state == InterstitialState.IDLE) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    state = InterstitialState.IDLE;
                    super.onAdFailedToLoad(loadAdError);
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    super.onAdLoaded(ad);

                    interstitialAd = ad;
                    state = InterstitialState.LOADED;
                    if (showOnLoad) {
                        InterstitialAdManager.this.show(activity);
                    }
                }
            });
            state = InterstitialState.LOADING;

            // Pro packages still request interstitials here, and this event records that together
            // with the package name.
            if (AppBase.getInstance().isProPackage()) {
                AnalyticsLogger.logMethodEvent(activity, "InterstitialAdInPro", "InterstitialWasRequested: " + AppBase.getInstance().getPackageName());
            }
        } else {
            if (showOnLoad && state == InterstitialState.LOADED) {
                show(activity);
            }
        }
    }


    public void show(final Activity activity) {
        // Does nothing unless an ad has been loaded; apart from a failed load, this branch is the
        // only way back to IDLE.
        if (interstitialAd != null) {

            if (AppBase.getInstance().isProPackage()) {
                AnalyticsLogger.logMethodEvent(activity, "InterstitialAdInPro", "InterstitialWasShown: " + AppBase.getInstance().getPackageName());
            }

            // The time is saved before the ad is shown, under the key from getPreferenceKey.
            PreferenceManager
                    .getDefaultSharedPreferences(activity)
                    .edit()
                    .putLong(AppBase.getInstance().getPreferenceKey(), System.currentTimeMillis())
                    .apply();

            interstitialAd.show(activity);
            // Each loaded ad is shown once: clearing it and setting IDLE lets the next load begin.
            interstitialAd = null;
            state = InterstitialState.IDLE;
        }
    }

}
