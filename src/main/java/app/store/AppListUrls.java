/*
 * Picks the app-list request template for the current store id. Placeholders such as ## and $api
 * are left unfilled here.
 */
package app.store;

import app.base.application.AppBase;

public class AppListUrls {
    public static String getAppListUrl() {
        switch (AppBase.getInstance().getStore().getId()) {
            case 1:
                return "http://www.smallte.ch/applist_##?android=1&api=$api&bra=$bra&dev=$dev&amz=1";
            case 2:
                return "http://www.smallte.ch/applist_##?android=1&api=$api&bra=$bra&dev=$dev&sam=1";
            case 3:
                return "http://www.smallte.ch/applist_##?android=1&api=$api&bra=$bra&dev=$dev&tst=1";
            // Store id 100 gets an empty string. Any other unlisted id, including 0, falls through
            // to the template without a store flag.
            case 100:
                return "";
        }
        return "http://www.smallte.ch/applist_##?android=1&api=$api&bra=$bra&dev=$dev";
    }
}
