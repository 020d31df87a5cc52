/*
 * Builds share links. One is an image link assembled from a store prefix, the app SKU and a
 * variant suffix; the others are fixed per-app links chosen by index.
 */
package app.store;

import app.base.application.AppBase;

public class ShareUrls {
    public static String getShareImageUrl(int postfix) {
        // Example: store id 1 with postfix 1 yields "amz" + SKU + "free". StoreLauncher passes
        // postfix 3 here, which gives the "mail" suffix.
        return "https://i.smte.ch/" + getStorePrefix() + AppBase.getInstance().getAppSku() + getVariantSuffix(postfix);
    }

    /**
     * postfix is not used. Indices 5, 6 and any other unlisted value throw RuntimeException.
     */
    public static String getFacebookUrl(int defaultIndex, int postfix) {
        switch (defaultIndex) {
            case 1:
                return "https://www.facebook.com/horoscopehd/";
            case 2:
                return "https://www.facebook.com/flashlightHD/";
            case 3:
                return "https://www.facebook.com/batteryhd/";
            case 4:
                return "https://play.google.com/store/apps/details?id=ch.garmevio.converter.free";
            case 7:
                return "https://www.facebook.com/getbestrestaurants/";
            case 8:
                return "https://www.facebook.com/smartlist/";
        }
        throw new RuntimeException("Wrong facebook share URL");
    }

    private static String getStorePrefix() {
        switch (AppBase.getInstance().getStore().getId()) {
            case 3:
                return "tst";
            case 1:
                return "amz";
            case 2:
                return "sam";
        }
        // Store id 0 and every unlisted id share the "a" prefix.
        return "a";
    }

    private static String getVariantSuffix(int postfix) {
        switch (postfix) {
            case 1:
                return "free";
            case 2:
                return "pro";
            default:
                return "mail";
        }
    }
}
