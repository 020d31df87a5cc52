// Stand-in for the legacy AdMob mediation API (not served here): what a custom banner reports back.
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    void onReceivedAd(View view);

    void onFailedToReceiveAd();

    void onClick();

    void onPresentScreen();

    void onLeaveApplication();
}
