/*
 * A home-screen entry that wraps either one WidgetItem or a predefined pair of them, built through
 * forCode, forCodeAndUuid, forType or fromJson. With one unit, getTitle, getShortTitle, getIcon
 * and getUnitIcon delegate to that unit; with two, they return what the pair constructor stored.
 * getDisplayValues produces one string per unit: an EstimateCalculator estimate for usage units or
 * a BatteryReadings value for sensors, prefixed with the unit's label if any. toJson and fromJson
 * round-trip the entry, single units by type, code and uuid and pairs by type 6 plus the forType
 * subtype.
 */
package app.battery.items;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import app.base.application.AppBase;
import app.battery.format.BatteryReadings;
import app.battery.format.TimeFormat;
import app.chart.estimate.EstimateCalculator;
import app.home.HomeRowBinder.RowTextFormat;

import ch.garmevio.common.tools.BatteryInfo;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeShortcut implements ListItem {

    /**
     * title, shortTitle, icon, pairIcon, compoundCode and the labels are filled only by the pair
     * constructor; for single-unit entries they stay null, 0 or empty.
     */
    private CharSequence title;
    private String shortTitle;
    private int icon;
    private int pairIcon;
    /**
     * units holds one item or two depending on the constructor, and its size selects the branch in
     * the getters and in toJson.
     */
    private List<WidgetItem> units = new ArrayList<>(2);
    private List<String> unitLabels = new ArrayList<>(2);
    private int compoundCode;

    /**
     * Used when the HomeShortcut is one of the predefined compounds
     *
     * @param subtype   the compound code, stored as "Code" in the JSON form
     * @param unit1Type type of the first unit, 2 for a usage unit or 3 for a sensor
     * @param unit1Code level code of the first unit
     * @param unit2Type type of the second unit, 2 for a usage unit or 3 for a sensor
     * @param unit2Code level code of the second unit
     * @param icon      the resource ID of the icon returned by getIcon
     * @param pairIcon  the resource ID of the icon returned by getUnitIcon
     * @param title     the title to be displayed
     */
    private HomeShortcut(Context context, int subtype,
                         int unit1Type, int unit1Code,
                         int unit2Type, int unit2Code,
                         int icon, int pairIcon,
                         CharSequence title, String shortTitle,
                         String unit1Label, String unit2Label) {
        this.compoundCode = subtype;
        this.icon = icon;
        this.pairIcon = pairIcon;
        this.title = title;
        this.shortTitle = shortTitle;
        // Both units are created with a null description, so pair entries carry no uuid.
        units.add(ItemFactory.createItem(context, null, unit1Type, unit1Code, null));
        units.add(ItemFactory.createItem(context, null, unit2Type, unit2Code, null));
        unitLabels.add(unit1Label);
        unitLabels.add(unit2Label);
    }

    private HomeShortcut(Context context, int type, int subtype, String description) {
        // description carries the uuid, which toJson later reads back through getDescription.
        units.add(ItemFactory.createItem(context, null, type, subtype, description));
    }

    /**
     * Returns null in four cases: any other ClassName, a count other than 1 or 2, a pair whose
     * Type is not 6, or a parse or missing-key failure raising JSONException. Example: ClassName
     * HomeShortcutUnit, CountOfUnits 2, Type 6 and Code 3 rebuild the AC and USB charge time pair.
     */
    public static HomeShortcut fromJson(Context context, String json) {
        try {
            JSONObject object = new JSONObject(json);
            String className = object.getString("ClassName");
            if ("HomeShortcutUnit".equals(className)) {
                switch (object.getInt("CountOfUnits")) {
                    case 1:
                        int type = object.getInt("Type");
                        int code = object.getInt("Code");
                        String uuid = null;
                        // Uuid is optional, and without it the entry is built just as forCode
                        // would build it.
                        if (object.has("Uuid")) {
                            uuid = object.getString("Uuid");
                        }
                        return forCodeAndUuid(context, type, code, uuid);
                    case 2:
                        type = object.getInt("Type");
                        code = object.getInt("Code");
                        // type 6 marks a predefined compound of two units
                        switch (type) {
                            case 6:
                                return forType(context, code);
                        }
                        break;
                }
            }
        } catch (JSONException e) {

        }
        return null;
    }

    /**
     * Subtypes 1 to 8 each build one fixed pair: 1 to 7 pair two usage units (type 2), and 8 pairs
     * the temperature and voltage sensors (type 3). Other subtypes return null. The subtype is
     * kept as compoundCode so that toJson can write it back.
     */
    public static HomeShortcut forType(Context context, int subtype) {

        switch (subtype) {
            case 1: {
                return new HomeShortcut(context, subtype,
                        2, 4,
                        2, 5,
                        R.drawable.pair_browsing,
                        R.drawable.pair_browsing,
                        buildPairTitle(context,
                                context.getString(R.string.browsing), "Wi-Fi", context.getString(R.string.mobile)),
                        context.getString(R.string.browsing), "Wi-Fi", context.getString(R.string.mobile));
            }
            case 2:
                return new HomeShortcut(context, subtype,
                        2, 10,
                        2, 11,
                        R.drawable.pair_games,
                        R.drawable.pair_games,
                        buildPairTitle(context,
                                context.getString(R.string.games), "2D", "3D"),
                        context.getString(R.string.games), "2D", "3D");
            // Subtypes 5, 6 and 7 pass a null prefix, so each numbered line of the title shows
            // only the music or video label.
            case 5:
                return new HomeShortcut(context, subtype,
                        2, 2,
                        2, 3,
                        R.drawable.unit_select_both,
                        R.drawable.pair_music_video,
                        buildPairTitle(context,
                                null,
                                context.getString(R.string.just_music),
                                context.getString(R.string.just_video)),
                        context.getString(R.string.media_playback),
                        context.getString(R.string.just_music),
                        context.getString(R.string.just_video));
            case 6:
                return new HomeShortcut(context, subtype,
                        2, 21,
                        2, 25,
                        R.drawable.unit_select_both,
                        R.drawable.pair_music_video_wifi,
                        buildPairTitle(context,
                                null,
                                Tools.concatBidi(context.getString(R.string.just_music), " ", "Wi-Fi"),
                                Tools.concatBidi(context.getString(R.string.just_video), " ", "Wi-Fi")),
                        Tools.concatBidi(context.getString(R.string.media_playback), " ", "Wi-Fi"),
                        context.getString(R.string.just_music),
                        context.getString(R.string.just_video));
            case 7:
                return new HomeShortcut(context, subtype,
                        2, 22,
                        2, 26,
                        R.drawable.unit_select_both,
                        R.drawable.pair_music_video_mobile,
                        buildPairTitle(context,
                                null,
                                Tools.concatBidi(context.getString(R.string.just_music), " ", context.getString(R.string.mobile)),
                                Tools.concatBidi(context.getString(R.string.just_video), " ", context.getString(R.string.mobile))),
                        Tools.concatBidi(context.getString(R.string.media_playback), " ", context.getString(R.string.mobile)),
                        context.getString(R.string.just_music),
                        context.getString(R.string.just_video));
            // The talk time VoIP text serves both as the title prefix and as the short title.
            case 4:
                String title = Tools.concatBidi(context.getString(R.string.talktime), " ", "(VoIP)");
                return new HomeShortcut(context, subtype,
                        2, 18,
                        2, 19,
                        R.drawable.pair_voip,
                        R.drawable.pair_voip,
                        buildPairTitle(context,
                                title,
                                "Wi-Fi",
                                context.getString(R.string.mobile)),
                        title,
                        "Wi-Fi", context.getString(R.string.mobile));
            case 3:
                return new HomeShortcut(context, subtype,
                        2, 9,
                        2, 20,
                        R.drawable.unit_select_both,
                        R.drawable.pair_charge_time,
                        buildPairTitle(context,
                                context.getString(R.string.chargetime), "AC", "USB"),
                        context.getString(R.string.chargetime), "AC", "USB");
            // Sensor values come from BatteryReadings, and the null labels leave them without a
            // prefix in getDisplayValues.
            case 8:
                return new HomeShortcut(context, subtype,
                        3, 3,
                        3, 4,
                        R.drawable.pair_temperature_voltage,
                        R.drawable.pair_temperature_voltage,
                        buildTemperatureVoltageTitle(context),
                        context.getString(R.string.temperature_and_voltage_short),
                        null, null);
        }
        return null;
    }

    public static HomeShortcut forCode(Context context, int type, int subtype) {
        return new HomeShortcut(context, type, subtype, null);
    }

    public static HomeShortcut forCodeAndUuid(Context context, int type, int subtype, String uuid) {
        return new HomeShortcut(context, type, subtype, uuid);
    }

    /**
     * LONG_TEXT yields TimeFormat's fixed text whatever the value, SHORT_NUMBERS formats the value
     * as a duration in milliseconds, and other formats give an empty string.
     */
    private String formatValue(long value, RowTextFormat format) {

        switch (format) {
            case LONG_TEXT:
                return TimeFormat.formatUnsupported(value);
            case SHORT_NUMBERS:
                return TimeFormat.formatDuration(value);
            default:
                return "";
        }
    }

    /**
     * For a pair this returns pairIcon, which can differ from getIcon: subtypes 3, 5, 6 and 7 use
     * a shared selection drawable for getIcon and a specific one here.
     */
    public int getUnitIcon() {
        if (units.size() == 1) return units.get(0).getIcon();
        else return pairIcon;
    }

    /**
     * Uses the application instance as context rather than a caller's. Units of any type other
     * than 2 or 3 give an empty value. A label at the same index is joined before the value with a
     * colon and a space, for example Wi-Fi, colon, space, then the estimate. Single units have no
     * labels, and subtype 8 has null ones.
     */
    public List<String> getDisplayValues(BatteryInfo batteryInfo, RowTextFormat rowTextFormat) {
        AppBase context = AppBase.getInstance();
        List<String> values = new ArrayList<>(2);
        for (int i = 0; i < units.size(); i++) {
            WidgetItem item = units.get(i);
            String value = "";
            if (item.getType() == 2) {
                // The estimate goes to formatValue, which treats it as milliseconds.
                long estimation = EstimateCalculator.estimate(context, item.getLevel(), batteryInfo);
                value = formatValue(estimation, rowTextFormat);
            } else if (item.getType() == 3) {
                value = BatteryReadings.getValueText(context, item.getLevel(), batteryInfo);
            }
            if (i < unitLabels.size() && unitLabels.get(i) != null) {
                value = Tools.concatBidi(unitLabels.get(i), ":", " ", value);
            }
            values.add(value);
        }
        return values;
    }

    @Override
    public int getIcon() {
        if (units.size() == 1) return units.get(0).getIcon();
        else return icon;
    }

    @Override
    public CharSequence getTitle() {
        if (units.size() == 1) return units.get(0).getTitle();
        else return title;
    }

    public CharSequence getShortTitle() {
        if (units.size() == 1) return units.get(0).getTitle();
        else return shortTitle;
    }

    /**
     * Builds a bold heading from add_two_estimations through Html.fromHtml, followed by two
     * numbered lines. With a null prefix the separator is one space, giving 1. unit1; with a
     * prefix it is wrapped in spaces, as in 1. browsing Wi-Fi for subtype 1.
     */
    private static CharSequence buildPairTitle(Context context, String prefix, String unit1, String unit2) {
        String boldText = "<b>" + context.getString(R.string.add_two_estimations) + "</b>";

        String separator = " ";

        if (prefix != null)
            separator = " " + prefix + " ";

        String lineF = Tools.concatBidi("1", ".", separator, unit1);
        String lineS = Tools.concatBidi("2", ".", separator, unit2);

        return TextUtils.concat(Html.fromHtml(boldText), "\n", lineF, "\n", lineS);
    }

    /**
     * Same layout as buildPairTitle, with the add_two_values heading and fixed temperature and
     * voltage lines.
     */
    private static CharSequence buildTemperatureVoltageTitle(Context context) {
        String boldText = "<b>" + context.getString(R.string.add_two_values) + "</b>";
        String mainLine = Tools.concatBidi("1", ".", " ", context.getString(R.string.temperature));
        String secondLine = Tools.concatBidi("2", ".", " ", context.getString(R.string.voltage));
        return TextUtils.concat(Html.fromHtml(boldText), "\n", mainLine, "\n", secondLine);
    }

    /**
     * A single unit writes its type, level and description; with a null description JSONObject.put
     * drops the Uuid key, and fromJson's has check reads it back as null. A pair writes Type 6 and
     * compoundCode, the form fromJson routes to forType. Returns null if the JSON library rejects
     * a value.
     */
    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("ClassName", "HomeShortcutUnit");
            object.put("CountOfUnits", units.size());
            switch (units.size()) {
                case 1:
                    object.put("Type", units.get(0).getType());
                    object.put("Code", units.get(0).getLevel());
                    object.put("Uuid", units.get(0).getDescription());
                    break;
                case 2:
                    object.put("Type", 6);
                    object.put("Code", compoundCode);
            }
            return object.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
