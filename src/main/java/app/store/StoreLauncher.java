package app.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.base.application.AppBase;
import ch.garmevio.common.tools.Tools;

public class StoreLauncher {
    /**
     * Postfix 1 or 2 gives the store listing, 3 the share image link and 4 the per-app link. Any
     * other postfix, or a store id outside 0 to 3, returns an empty string. Postfix 4 with an
     * index that getFacebookUrl does not list throws.
     */
    public static String buildStoreUrl(int defaultIndex, int postfix) {
        int store = AppBase.getInstance().getStore().getId();
        switch (store) {
            case 3: // T-Store
                switch (postfix) {
                    case 1:
                    case 2:
                        return StoreUrls.getTStoreUrl(defaultIndex, postfix);
                    case 3:
                        return ShareUrls.getShareImageUrl(postfix);
                    case 4:
                        return ShareUrls.getFacebookUrl(defaultIndex, postfix);
                }
                break;
            case 2: // Samsung Apps
                switch (postfix) {
                    case 1:
                    case 2:
                        return StoreUrls.getSamsungUrl(defaultIndex, postfix);
                    case 3:
                        return ShareUrls.getShareImageUrl(postfix);
                    case 4:
                        return ShareUrls.getFacebookUrl(defaultIndex, postfix);
                }
                break;
            case 1: // Amazon
                switch (postfix) {
                    case 1:
                    case 2:
                        return StoreUrls.getAmazonUrl(defaultIndex, postfix);
                    case 3:
                        return ShareUrls.getShareImageUrl(postfix);
                    case 4:
                        return ShareUrls.getFacebookUrl(defaultIndex, postfix);
                }
                break;
            case 0: // Google Play
                switch (postfix) {
                    case 1:
                    case 2:
                        return StoreUrls.getMarketUrl(defaultIndex, postfix);
                    case 3:
                        return ShareUrls.getShareImageUrl(postfix);
                    case 4:
                        return ShareUrls.getFacebookUrl(defaultIndex, postfix);
                }
                break;
        }
        return "";
    }

    private static Intent buildProductIntent(String productId) {
        Intent intent = new Intent();
        // For product id X the payload is "PRODUCT_UPDATE/X/0", sent as bytes in the platform
        // default charset.
        String uri = "PRODUCT_UPDATE" + "/" + productId + "/" + 0;
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The intent targets one fixed component by explicit class name, so starting it fails
        // unless that package is installed; openLink catches the failure.
        intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
        intent.setAction("COLLAB_ACTION");
        intent.putExtra("com.skt.skaf.COL.URI", uri.getBytes());
        intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
        return intent;
    }

    public static String getCurrentStoreUrl(){
        return StoreLauncher.buildStoreUrl(AppBase.getInstance().getDefaultIndex(), getStoreVariant());
    }

    /**
     * Free wins over pro when both flags are set, and a missing pro flag also falls back to 1, so
     * this only ever returns 1 or 2.
     */
    private static int getStoreVariant(){
        if(AppBase.getInstance().isFreeVersion())
            return 1;
        if(AppBase.getInstance().isProPackage())
            return 2;
        return 1;
    }

    public static void openLink(Context activity, String url) {
        try {
            if (url.indexOf("garmevio://") == 0) {
                url = url.substring(11);
                if (url.indexOf("tstore/") == 0) {
                    activity.startActivity(buildProductIntent(url.substring(7)));
                }
            } else {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } catch (Exception e) {
            if(url.toLowerCase().contains("samsung")){
                Tools.showShortToast("Cannot find 'Samsung Apps' on your device");
            } else if (url.toLowerCase().contains("vfstore")){
                Tools.showShortToast("Cannot find 'Vodafone Store' on your device");
            } else {
                Tools.showShortToast("Cannot find Google Play or analog on your device");
            }
        }
    }
}
