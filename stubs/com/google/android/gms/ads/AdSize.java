// Stand-in for Google Mobile Ads (not served here): the two banner sizes the app asks for.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
    public static final AdSize FULL_BANNER = new AdSize();
}
