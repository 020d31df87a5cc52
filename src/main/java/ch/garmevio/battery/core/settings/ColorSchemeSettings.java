/*
 * Persists the chosen color scheme and custom schemes in default shared preferences, with keys
 * built from templates where #1 is a scheme name and #2 a color number of 0, 50 or 100. A custom
 * scheme is stored as a color count plus a color and picker x and y for each color number.
 * Whenever the current name or a saved scheme changes, ColorSchemeHelper drops its cached Theme,
 * sends a local color_scheme_changed broadcast and forces widget and notification refreshes.
 * migrateOldCustomColor moves a legacy single custom color into this layout.
 */
package ch.garmevio.battery.core.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PointF;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.base.application.AppBase;
import app.chart.colors.ColorSchemes;
import app.chart.colors.CustomColorScheme;
import app.theme.Theme;

import ch.garmevio.battery.core.notifications.NotificationServiceManager;
import ch.garmevio.battery.core.widgets.BatteryWidgetProvider;

public class ColorSchemeSettings {

    private enum PickerAxis {
        X,
        Y
    }

    public static class ColorSchemeHelper {

        /**
         * Null until first read and again after each invalidation; getCachedScheme then reloads it
         * from the stored name.
         */
        private static Theme cachedScheme = null;

        public static Theme getCachedScheme() {
            if (cachedScheme == null) {
                cachedScheme = ColorSchemes.findScheme(getCurrentSchemeName());
            }
            return cachedScheme;
        }

        public static void invalidateCache() {
            // Cleared before broadcasting and forcing updates, so anything those trigger that
            // calls getCachedScheme reloads the new scheme.
            cachedScheme = null;
            Intent intent = new Intent("color_scheme_changed");
            LocalBroadcastManager.getInstance(AppBase.getInstance())
                    .sendBroadcast(intent);

            // Force updates
            BatteryWidgetProvider.sendForceUpdate(AppBase.getInstance());
            NotificationServiceManager.refreshService();
        }

        public static void setCurrentScheme(Theme colorScheme) {
            setCurrentSchemeName(colorScheme.getName());
        }
    }

