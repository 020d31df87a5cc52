/*
 * Stores four home-screen shortcut slots as JSON strings under keys KEY_HOME_SHORTCUT0 to
 * KEY_HOME_SHORTCUT3 in default shared preferences, and builds a default set of four shortcuts for
 * first use.
 */
package ch.garmevio.battery.core.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import app.battery.items.HomeShortcut;
import app.ui.NetworkGeneration;

import ch.garmevio.common.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class HomeShortcuts {

    public static List<HomeShortcut> getDefaultShortcuts(Context context) {
        List<HomeShortcut> shortcuts = new ArrayList<HomeShortcut>(4);
        shortcuts.add(HomeShortcut.forCode(context, 2, 17));
        // The second slot depends on whether the device has telephony.
        if (Tools.hasTelephony()) { 
        	shortcuts.add(HomeShortcut.forCode(context, 2, NetworkGeneration.getTalkTimeUnitCode()));
        } else {
        	shortcuts.add(HomeShortcut.forType(context, 4));
        }
        shortcuts.add(HomeShortcut.forType(context, 6));
        shortcuts.add(HomeShortcut.forType(context, 1));
        return shortcuts;
    }
    
    private static SharedPreferences getPreferences(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context);
	}
    
	/**
	 * Always returns four entries, keeping positions: an unset slot stays in the list as null.
	 */
	public static List<HomeShortcut> loadShortcuts(Context context) {
		List<HomeShortcut> res = new ArrayList<HomeShortcut>(4);
		for (int i = 0; i < 4; i++) {
			String keyValue =  getPreferences(context).getString("KEY_HOME_SHORTCUT" + i, null);
			if (keyValue != null) {
				res.add(HomeShortcut.fromJson(context, keyValue));
			} else {
				res.add(null);
			}
		}
		return res;
	}
	
	/**
	 * Writes only as many slots as the list holds; a null entry stores null, which removes that
	 * key. apply writes to disk asynchronously.
	 */
	public static void saveShortcuts(Context context, List<HomeShortcut> shortcuts) {
		Editor editor = getPreferences(context).edit();
		for (int i = 0; i < shortcuts.size(); i++) {
			if (shortcuts.get(i) != null) {
				editor.putString("KEY_HOME_SHORTCUT" + i, shortcuts.get(i).toJson());
			} else {
				editor.putString("KEY_HOME_SHORTCUT" + i, null);
			}
		}
		editor.apply();
	}
}
