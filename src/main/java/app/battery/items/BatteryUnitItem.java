/*
 * A usage-estimate row in the widget lists, reporting type 2 and identified by a level code from 1
 * to 26. getUnitTitle turns the code into a localized activity name, several of them joined by
 * Tools.concatBidi with a fixed network or charger tag. getIcon maps the same code to a drawable.
 * HomeShortcut combines pairs of these codes into compound rows and passes their levels to
 * EstimateCalculator. The title is computed in the constructor, and only level 24 is recomputed
 * later, through refreshTitle.
 */
package app.battery.items;

import android.content.Context;

import ch.garmevio.common.tools.BatteryInfo;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

public class BatteryUnitItem extends WidgetItem {

    /**
     * batteryInfo is read only for level 24, and it may be null.
     */
    public BatteryUnitItem(int level, Context context, BatteryInfo batteryInfo) {
        this.level = level;
        this.title = getUnitTitle(level, context, batteryInfo);
    }

    /**
     * Public and static, so a title can be built without an item. Codes outside 1 to 26 leave the
     * title empty.
     */
    public static String getUnitTitle(int level, Context context, BatteryInfo batteryInfo) {
        String title = "";
        switch (level) {
            case 1:
                title = context.getString(R.string.standby);
                break;
            case 2:
                title = context.getString(R.string.music);
                break;
            case 3:
                title = context.getString(R.string.video);
                break;
            // Levels 4 and 5 are browsing over Wi-Fi and over mobile data, and
            // HomeShortcut.forType subtype 1 pairs them.
            case 4:
                title = Tools.concatBidi(context.getString(R.string.browsing), " ", "Wi-Fi");
                break;
            case 5:
                title = Tools.concatBidi(context.getString(R.string.browsing), " ", context.getString(R.string.mobile));
                break;
            // Levels 6 to 8 are talk time per network generation, and they share one icon in
            // getIcon.
            case 6:
                title = Tools.concatBidi(context.getString(R.string.talktime), " ", "2G");
                break;
            case 7:
                title = Tools.concatBidi(context.getString(R.string.talktime), " ", "3G");
                break;
            case 8:
                title = Tools.concatBidi(context.getString(R.string.talktime), " ", "4G");
                break;
            // Levels 9 and 20 are charge time on AC and on USB, paired by forType subtype 3.
            case 9:
                title = Tools.concatBidi(context.getString(R.string.chargetime), " ", "AC");
                break;
            case 10:
                title = context.getString(R.string.games2d);
                break;
            case 11:
                title = context.getString(R.string.games3d);
                break;
            case 12:
                title = context.getString(R.string.reading_books);
                break;
            case 13:
                title = context.getString(R.string.gpsnav);
                break;
            case 14:
                title = context.getString(R.string.videochat);
                break;
            case 15:
                title = context.getString(R.string.takephotos);
                break;
            case 16:
                title = context.getString(R.string.videorecord);
                break;
            case 17:
                title = context.getString(R.string.led_flashlight);
                break;
            // Levels 18 and 19 put VoIP between talk time and the network tag, giving concatBidi
            // five parts; forType subtype 4 pairs them.
            case 18:
                title = Tools.concatBidi(context.getString(R.string.talktime), " ", "VoIP", " ", "Wi-Fi");
                break;
            case 19:
                title = Tools.concatBidi(context.getString(R.string.talktime), " ", "VoIP", " ", context.getString(R.string.mobile));
                break;
            case 20:
                title = Tools.concatBidi(context.getString(R.string.chargetime), " ", "USB");
                break;
            // Levels 21, 22, 25 and 26 are online music and online video over Wi-Fi or mobile;
            // forType pairs 21 with 25 and 22 with 26.
            case 21:
                title = Tools.concatBidi(context.getString(R.string.online_music), " ", "Wi-Fi");
                break;
            case 22:
                title = Tools.concatBidi(context.getString(R.string.online_music), " ", context.getString(R.string.mobile));
                break;
            case 23:
                title = context.getString(R.string.record_voice);
                break;
            // Level 24 is the only title that reads batteryInfo: null gives the neutral label,
            // plug type 0 the drain label, and any other plug type the charge label.
            case 24:
                if (batteryInfo == null) {
                    title = context.getString(R.string.current_usage);
                } else if (batteryInfo.getPluggedType() == 0) title = context.getString(R.string.current_usage_drain);
                else title = context.getString(R.string.current_usage_charge);
                break;
            case 25:
                title = Tools.concatBidi(context.getString(R.string.online_video), " ", "Wi-Fi");
                break;
            case 26:
                title = Tools.concatBidi(context.getString(R.string.online_video), " ", context.getString(R.string.mobile));
                break;
        }
        return title;
    }

    /**
     * Type 2 is what HomeShortcut.getDisplayValues checks to send a unit to EstimateCalculator.
     */
    @Override
    public int getType() {
        return 2;
    }

    /**
     * Codes without a drawable, such as those above 26, return 0, so ItemAdapter draws no icon
     * column.
     */
    @Override
    public int getIcon() {
        int icon = 0;
        switch (level) {
            case 1:
                icon = R.drawable.unit_standby;
                break;
            case 2:
                icon = R.drawable.unit_music;
                break;
            case 3:
                icon = R.drawable.unit_video;
                break;
            case 4:
                icon = R.drawable.unit_browsing_wifi;
                break;
            case 5:
                icon = R.drawable.unit_browsing_mobile;
                break;
            case 6:
            case 7:
            case 8:
                icon = R.drawable.unit_talk;
                break;
            case 9:
                icon = R.drawable.unit_charge_ac;
                break;
            case 10:
                icon = R.drawable.unit_games_2d;
                break;
            case 11:
                icon = R.drawable.unit_games_3d;
                break;
            case 12:
                icon = R.drawable.unit_reading;
                break;
            case 13:
                icon = R.drawable.unit_gps;
                break;
            case 14:
                icon = R.drawable.unit_video_chat;
                break;
            case 15:
                icon = R.drawable.unit_take_photos;
                break;
            case 16:
                icon = R.drawable.unit_record_video;
                break;
            case 17:
                icon = R.drawable.unit_flashlight;
                break;
            case 18:
                icon = R.drawable.unit_voip_wifi;
                break;
            case 19:
                icon = R.drawable.unit_voip_mobile;
                break;
            case 20:
                icon = R.drawable.unit_charge_usb;
                break;
            case 21:
                icon = R.drawable.unit_music_wifi;
                break;
            case 22:
                icon = R.drawable.unit_music_mobile;
                break;
            case 23:
                icon = R.drawable.unit_record_voice;
                break;
            case 24:
                icon = R.drawable.unit_current_usage;
                break;
            case 25:
                icon = R.drawable.unit_video_wifi;
                break;
            case 26:
                icon = R.drawable.unit_video_mobile;
                break;
        }
        return icon;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Passing a null batteryInfo resets level 24 to the neutral current usage title.
     */
    public void refreshTitle(Context context, BatteryInfo batteryInfo) {
        // only the current usage title depends on the charging state
        if (level == 24)
            this.title = getUnitTitle(level, context, batteryInfo);
    }
}
