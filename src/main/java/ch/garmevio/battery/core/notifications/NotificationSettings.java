package ch.garmevio.battery.core.notifications;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.battery.items.WidgetItem;

import ch.garmevio.battery.core.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettings implements Parcelable {
    public List<WidgetItem> items;
    public boolean enabled;
    public boolean expanded;
    public int level;
    public int textSize;

    public static NotificationSettings fromSettings(Context context) {
        NotificationSettings result = new NotificationSettings();
        result.enabled = Settings.isNotificationIconOn(context);
        result.expanded = Settings.isNotificationMoreOn(context);
        result.level = Settings.getNotificationIconDesign(context);
        result.textSize = Settings.getNotificationIconVariant(context);
        result.items = Settings.getNotificationUnits(context);
        return result;
    }

    public static int getIconId(Context context, int level, int design, int variant) {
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

    public NotificationSettings(boolean enabled, boolean expanded, int level, int textSize, NotificationItemAdapter adapter) {
        this.enabled = enabled;
        this.expanded = expanded;
        this.level = level;
        this.textSize = textSize;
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
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (expanded ? 1 : 0));
        dest.writeInt(level);
        dest.writeInt(textSize);
        dest.writeList(items);
    }

    private NotificationSettings() {
    }

    private NotificationSettings(Parcel in) {
        enabled = in.readByte() != 0;
        expanded = in.readByte() != 0;
        level = in.readInt();
        textSize = in.readInt();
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