    public static int getEditingColorNumber(String name, int defaultValue) {
        return getPreferences().getInt("KEY_CUSTOM_SCHEME_#1_IS_EDITING_COLOR_NUMBER".replace("#1", name), defaultValue);
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());
    }

    public static boolean isEditingTempSaved(String name) {
        return getPreferences().getBoolean("KEY_CUSTOM_SCHEME_#1_IS_EDITING_TEMP_SAVED".replace("#1", "" + name), false);
    }

    public static CustomColorScheme loadScheme(String key, String title) {
        // A count of 0 means nothing was saved under this key, so null is returned instead of an
        // empty scheme.
        int count = getPreferences().getInt("KEY_CUSTOM_SCHEME_#1_COLOR_COUNT".replace("#1", key), 0);
        if (count > 0) {
            int[] colors = readColors(key, count);
            PointF[] pickerPoints = readPickerPoints(key, count);
            return new CustomColorScheme(key, title, colors, pickerPoints);
        } else {
            return null;
        }
    }

    public static void setCurrentSchemeName(String colorSchemeName) {
        Editor editor = getPreferences().edit();
        editor.putString("KEY_CURRENT_SCHEME_NAME", colorSchemeName);
        // Committed synchronously before invalidating, so the cache reload reads the new name.
        editor.commit();
        ColorSchemeHelper.invalidateCache();
    }

    public static String getCurrentSchemeName() {
        return getPreferences().getString("KEY_CURRENT_SCHEME_NAME", ColorSchemes.getDefaultScheme().getName());
    }

    private static int[] readColors(String key, int count) {
        int[] colors;
        // A count of 1 reads only color number 0; any other count reads exactly three colors at 0,
        // 50 and 100, and a missing key reads as 0.
        if (count == 1) {
            colors = new int[] {
                    getPreferences().getInt(customSchemeColorKey(key, 0), 0)
            };
        } else {
            colors = new int[] {
                    getPreferences().getInt(customSchemeColorKey(key, 0), 0),
                    getPreferences().getInt(customSchemeColorKey(key, 50), 0),
                    getPreferences().getInt(customSchemeColorKey(key, 100), 0)
            };
        }
        return colors;
    }

    private static String customSchemeColorKey(String name, int colorNumber) {
        return "KEY_CUSTOM_SCHEME_#1_VALUE_#2".replace("#1", name).replace("#2", "" + colorNumber);
    }

    private static String customSchemePickerKey(String name, int colorNumber, PickerAxis axis) {
        String keyTemplate = axis == PickerAxis.X ? "KEY_CUSTOM_SCHEME_#1_PICKER_X_#2" : "KEY_CUSTOM_SCHEME_#1_PICKER_Y_#2";
        return keyTemplate.replace("#1", name).replace("#2", "" + colorNumber);
    }

    private static PointF[] readPickerPoints(String key, int colorCount) {
        PointF[] pickerPoints = new PointF[colorCount];
        for (int i = 0; i < colorCount; i++) {
            // Index i maps to color number i*50, e.g. 0, 50, 100 for three colors.
            int colorNumber = i * 50;
            String keyX = customSchemePickerKey(key, colorNumber, PickerAxis.X);
            String keyY = customSchemePickerKey(key, colorNumber, PickerAxis.Y);
            // If either axis is missing the point falls back to (0, 0) rather than mixing a stored
            // and a default value.
            if (!getPreferences().contains(keyX) || !getPreferences().contains(keyY)) {
                pickerPoints[i] = new PointF(0, 0);
                continue;
            }
            float x = getPreferences().getFloat(keyX, 0);
            float y = getPreferences().getFloat(keyY, 0);
            pickerPoints[i] = new PointF(x, y);
        }

        return pickerPoints;
    }

    /**
     * pickerPoints must be at least as long as colors; keys beyond the new count are not removed,
     * but the stored count keeps them from being read.
     */
    private static void saveColors(String name, int[] colors, PointF[] pickerPoints) {
        Editor editor = getPreferences().edit();
        int count = colors.length;
        editor.putInt("KEY_CUSTOM_SCHEME_#1_COLOR_COUNT".replace("#1", name), count);
        for (int i = 0; i < count; i++) {
            int colorNumber = i * 50;
            editor.putInt(customSchemeColorKey(name, colorNumber), colors[i]);
            editor.putFloat(customSchemePickerKey(name, colorNumber, PickerAxis.X), pickerPoints[i].x);
            editor.putFloat(customSchemePickerKey(name, colorNumber, PickerAxis.Y), pickerPoints[i].y);
        }
        editor.commit();

    }

    public static void saveScheme(String name, CustomColorScheme colorScheme) {
        saveColors(name, colorScheme.getColors(), colorScheme.getPoints());
        // Invalidates after the colors are committed so listeners see the saved scheme.
        ColorSchemeHelper.invalidateCache();
    }

    public static void setEditingTempSaved(String name, boolean tempSaved) {
        String key = "KEY_CUSTOM_SCHEME_#1_IS_EDITING_TEMP_SAVED".replace("#1", "" + name);
        Editor editor = getPreferences().edit();
        editor.putBoolean(key, tempSaved);
        editor.commit();
    }

    public static void setEditingColorNumber(String name, int editingColorNumber) {
        String key = "KEY_CUSTOM_SCHEME_#1_IS_EDITING_COLOR_NUMBER".replace("#1", name);
        Editor editor = getPreferences().edit();
        editor.putInt(key, editingColorNumber);
        editor.commit();
    }

    public static void migrateOldCustomColor() {
        // The legacy flag key acts as the migration marker; removing it at the end keeps later
        // calls from migrating again.
        if (getPreferences().contains("KEY_BATTERY_CUSTOM_COLOR")) {
            Editor editor = getPreferences().edit();
            boolean customColor = getPreferences().getBoolean("KEY_BATTERY_CUSTOM_COLOR", false);
            int customValue = getPreferences().getInt("KEY_BATTERY_CUSTOM_COLOR_VALUE", 0);
            float x = getPreferences().getFloat("KEY_COLOR_PICKER_X", 0);
            float y = getPreferences().getFloat("KEY_COLOR_PICKER_Y", 0);
            int[] colors = new int[] { customValue };
            PointF[] pickerPoints = new PointF[] { new PointF(x, y) };
            String customName = ColorSchemes.getDefaultKey();
            // The old single color becomes a one-color scheme stored under the default custom key.
            saveColors(customName, colors, pickerPoints);
            // The migrated scheme becomes current only if the legacy custom color was switched on;
            // otherwise the default scheme is selected.
            setCurrentSchemeName(customColor ? customName : ColorSchemes.getDefaultScheme().getName());
            editor.remove("KEY_BATTERY_CUSTOM_COLOR");
            editor.remove("KEY_BATTERY_CUSTOM_COLOR_VALUE");
            editor.remove("KEY_COLOR_PICKER_X");
            editor.remove("KEY_COLOR_PICKER_Y");
            editor.commit();
        }

    }
}
