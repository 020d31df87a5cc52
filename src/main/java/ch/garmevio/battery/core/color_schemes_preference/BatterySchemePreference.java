/*
 * Builds the preference summary from the cached color scheme: its title followed by eleven glyphs,
 * each tinted with the scheme's color sampled at evenly spaced points from 0 to 1.
 */
package ch.garmevio.battery.core.color_schemes_preference;

import android.content.Context;
import android.preference.Preference;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import app.theme.Theme;

import ch.garmevio.battery.core.settings.ColorSchemeSettings;

public class BatterySchemePreference extends Preference {

    private static final String SQUARE_CHAR = Character.toString((char) 9632);
    private static final String BAR_CHAR = Character.toString((char) 9644);

    public BatterySchemePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BatterySchemePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        Theme scheme = ColorSchemeSettings.ColorSchemeHelper.getCachedScheme();
        String text = scheme.getTitle() + "  ";

        final int count = 11;
        int[] strokeBegin = new int[count];
        int[] strokeColor = new int[count];

        // Add squares of appropriate color

        for (int i = 0; i <= 10; ++i) {
            // The offset is taken before appending so that each span covers exactly its own glyph.
            strokeBegin[i] = text.length();

            text += SQUARE_CHAR;
            // Samples at 0.0, 0.1, ... 1.0; for i = 5, 10 * 5 / 100f gives 0.5.
            strokeColor[i] = scheme.getColor(10 * i / 100f);
        }

        SpannableString string = new SpannableString(text);

        for (int i = 0; i < count; ++i) {
            // Each span starts at the recorded offset and runs for the glyph's length, so the
            // title and the spaces after it stay untinted.
            string.setSpan(new ForegroundColorSpan(strokeColor[i]), strokeBegin[i], strokeBegin[i] + SQUARE_CHAR.length(), 0);
        }

        return string;
    }

}
