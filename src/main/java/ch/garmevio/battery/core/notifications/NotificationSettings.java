/*
 * Holds one snapshot of the notification settings: the icon and expanded flags, the icon design
 * and variant, and the item list. It carries that snapshot between the app and the services as a
 * Parcelable. Snapshots come from the stored preferences through fromSettings, from an editing
 * adapter through the public constructor, or from a Parcel through CREATOR.
 */
package ch.garmevio.battery.core.notifications;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.battery.items.WidgetItem;

import ch.garmevio.battery.core.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettings implements Parcelable {
    /**
     * getItemCount reports this list's size only when expanded is true, so a collapsed
     * notification shows no rows even when the list has items.
     */
    public List<WidgetItem> items;
    public boolean enabled;
    public boolean expanded;
    public int iconDesign;
    public int iconVariant;

    public static NotificationSettings fromSettings(Context context) {
        NotificationSettings result = new NotificationSettings();
        result.enabled = Settings.isNotificationIconOn(context);
        result.expanded = Settings.isNotificationMoreOn(context);
        result.iconDesign = Settings.getNotificationIconDesign(context);
        result.iconVariant = Settings.getNotificationIconVariant(context);
        result.items = Settings.getNotificationUnits(context);
        return result;
    }

    public static int getIconId(Context context, int level, int design, int variant) {
        // Builds a drawable name such as d2_v1_07 for design 2, variant 1 and level 7, with the
        // level zero-padded to two digits. getIdentifier returns 0 when no drawable has that name.
        String resArg = String.format("d%d_v%d_%02d", design, variant, level);
        return context.getResources().getIdentifier(resArg, "drawable", context.getPackageName());
    }

    public int getItemCount() {
        if (expanded) {
            return items.size();
        } else {
            return 0;
        }
    }

    public NotificationSettings(boolean enabled, boolean expanded, int iconDesign, int iconVariant, NotificationItemAdapter adapter) {
        this.enabled = enabled;
        this.expanded = expanded;
        this.iconDesign = iconDesign;
        this.iconVariant = iconVariant;
        // Each stored item is the result of its clone() call, not the instance the adapter holds.
        this.items = new ArrayList<WidgetItem>(adapter.getCount());
        for (int i = 0; i < adapter.getCount(); ++i) {
            items.add(adapter.getItem(i).clone());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The booleans travel as single bytes. The Parcel constructor reads the fields back in
        // exactly this order, so both must change together.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (expanded ? 1 : 0));
        dest.writeInt(iconDesign);
        dest.writeInt(iconVariant);
        dest.writeList(items);
    }

    private NotificationSettings() {
    }

    private NotificationSettings(Parcel in) {
        enabled = in.readByte() != 0;
        expanded = in.readByte() != 0;
        iconDesign = in.readInt();
        iconVariant = in.readInt();
        // readList appends into this empty list and uses WidgetItem's class loader to rebuild the
        // items.
        items = new ArrayList<>(4);
        in.readList(items, WidgetItem.class.getClassLoader());
    }

    public static final Creator<NotificationSettings> CREATOR = new Creator<NotificationSettings>() {
        @Override
        public NotificationSettings createFromParcel(Parcel source) {
            return new NotificationSettings(source);
        }

        @Override
        public NotificationSettings[] newArray(int size) {
            return new NotificationSettings[size];
        }
    };
}
