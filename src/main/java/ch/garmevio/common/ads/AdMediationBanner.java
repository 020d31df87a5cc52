/*
 * Keeps one process-wide banner AdView and, for non-pro editions, a buy-pro placeholder view, and
 * moves them between screens. showAd creates or reuses the AdView for the parent's activity,
 * attaches it, sets the ad's and placeholder's visibility from adLoaded and adHidden, and starts a
 * timer. Every 30 s that timer requests a new ad if more than 75 s have passed since the last
 * successful load, whose time is kept in shared preferences. hideAd and detachAd stop the timer;
 * resumeAd starts it again. The visibility methods need adView from showAd, and for non-pro
 * editions buyProView from addBuyProView.
 */
package ch.garmevio.common.ads;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.analytics.CrashReporter;
import app.base.application.AppBase;

import ch.garmevio.common.tools.DebugHelper;
import ch.garmevio.common.tools.Tools;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

public enum AdMediationBanner {
    INSTANCE;

    private BuyProBannerView buyProView;
    private AdView adView;
    private boolean adHidden;
    private boolean adLoaded;
    /**
     * Starts as true, so the update task does nothing until showAd runs; detachAd sets it back to
     * true.
     */
    private boolean adPaused = true;
    private Timer updateTimer;

    private boolean containsView(ViewGroup parent, View view) {
        for (int i = parent.getChildCount()-1; i >= 0; i--) {
            if (parent.getChildAt(i) == view)
                return true;
        }
        return false;
    }

