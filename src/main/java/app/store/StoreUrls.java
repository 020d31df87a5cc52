package app.store;

public class StoreUrls {
    /**
     * Postfixes 1 and 3 add ".free", 2 adds ".pro" and anything else adds nothing. Indices 4, 7
     * and 8 return a fixed full name and skip the postfix. Unknown indices yield only the bare
     * prefix plus the postfix; for example, index 9 with postfix 2 gives the prefix followed by
     * ".pro".
     */
    private static String getPackageName(int defaultIndex, int postfix) {
        String packageNamePostfix = "";
        switch (postfix) {
            case 1:
                packageNamePostfix = ".free";
                break;
            case 2:
                packageNamePostfix = ".pro";
                break;
            case 3:
                packageNamePostfix = ".free";
                break;
        }
        String packageName;
        if (defaultIndex == 1) {
            packageName = "ch.garmevio." + "horoscope";
        } else if (defaultIndex == 2) {
            packageName = "ch.garmevio." + "ledflashlight";
        } else if (defaultIndex == 3) {
            packageName = "ch.garmevio." + "battery";
        } else if (defaultIndex == 4) {
            packageName = "ch.garmevio.converter.free";
            return  packageName;
        } else if (defaultIndex == 5) {
            packageName = "ch.garmevio." + "safesleep";
        } else if (defaultIndex == 6) {
            packageName = "ch.garmevio." + "alarmclock";
        } else if (defaultIndex == 7) {
            packageName = "ch.garmevio.bestrestaurants";
            return  packageName;
        } else if (defaultIndex == 8) {
            packageName = "ch.garmevio.smartlist";
            return  packageName;
        } else {
            packageName = "ch.garmevio.";
        }
        packageName += packageNamePostfix;
        return packageName;
    }

    static String getAmazonUrl(int defaultIndex, int postfix) {
        return "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName(defaultIndex, postfix);
    }

    public static String getMarketUrl(int defaultIndex, int postfix) {
        return "market://details?id=" + getPackageName(defaultIndex, postfix);
    }

    static String getSamsungUrl(int defaultIndex, int postfix) {
        return "samsungapps://ProductDetail/" + getPackageName(defaultIndex, postfix);
    }

    static String getTStoreUrl(int defaultIndex, int postfix) {
        return "garmevio://tstore/" + getTStoreProductId(defaultIndex, postfix);
    }
    private static String getTStoreProductId(int defaultIndex, int postfix) {
        // Every postfix except 2 counts as free, so postfix 3 maps like 1. Indices outside 1 to 3
        // return an empty id, which leaves the URL ending in "tstore/".
        boolean isFree = 2 != postfix;
        switch (defaultIndex) {
            case 1:
                return isFree ? "OA00319639" : "OA00369498";
            case 2:
                return isFree ? "OA00315875" : "OA00369500";
            case 3:
                return isFree ? "OA00319638" : "OA00369499";
        }
        return "";
    }
}
