// Stand-in for Google Mobile Ads (not served here): an ad service is not rebuilt; this lets the app's calls run.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public static void initialize(Context context) {
    }

    public static void setAppMuted(boolean muted) {
    }
}