    private void cancelUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    private void checkAdUpdating(Activity activity) {
        // The time is saved only in onAdLoaded, and it defaults to 0, so the first check always
        // requests. Example: a last load 80 s ago gives 80000 > 75000, so requestAd runs.
        long lastAttemptTime = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance()).getLong("lastAdReceivedAttemptTime", 0);
        long elapsed = System.currentTimeMillis() - lastAttemptTime;
        if (elapsed > 75 * 1000) {
            requestAd(activity);
        }
    }

    private void requestAd(Activity activity) {
        AdRequest adRequest = buildAdRequest();
        // createAdView makes sure adView belongs to this activity before the ad is loaded.
        createAdView(activity);
        adView.loadAd(adRequest);
    }

    public static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        DebugHelper.prepare();
        return builder.build();
    }

    /**
     * Unwraps ContextWrapper layers until it finds an Activity, and returns null when the chain
     * ends without one.
     */
    private static Activity findActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Both the phone key and the tablet key must be present even though only one is read; devices
     * for which Tools.isLargeOrBigger is true read the tablet key. A missing key throws an Error,
     * and a failed package lookup gives an empty id.
     */
    private String getAdUnitId(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            String key = "ADMOB_MEDIATION_ID";
            if (Tools.isLargeOrBigger())
                key = "ADMOB_MEDIATION_ID_TABLET";
            if (metaData != null
                    && metaData.containsKey("ADMOB_MEDIATION_ID")
                    && metaData.containsKey("ADMOB_MEDIATION_ID_TABLET")) {
                return metaData.getString(key);
            } else {
                throw new Error(
                        "Manifest misses ADMOB_MEDIATION_ID or ADMOB_MEDIATION_ID_TABLET meta-data tag");
            }
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private void createAdView(final Activity activity) {
        if (adView != null && findActivity(adView) != activity) {
            // another activity takes the banner: let go of the view bound to the old one
            detachFromParent(adView);
            adView = null;
            // The new view has not loaded anything yet, so the visibility logic must treat it as
            // unloaded.
            adLoaded = false;
        }
        if (adView == null) {
            adView = new AdView(activity);
            adView.setAdUnitId(getAdUnitId(activity));
            adView.setAdSize(Tools.isLargeOrBigger() ? AdSize.FULL_BANNER : AdSize.BANNER);
            // On each successful load, this saves the time that checkAdUpdating compares against
            // and hides the placeholder for non-pro editions.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    long currentTime = System.currentTimeMillis();
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("lastAdReceivedAttemptTime", currentTime).apply();
                    adLoaded = true;
                    if (!AppBase.getInstance().getStore().isProEdition())
                        buyProView.setVisibility(View.INVISIBLE);
                }
            });
            adView.loadAd(buildAdRequest());
        }
    }

    /**
     * Runs on the Timer's background thread, so it only reads fields here. It moves to the
     * activity's UI thread before requesting an ad, and checks the pause and hide flags there,
     * when the task actually runs.
     */
    private class AdUpdateCheckTask extends TimerTask {
        @Override
        public void run() {
            CrashReporter.log("AdMediationSingleton: CheckAdUpdatingTimerTask: run()");
            if (adView == null) {
                return;
            }
            CrashReporter.log("AdMediationSingleton: CheckAdUpdatingTimerTask: mAdView != null");
            final Activity activity = AdMediationBanner.findActivity(adView);
            if (activity == null) {
                return;
            }
            CrashReporter.log("AdMediationSingleton: CheckAdUpdatingTimerTask: a != null");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CrashReporter.log("AdMediationSingleton: CheckAdUpdatingTimerTask: runOnUiThread()");
                    if (adPaused || adHidden)
                        return;
                    CrashReporter.log("AdMediationSingleton: CheckAdUpdatingTimerTask: checkAdUpdating()");
                    checkAdUpdating(activity);
                }
            });
        }
    }

    public static void detachFromParent(View v) {
        ViewParent vp = v.getParent();
        if (vp != null && vp instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) vp;
            vg.removeView(v);
        }
    }

    public static void attachTo(ViewGroup parent, View v) {
        detachFromParent(v);
        parent.addView(v);
    }

    private void startUpdateTimer() {
        if (updateTimer == null) {
            updateTimer = new Timer();
            // Fires at once and then every 30 s; the null check keeps repeated showAd or resumeAd
            // calls from starting extra timers.
            updateTimer.scheduleAtFixedRate(new AdUpdateCheckTask(), 0, 30 * 1000);
        }
    }

    public void addBuyProView(ViewGroup parent) {
        // Only non-pro editions get the placeholder; attachTo first removes it from any earlier
        // parent.
        if (!AppBase.getInstance().getStore().isProEdition()) {
            buyProView = new BuyProBannerView(parent.getContext());
            attachTo(parent, buyProView);
        }
    }

    /**
     * Hide the ad and show buyProView
     */
    public void hideAd() {
        adHidden = true;
        cancelUpdateTimer();
        if (!AppBase.getInstance().getStore().isProEdition())
            buyProView.setVisibility(View.VISIBLE);
        adView.setVisibility(View.INVISIBLE);
    }


    /**
     * Pauses the ad and hides its container. adView is kept, so a later showAd can attach it again
     * and resume it.
     */
    public void detachAd(ViewGroup parent) {
        adPaused = true;
        cancelUpdateTimer();
        adView.pause();
        parent.setVisibility(View.INVISIBLE);
        parent.removeView(adView);
    }

    public void showAd(ViewGroup parent) {
        adPaused = false;

        parent.setVisibility(View.VISIBLE);

        // The container's context must be an Activity; if it is a different activity from before,
        // the AdView is replaced.
        createAdView((Activity) parent.getContext());
        if (!AdMediationBanner.INSTANCE.containsView(parent, adView))
            attachTo(parent, adView);

        adView.setVisibility(adHidden ? View.INVISIBLE : View.VISIBLE);
        if (!AppBase.getInstance().getStore().isProEdition())
            buyProView.setVisibility(adLoaded && !adHidden ? View.INVISIBLE : View.VISIBLE);
        adView.resume();

        startUpdateTimer();
    }

    public void resumeAd() {
        adHidden = false;
        if (adLoaded && !AppBase.getInstance().getStore().isProEdition()) {
            buyProView.setVisibility(View.INVISIBLE);
        }
        adView.setVisibility(View.VISIBLE);
        startUpdateTimer();
    }


}
