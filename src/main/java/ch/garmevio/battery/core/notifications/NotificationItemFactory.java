/*
 * Supplies the default item list for the notification and a screen size class that is computed
 * lazily from the application's display metrics.
 */
package ch.garmevio.battery.core.notifications;

import android.util.DisplayMetrics;

import app.battery.items.WidgetItem;
import app.battery.items.ItemFactory;
import app.base.application.AppBase;

import ch.garmevio.common.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class NotificationItemFactory {
    /**
     * -1 means the value is not yet computed; getSizeClass fills it in on first use.
     */
    private static int sizeClass = -1;

    private static void initSizeClass() {
        DisplayMetrics dm = AppBase.getInstance().getResources().getDisplayMetrics();
        // A density below 240 dpi gives class 1 and anything higher gives class 2; for example,
        // 160 dpi gives 1 and 320 dpi gives 2.
        sizeClass = (dm.densityDpi < 240) ? 1 : 2;
    }

    public static int getSizeClass() {
        if (sizeClass == -1) {
            initSizeClass();
        }
        return sizeClass;
    }

    public static List<WidgetItem> createDefaultItems() {

        // default value
        int browsingLevel = 4;

        // When a network is available, the first item is created with level 5 instead of 4.
        if (Tools.isNetworkAvailable()) {
            browsingLevel = 5;
        }

        int standbyLevel = 1;

        List<WidgetItem> result = new ArrayList<WidgetItem>(2);

        // Both items are created with the same type argument 2 and differ only in level, and their
        // order in this list is their order in the notification.
        result.add(ItemFactory.createItem(AppBase.getInstance(), null, 2, browsingLevel, null));
        result.add(ItemFactory.createItem(AppBase.getInstance(), null, 2, standbyLevel, null));

        return result;
    }


    public static int getDefaultVersion() {
        return 1;
    }

    public static boolean isCompactAllowed() {
        return true;
    }

    public static boolean isWideAllowed() {
        return true;
    }
}
