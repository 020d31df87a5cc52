/*
 * Builds the localized, often colored summary texts shown for alert, data source, plug and
 * temperature preferences. Each method reads stored values through Settings, resolves string
 * resources and returns either a plain String or a SpannableString with color and size spans.
 * Several methods reverse their pieces when the language is right-to-left so marks and labels keep
 * their reading order. Plug summaries pass through Html.fromHtml, where iconGetter turns img tags
 * into scaled drawables. getRingtoneSummary is the only method here that writes a setting back.
 */
package ch.garmevio.battery.core.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import app.base.application.AppBase;
import app.chart.estimate.EstimateSource;

import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AlertTextFormatter {

    /**
     * Arrows are appended to charge and discharge levels in getChargeAlertsSummary and enlarged
     * there.
     */
    private static final String UP_ARROW = Character.toString('\u2191');
    private static final String DOWN_ARROW = Character.toString('\u2193');
    public static final String CHECK_MARK = Character.toString('\u2713');
    public static final String CROSS_MARK = Character.toString('\u2715');
    public static final String BULLET = Character.toString('\u2022');
    private static final int GREEN = Color.rgb(150, 255, 150);
    private static final int ORANGE = Color.rgb(0xFF, 0xA0, 0x00);
    /**
     * Charge levels are drawn in this green; discharge levels use a fixed light red instead.
     */
    private static final int HIGHLIGHT_COLOR = GREEN;
    public static final int GREEN_CHECK_COLOR = Color.rgb(150, 255, 150);
    public static final int RED = Color.rgb(0x78, 0x00, 0x00);
    public static final int GREY = Color.rgb(0x78, 0x78, 0x78);

    /**
     * Puts the dash on the side where the line starts, e.g. "- Text" left-to-right and "Text -"
     * right-to-left.
     */
    private static String withDash(String text) {
        if (Tools.isLtrLanguage()) {
            return "- " + text;
        } else {
            return text + " -";
        }
    }

    /**
     * Resource strings mark the start time as #1 and the end time as #2.
     */
    private static String fillPlaceholders(String source, String hoursFrom, String hoursTill) {
        source = source.replace("#1", hoursFrom).replace("#2", hoursTill);
        return source;
    }

    /**
     * Formatting in UTC makes the stored value read as time past midnight regardless of device
     * zone, e.g. 79200000 ms gives "22:00" or "10:00 PM".
     */
    static String formatTime(long timestamp) {
        String format = Tools.is24HourFormat() ? "HH:mm" : "hh:mm aa";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String s = sdf.format(new Date(timestamp));
        // Drops one leading zero from the hour, e.g. "07:30" becomes "7:30"; the second-character
        // test keeps a lone digit before the colon intact.
        if (s.length() > 1 && s.charAt(0) == '0' && s.charAt(1) != ':') {
            s = s.substring(1);
        }
        return s;
    }

    /**
     * Returns null when neither night nor headphones silence is on, one dashed line when only one
     * is, and both joined by a newline otherwise.
     */
    static CharSequence getAdditionalSettingsSummary(Context context) {

        String line1 = null;
        String line2 = null;

        boolean nightSilence = Settings.isNightSilence(context);
        boolean headphonesSilence = Settings.isHeadphonesSilence(context);

        if (nightSilence) {
            line1 = context.getString(R.string.alert_additional_settings_disabled_time);
            String hoursFrom = formatTime(Settings.getSilenceTime(context, Settings.SilenceBound.FROM));
            String hoursTill = formatTime(Settings.getSilenceTime(context, Settings.SilenceBound.TO));
            line1 = fillPlaceholders(line1, hoursFrom, hoursTill);
            line1 = withDash(line1);
        }
        if (headphonesSilence) {
            line2 = context.getString(R.string.alert_additional_settings_summary_line2);
            line2 = withDash(line2);
        }

        if (line1 == null && line2 == null) {
            return null;
        }

        if (line1 != null && line2 == null) {
            return line1;
        }
        if (line1 == null) {
            return line2;
        }
        return line1 + "\n" + line2;
    }

    static CharSequence getNightSilenceSummary(Context context) {
        String summary = context.getString(R.string.alert_night_silence_summary_time);
        String hoursFrom = formatTime(Settings.getSilenceTime(context, Settings.SilenceBound.FROM));
        String hoursTill = formatTime(Settings.getSilenceTime(context, Settings.SilenceBound.TO));
        summary = fillPlaceholders(summary, hoursFrom, hoursTill);
        return summary;
    }

    /**
     * Falls back to the default-sound label when no type is stored (0) or no URI is saved.
     */
    public static CharSequence getSoundSummary(Context context) {
        int soundType = Settings.getAlertSoundType(context);
        String soundUri = Settings.getAlertSoundUri(context);

        if (soundType == 0 || soundUri == null) {
            return context.getString(R.string.alert_default_sound);
        }

        String prefix = "";
        // A type outside the three ringtone kinds leaves the prefix empty, giving ": title".
        switch (Settings.getAlertSoundType(context)) {
            case RingtoneManager.TYPE_ALARM:
                prefix = context.getString(R.string.alert_select_sound_alarms);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                prefix = context.getString(R.string.alert_select_sound_ringtones);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                prefix = context.getString(R.string.alert_select_sound_notifications);
                break;
        }
        String[] parts = { prefix, ":", " ", getRingtoneTitle(context, soundUri) };
        // Right-to-left reverses the four pieces, e.g. title, " ", ":", prefix.
        if (!Tools.isLtrLanguage()) {
            List<String> ll = Arrays.asList(parts);
            Collections.reverse(ll);
            parts = ll.toArray(new String[] {});
        }
        return Tools.join(parts, "");
    }

    /**
     * @return check or cross mark followed by the label for sound, voice and vibration
     */
    public static CharSequence getSoundStatus(Context context) {
        String soundMark = Settings.isAlertBySound(context) ? CHECK_MARK : CROSS_MARK;
        String voiceMark = Settings.isAlertByVoice(context) ? CHECK_MARK : CROSS_MARK;
        String vibrationMark = Settings.isAlertByVibration(context) ? CHECK_MARK : CROSS_MARK;
        String soundLabel = context.getString(R.string.alert_sound);
        String voiceLabel = context.getString(R.string.alert_voice);
        String vibrationLabel = context.getString(R.string.alert_vibration);
        // Holds mark, label pairs in order; reversing the whole list for right-to-left turns each
        // pair into label, mark and reverses the pair order, so the loop below still joins
        // neighbours. Left-to-right yields e.g. "✓Sound  ✕Voice  ✓Vibration  ".
        List<String> pairs = new ArrayList<String>(3);
        pairs.add(soundMark);
        pairs.add(soundLabel);
        pairs.add(voiceMark);
        pairs.add(voiceLabel);
        pairs.add(vibrationMark);
        pairs.add(vibrationLabel);

        if (!Tools.isLtrLanguage()) {
            Collections.reverse(pairs);
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.size() / 2; i++) {
            sb.append(pairs.get(i * 2) + pairs.get(i * 2 + 1) + "  ");
        }
        String preview = sb.toString();
        SpannableString res = new SpannableString(preview);

        // Disabled labels are greyed at the first occurrence of their text, so a label that also
        // appears inside an earlier label would grey the wrong span.
        if (!Settings.isAlertBySound(context)) {
            res.setSpan(new ForegroundColorSpan(GREY), preview.indexOf(soundLabel), preview.indexOf(soundLabel) + soundLabel.length(), 0);
        }

        if (!Settings.isAlertByVoice(context)) {
            res.setSpan(new ForegroundColorSpan(GREY), preview.indexOf(voiceLabel), preview.indexOf(voiceLabel) + voiceLabel.length(), 0);
        }

        if (!Settings.isAlertByVibration(context)) {
            res.setSpan(new ForegroundColorSpan(GREY), preview.indexOf(vibrationLabel), preview.indexOf(vibrationLabel) + vibrationLabel.length(), 0);
        }

        // Colors every check mark green and every cross red; a color of 0 means the character is
        // left as is.
        for (int i = 0; i < res.length(); i++) {
            char c = res.charAt(i);
            String s = Character.toString(c);
            int color = 0;
            if (s.equals(CHECK_MARK)) {
                color = GREEN_CHECK_COLOR;
            }
            if (s.equals(CROSS_MARK)) {
                color = RED;
            }

            if (color != 0) {
                res.setSpan(new ForegroundColorSpan(color), i, i + 1, 0);
            }
        }

        return res;
    }

    /**
     * Produces a heading line, then a mark and a label for the estimate mode, all tinted by mode:
     * modes 4 and 5 orange with a cross, modes 1 to 3 green with a check.
     */
    public static CharSequence getDataSourceLabel(Context context) {
        String descr = context.getString(R.string.data_source) + "\n";
        int len = descr.length();
        String descrFull = descr;
        // For any mode outside 1 to 5 these stay -1 (opaque white as ARGB), no mark is added, and
        // only the heading is shown in white.
        int color = -1;
        String markFull = null;
        int markColor = -1;

        int mode = EstimateSource.resolveMode(context);
        switch (mode) {
            case 5:
                color = ORANGE;
                markColor = 0xFFCC4821;
                markFull = CROSS_MARK;
                descrFull += markFull + context.getString(R.string.data_source_average);
                break;
            case 4:
                color = ORANGE;
                markColor = 0xFFCC4821;
                markFull = CROSS_MARK;
                descrFull += markFull + context.getString(R.string.data_source_part_calibrated_average);
                break;
            case 3:
                color = GREEN;
                markColor = 0xFF78A045;
                markFull = CHECK_MARK;
                descrFull += markFull + context.getString(R.string.data_source_community);
                break;
            case 2:
                color = GREEN;
                markColor = 0xFF78A045;
                markFull = CHECK_MARK;
                descrFull += markFull + context.getString(R.string.data_source_part_calibrated_community);
                break;
            case 1:
                color = GREEN;
                markColor = 0xFF78A045;
                markFull = CHECK_MARK;
                descrFull += markFull + context.getString(R.string.data_source_calibrated);
                break;
        }

        SpannableString res = new SpannableString(descrFull);
        res.setSpan(new ForegroundColorSpan(color), 0, res.length(), 0);
        // len is the heading length including the newline, so the mark character sits exactly at
        // index len and gets its own darker color.
        if (null != markFull && res.length() > len) {
            res.setSpan(new ForegroundColorSpan(markColor), len, len + 1, 0);
        }
        return res;
    }

    public static CharSequence getCloseWhenUnpluggingLabel(Context context) {
        String[] values = context.getResources().getStringArray(R.array.close_when_unplugging_values);
        String[] entries = context.getResources().getStringArray(R.array.close_when_unplugging_entries);
        String currValue = Settings.getCloseWhenUnpluggingValue(context);

        // values and entries are parallel arrays; an unknown value gives index -1, whose
        // out-of-bounds exception is caught and turned into an empty label.
        int idx = Arrays.asList(values).indexOf(currValue);
        try {
            return entries[idx];
        } catch (Exception e) {
            return "";
        }
    }

    public static CharSequence getOpenWhenPluggingSummary(Context context) {
        String part1 = Tools.concatBidi(context.getString(R.string.settings_open_when_plugging_short), ":", " ",
                getConnectorIcons(context));
        String part2 = Tools.concatBidi(context.getString(R.string.close), ":", " ",
                getCloseWhenUnpluggingLabel(context).toString());

        // Two bidi-ordered lines joined by a line break; the img tags from getConnectorIcons are
        // resolved through iconGetter.
        return Html.fromHtml("<html><body>" + part1 + "<br>" + part2 + "</body></html>", iconGetter, null);
    }

    private static String getConnectorIcons(Context context) {
        StringBuilder sb = new StringBuilder();
        boolean ac = Settings.isOpenWhenConnectingAc(context);
        boolean usb = Settings.isOpenWhenConnectingUsb(context);
        boolean wireless = Settings.isOpenWhenConnectingWireless(context);
        // With no plug type selected the text "never" replaces the icons.
        if (!ac && !usb && !wireless) {
            sb.append(context.getString(R.string.settings_close_when_uplugging_never));
        } else {
            // <img> tags are resolved to icons by iconGetter in Html.fromHtml
            if (ac) {
                sb.append("<img src=\"ac\"/>");
            }
            if (usb) {
                sb.append("<img src=\"usb\"/>");
            }
            if (wireless) {
                sb.append("<img src=\"wireless\"/>");
            }
        }

        return sb.toString();
    }

    /**
     * Maps the three img sources to plug drawables scaled to two thirds, e.g. 48x48 becomes 32x32;
     * any other source yields null.
     */
    private static Html.ImageGetter iconGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            int id = 0;
            switch (source) {
                case "ac":
                    id = R.drawable.pref_icon_plug_ac_padding;
                    break;
                case "usb":
                    id = R.drawable.pref_icon_plug_usb_padding;
                    break;
                case "wireless":
                    id = R.drawable.pref_icon_plug_wireless_padding;
                    break;
            }

            if (id != 0) {

                Drawable drawable = AppBase.getInstance().getResources().getDrawable(id);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * 2 / 3, drawable.getIntrinsicHeight() * 2 / 3);
                return drawable;
            } else {
                return null;
            }
        }
    };

    /**
     * @return title of the selected sound if its type matches the given radio button type, otherwise an empty string
     */
    public static CharSequence getRingtoneSummary(Context context, int radioButtonPurposeType) {
        // Type 0 means no sound type is selected, so no radio button shows a title.
        int soundType = Settings.getAlertSoundType(context);
        if (radioButtonPurposeType == 0 || soundType != radioButtonPurposeType) {
            return "";
        }
        String soundUri = Settings.getAlertSoundUri(context);
        if (soundUri != null) {
            return getRingtoneTitle(context, soundUri);
        }
        // no sound stored for this type, reset the type
        Settings.setAlertSoundType(context, 0);
        return "";
    }

    /**
     * Checked icon when the stored sound type equals the button's type, including type 0.
     */
    public static int getRadioIcon(Context context, int radioButtonPurposeType) {
        int soundType = Settings.getAlertSoundType(context);
        if (soundType == radioButtonPurposeType) {
            return R.drawable.pref_icon_radiobutton_checked_padding;
        }
        return R.drawable.pref_icon_radiobutton_unchecked_padding;
    }

    /**
     * Returns an empty title when no ringtone can be resolved from the URI.
     */
    private static String getRingtoneTitle(Context context, String uri) {
        Uri soundUri = Uri.parse(uri);
        String title = "";
        if (soundUri != null) {
            Ringtone rt = RingtoneManager.getRingtone(context, soundUri);
            if (rt != null) {
                title = rt.getTitle(context);
            }
        }
        return title;
    }

    /**
     * Lists charge levels first, then discharge levels, recording each label's start and end so it
     * can be colored afterwards.
     */
    public static CharSequence getChargeAlertsSummary(Context context, boolean showArrows, boolean newLineIfLongLine) {
        if (!Settings.hasChargeAlerts(context)) {
            return context.getString(R.string.charge_alerts_disabled);
        }

        List<Point> spans = new ArrayList<Point>();
        List<String> labels = new ArrayList<String>();
        List<Integer> directions = new ArrayList<Integer>();

        List<Integer> chargeAlertLevels = Settings.getChargeAlertLevels(context);
        List<Integer> dischargeAlertLevels = Settings.getDischargeAlertLevels(context);

        for (int i = 0; i < chargeAlertLevels.size(); i++) {
            labels.add("" + chargeAlertLevels.get(i) + (showArrows ? UP_ARROW : ""));
            directions.add(1);
        }

        for (int i = 0; i < dischargeAlertLevels.size(); i++) {
            labels.add("" + dischargeAlertLevels.get(i) + (showArrows ? DOWN_ARROW : ""));
            directions.add(-1);
        }

        String res = "";
        for (int i = 0; i < labels.size(); i++) {
            spans.add(new Point(res.length(), res.length() + labels.get(i).length()));
            res += labels.get(i);
            // last
            boolean isLast = i == labels.size() - 1;
            // last in charge
            boolean isLastInCharge = i == (chargeAlertLevels.size() - 1);
            boolean breakLine = newLineIfLongLine && isLastInCharge;
            // With charge [80, 90], discharge [20], arrows and line breaking on, the result is
            // "80↑, 90↑\n20↓".
            if (!isLast) {
                if (breakLine) {
                    res += "\n";
                } else {
                    res += ", ";
                }
            }
        }

        SpannableString ss = new SpannableString(res);

        for (int i = 0; i < spans.size(); i++) {
            Point point = spans.get(i);
            int highlight = directions.get(i) > 0 ? HIGHLIGHT_COLOR : 0xFFFF8888;
            ss.setSpan(new ForegroundColorSpan(highlight), point.x, point.y, 0);
        }

        char UP = UP_ARROW.charAt(0);
        char DOWN = DOWN_ARROW.charAt(0);

        // Scans the finished text and enlarges each arrow to 1.2 times the text size.
        for (int j = 0; j < ss.length(); j++) {
            char c = ss.charAt(j);
            if (c == UP || c == DOWN) {
                RelativeSizeSpan span = new RelativeSizeSpan(1.2f);
                ss.setSpan(span, j, j + 1, 0);
            }
        }

        return ss;
    }

    public static CharSequence getTemperatureUnit(Context context) {
        // 0 selects Celsius; any other stored value shows Fahrenheit.
        int unit = Settings.getTemperatureUnit(context);
        return context.getString(unit == 0 ? R.string.settings_temperature_unit_celsius
                : R.string.settings_temperature_unit_fahrenheit);
    }
}
