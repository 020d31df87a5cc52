/*
 * Ad-supported home screen built on the shared home activity. After the base setup it puts the ad
 * banner into the layout's banner container. It allows ads only once more than a day has passed
 * since the app's first run. It chooses the interstitial ad unit from manifest meta-data,
 * according to whether the screen was opened by plugging in.
 */
package app.home;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;

import com.bergamot.celltool.R;

import app.base.application.AppBase;

public class AdHomeActivity extends HomeActivityBase {

    @Override
    protected boolean isAdEligible() {
        // Both branches apply the same test: eligible once more than 86400000 ms (24 h) have
        // passed since first run. A first run 25 hours ago gives true, 23 hours ago gives false.
        if (isLaunchedWhenPlugged()) {
            boolean isLaunchedOnDay1ByAutoLaunch = (System.currentTimeMillis() - AppBase.getInstance().getFirstRunTime()) > 86400000;
            return isLaunchedOnDay1ByAutoLaunch;
        }
        boolean isLaunchedOnDay1 = (System.currentTimeMillis() - AppBase.getInstance().getFirstRunTime()) > 86400000;
        return isLaunchedOnDay1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate must run first, because it sets the content view that holds the banner
        // container.
        setupAdViews((ViewGroup) findViewById(R.id.mForAdBanner));
    }

    @Override
    protected String getInterstitialAdId(Context context) {
        try {
            boolean autolaunch = isLaunchedWhenPlugged();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = appInfo.metaData;
            // Both keys must be present even though only one is read. A missing key raises an
            // Error instead of returning a default, while a package-name lookup failure yields an
            // empty id.
            if (aBundle != null && aBundle.containsKey("ADMOB_MEDIATION_INTERSTITIAL_ID_MANUAL_LAUNCH") && aBundle.containsKey("ADMOB_MEDIATION_INTERSTITIAL_ID_AUTO_LAUNCH")) {
                String identifier;
                if (autolaunch) {
                    identifier = aBundle.getString("ADMOB_MEDIATION_INTERSTITIAL_ID_AUTO_LAUNCH");
                } else {
                    identifier = aBundle.getString("ADMOB_MEDIATION_INTERSTITIAL_ID_MANUAL_LAUNCH");
                }
                return identifier;
            } else {
                throw new Error("Manifest misses ADMOB_MEDIATION_INTERSTITIAL_ID_AUTO_LAUNCH, ADMOB_MEDIATION_INTERSTITIAL_ID_MANUAL_LAUNCH meta-data tags");
            }
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
