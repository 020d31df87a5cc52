/*
 * Builds the custom notification layout from a settings snapshot and the current battery info,
 * then installs it on a Notification. Up to four name and value rows are filled from the settings
 * items: estimate items show a formatted duration and info items show a reading. Rows beyond the
 * item count are hidden. A battery bitmap goes into the wide image slot when no rows show and into
 * the compact slot otherwise. On Jelly Bean and later with three or four rows, a copy with smaller
 * text becomes the collapsed view and the full layout becomes the expanded view.
 */
package ch.garmevio.battery.core.notifications;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.chart.estimate.EstimateCalculator;
import app.battery.format.BatteryReadings;
import app.battery.format.TimeFormat;
import app.battery.items.BatteryInfoItem;
import app.battery.items.BatteryUnitItem;
import app.battery.items.ListItem;
import ch.garmevio.battery.core.components.WidgetBitmapRenderer;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.core.widgets.WidgetSettings;
import ch.garmevio.common.tools.BatteryInfo;

import com.bergamot.celltool.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationViewBuilder {

    /**
     * The four slots set the row limit, and index i of both arrays makes up one row.
     */
    private static final int[] nameViewIds = {R.id.mName1, R.id.mName2, R.id.mName3, R.id.mName4};
    private static final int[] valueViewIds = {R.id.mValue1, R.id.mValue2, R.id.mValue3, R.id.mValue4};

    public static void fillViews(Notification notification, NotificationSettings settings, BatteryInfo info, Context context) {

        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.notification_custom_layout);

        // This is 0 whenever the settings are not expanded, which hides every row and selects the
        // wide image.
        int numUnits = settings.getItemCount();

        List<Integer> objectsToDelete = new ArrayList<Integer>();

        // The loop runs over the four slots rather than the items, so items past the fourth are
        // not shown and unused slots are hidden.
        for (int i = 0; i < 4; ++i) {
            if (i < numUnits) {

                ListItem listItem = settings.items.get(i);

                if (listItem instanceof BatteryUnitItem) {

                    BatteryUnitItem estItem = (BatteryUnitItem) listItem;
                    // The title is refreshed from the current info before it is read, so the name
                    // matches this update.
                    estItem.refreshTitle(context, info);

                    rv.setTextViewText(nameViewIds[i], listItem.getTitle());
                    // The value is the estimate for the item's level under the current info,
                    // formatted as a duration.
                    rv.setTextViewText(valueViewIds[i], TimeFormat.formatDuration(EstimateCalculator.estimate(context, estItem.getLevel(), info)));

                } else if (listItem instanceof BatteryInfoItem) {

                    BatteryInfoItem infoItem = (BatteryInfoItem) listItem;
                    rv.setTextViewText(nameViewIds[i], infoItem.getTitle());
                    rv.setTextViewText(valueViewIds[i], BatteryReadings.getValueText(context, infoItem.getLevel(), info));
                }

                rv.setViewVisibility(nameViewIds[i], View.VISIBLE);
                rv.setViewVisibility(valueViewIds[i], View.VISIBLE);
            } else {
                rv.setViewVisibility(nameViewIds[i], View.GONE);
                rv.setViewVisibility(valueViewIds[i], View.GONE);
            }
        }

        for (int i = objectsToDelete.size() - 1; i >= 0; --i) {
            settings.items.remove((int) objectsToDelete.get(i));
            Settings.setNotificationUnits(context, settings.items);
        }

        WidgetSettings ws = WidgetSettings.createDefaultWide();
        Bitmap bmp = WidgetBitmapRenderer.renderWidget(context, ws, info, null, 2);

        // With no rows the bitmap fills the wide slot; with any row it goes into the compact slot
        // next to the text.
        if (numUnits == 0) {
            rv.setViewVisibility(R.id.mImageViewCompact, View.GONE);
            rv.setViewVisibility(R.id.mImageViewWide, View.VISIBLE);
            rv.setImageViewBitmap(R.id.mImageViewWide, bmp);
        } else {
            rv.setViewVisibility(R.id.mImageViewWide, View.GONE);
            rv.setViewVisibility(R.id.mImageViewCompact, View.VISIBLE);
            rv.setImageViewBitmap(R.id.mImageViewCompact, bmp);
        }

        final int API_VERSION = Build.VERSION.SDK_INT;
        final String MANUFACTURER = Build.MANUFACTURER;
        final String MODEL = Build.MODEL;

        // The check covers Lollipop through R and leaves out models whose name contains Nexus.
        if ((API_VERSION >= Build.VERSION_CODES.LOLLIPOP) && (API_VERSION <= Build.VERSION_CODES.R)
                && "HUAWEI".equalsIgnoreCase(MANUFACTURER) && !MODEL.contains("Nexus")) {
            // Huawei device detected, change notification background color to white
            rv.setInt(R.id.mNotificationRoot, "setBackgroundColor", 0xFFFFFFFF);
        }

        // Before Jelly Bean only contentView exists, so the full layout is always the single view.
        if (API_VERSION < Build.VERSION_CODES.JELLY_BEAN) {
            notification.contentView = rv;

        } else if (numUnits <= 2) {
            notification.contentView = rv;
            notification.bigContentView = null;

        } else {
            // The clone takes the text size changes, so rv stays at full size for the expanded
            // view.
            RemoteViews smallrv = rv.clone();

            if (API_VERSION == Build.VERSION_CODES.JELLY_BEAN) {
                // still need to set the icon on JellyBean
                smallrv.setImageViewBitmap(R.id.mImageViewCompact, bmp);
            }

            // Text shrinks as the row count grows: 3 rows give 64/5 = 12.8 dp and 4 rows give 64/6
            // ≈ 10.67 dp. Because numUnits counts every item, 6 items give 8 dp even though only
            // four rows show.
            float text_size = (float) 64 / (numUnits + 2);

            smallrv.setTextViewTextSize(nameViewIds[0], TypedValue.COMPLEX_UNIT_DIP, text_size);
            smallrv.setTextViewTextSize(nameViewIds[1], TypedValue.COMPLEX_UNIT_DIP, text_size);
            smallrv.setTextViewTextSize(nameViewIds[2], TypedValue.COMPLEX_UNIT_DIP, text_size);
            smallrv.setTextViewTextSize(nameViewIds[3], TypedValue.COMPLEX_UNIT_DIP, text_size);
            smallrv.setTextViewTextSize(valueViewIds[0], TypedValue.COMPLEX_UNIT_DIP, text_size);
            smallrv.setTextViewTextSize(valueViewIds[1], TypedValue.COMPLEX_UNIT_DIP, text_size);
            smallrv.setTextViewTextSize(valueViewIds[2], TypedValue.COMPLEX_UNIT_DIP, text_size);
            smallrv.setTextViewTextSize(valueViewIds[3], TypedValue.COMPLEX_UNIT_DIP, text_size);

            notification.contentView = smallrv;

            notification.bigContentView = rv;
        }
    }
}
