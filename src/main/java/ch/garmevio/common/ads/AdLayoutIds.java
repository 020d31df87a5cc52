/*
 * Holds the fixed layout resource id that BuyProBannerView inflates as its content.
 */
package ch.garmevio.common.ads;

public final class AdLayoutIds {
    public static final int LAYOUT_AD_BANNER = 2131492907;
}
