/*
 * Acts as a custom-event banner for the older mediation API. When the store reports no pro
 * license, it supplies a BuyProBannerView as the ad; otherwise it reports a failure to the
 * mediation listener. Its click listener opens the store page, logs which control was pressed, and
 * passes click, present-screen and leave-application events on to the mediation listener.
 */
package ch.garmevio.common.ads;

import android.app.Activity;
import android.view.View;

import app.analytics.AnalyticsLogger;
import app.base.application.AppBase;
import app.store.StoreLauncher;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class SmtCustomBuyPro implements CustomEventBanner {

    @Override
    public void requestBannerAd(final CustomEventBannerListener listener, final Activity activity,
                                String label, String serverParameter,
                                AdSize adSize, MediationAdRequest mediationAdRequest,
                                Object customEventExtra) {

        // The license is checked on every request, so once a license exists, the next request
        // reports a failure instead of serving the banner.
        boolean isProUnlocked = AppBase.getInstance().getStore().hasProLicense();
        if (!isProUnlocked) {
            BuyProBannerView buyProBannerView = new BuyProBannerView(activity);
            View.OnClickListener onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        String url = StoreLauncher.buildStoreUrl(AppBase.getInstance().getDefaultIndex(), 2);
                        StoreLauncher.openLink(activity, url);

                        // log which button was clicked
                        if (v.getId() == BuyProLayoutIds.heart) {
                            AnalyticsLogger.logMethodEvent(activity, "BuyProCustomEvent", "HeartClicked");
                        } else {
                            AnalyticsLogger.logMethodEvent(activity, "BuyProCustomEvent", "BuyProClicked");
                        }

                        listener.onClick();
                        listener.onPresentScreen();
                        listener.onLeaveApplication();
                    } catch (Throwable e) {
                    }
                }
            };

            // The root view and the heart use this listener. The container and buy-pro children
            // set up in the constructor keep BuyProBannerView's own handler, which does not notify
            // the mediation listener.
            buyProBannerView.setOnClickListener(onClickListener);
            View heart = buyProBannerView.findViewById(BuyProLayoutIds.heart);
            heart.setOnClickListener(onClickListener);
            listener.onReceivedAd(buyProBannerView);
        } else {
            listener.onFailedToReceiveAd();
        }
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    @Override
    public void destroy() {
    }
}
