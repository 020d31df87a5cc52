/*
 * Saves a GraphState as Gson JSON under one key of the named preferences file and reads it back.
 * An empty stored string yields null, so callers fall back to the default chart. The enum has no
 * constants, so it is never instantiated.
 */
package ch.garmevio.battery.core.graph;

import ch.garmevio.common.tools.Tools;

import com.google.gson.Gson;

public enum GraphStatePrefs {
    ;

    private static final Gson gson = new Gson();

    public static GraphState loadState(String prefsName) {
        String stringPref = Tools.getPreference(prefsName, "BatteryStatePref", String.class);
        return !stringPref.isEmpty() ? gson.fromJson(stringPref, GraphState.class) : null;
    }

    public static void saveState(String prefsName, GraphState graphState) {
        Tools.putPreference(prefsName, "BatteryStatePref", gson.toJson(graphState));
    }
}
