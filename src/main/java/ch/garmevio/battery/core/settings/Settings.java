/*
 * Reads and writes the app's user settings in the default SharedPreferences through static getters
 * and setters, and also hosts the preference screen that edits them. On creation the activity
 * inflates the settings XML, adds one row per 5% alert level, wires click handlers, hides rows the
 * device can't use and fills in summaries. Two paths keep those summaries current: a
 * SharedPreferences change listener that refreshes groups of summaries by key, and a local
 * "charge_level_changed_broadcast" receiver that is active only between onResume and onPause. Some
 * getters also move older stored values to their newer keys the first time they are read.
 */
package ch.garmevio.battery.core.settings;

import android.app.TimePickerDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TimePicker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.base.activity.BasePreferenceActivity;
import app.base.application.AppBase;
import app.store.StoreLauncher;
import app.home.HomeActivityBase;
import app.battery.items.ItemFactory;
import app.battery.items.WidgetItem;
import app.sync.StoredChargeTimes;
import app.ui.TemperatureUtils;

import ch.garmevio.battery.core.calibrate_activities.CalibrationCenter;
import ch.garmevio.battery.core.charge_level_alerts.AlertLevelsHeaderPreference;
import ch.garmevio.battery.core.charge_level_alerts.AllLevelsPreference;
import ch.garmevio.battery.core.charge_level_alerts.ChargeAlertPlayer;
import ch.garmevio.battery.core.charge_level_alerts.OneLevelPreference;
import ch.garmevio.battery.core.color_schemes_preference.BatterySchemePreferenceActivity;
import ch.garmevio.battery.core.notifications.NotificationItemFactory;
import ch.garmevio.battery.core.notifications.NotificationServiceManager;
import ch.garmevio.battery.core.services.ServiceManager;
import ch.garmevio.battery.core.wallpaper.BatteryWallpaperService;
import ch.garmevio.battery.core.widgets.BatteryWidgetProvider;
import ch.garmevio.common.components.SliderPreference;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The activity is its own listener for preference writes, which it registers in onCreate and drops
 * in onDestroy, and for clicks, which it registers per key in onCreate.
 */
public class Settings extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Receives the local broadcast sent by setChargeAlerts and setDischargeAlerts, so toggling a
	 * level row updates the level and overview summaries while the screen is visible.
	 */
	private BroadcastReceiver chargeLevelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshPreferenceSummary("KEY_SELECT_ALERTS_LEVELS");
			refreshPreferenceSummary("KEY_CHARGE_ALERTS");
			ServiceManager.ensureChargeAlertsService(Settings.this);
		}
	};

	/**
	 * Silence times are stored as milliseconds since midnight; one hour is 3,600,000 ms and one
	 * minute is 60,000 ms, both well within int range.
	 */
	private static final int HOUR = 60 * 60 * 1000;
	private static final int MINUTE = 60 * 1000;

	public enum SilenceBound {
		FROM, TO
	}

	/**
	 * A single time-set listener serves both bounds, so showTimePicker records here which bound
	 * the open dialog edits before showing it.
	 */
	private SilenceBound pendingSilenceBound;

	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// For example, 22:30 becomes 22 * 3,600,000 + 30 * 60,000 = 81,000,000 ms. The write
			// then reaches onSharedPreferenceChanged, which refreshes the silence summaries.
			setSilenceTime(getApplicationContext(), pendingSilenceBound, hourOfDay * HOUR + minute * MINUTE);
		}
	};

	private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar v) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar v) {
		}

		@Override
		public void onProgressChanged(SeekBar v, int progress, boolean user) {
			// Every progress change is saved, whether or not the user made it, and setAlertVolume
			// caps it at getMaxVolume.
			setAlertVolume(v.getContext(), progress);
		}
	};

	/*
	 * Getters
	 */

	public static boolean isAlertingEnabled(Context context) {
		// True only when at least one charge or discharge level is on and at least one of sound,
		// voice or vibration is enabled.
		return hasChargeAlerts(context) && (isAlertBySound(context) || isAlertByVoice(context) || isAlertByVibration(context));
	}

	public static boolean isAlertBySound(Context context) {
		// Sound, vibration and voice all count as enabled until the user stores a value.
		return getPrefs(context).getBoolean("KEY_ALERT_BY_SOUND", true);
	}

	public static boolean isAlertByVibration(Context context) {
		return getPrefs(context).getBoolean("KEY_ALERT_BY_VIBRATION", true);
	}

	public static boolean isAlertByVoice(Context context) {
		return getPrefs(context).getBoolean("KEY_ALERT_BY_VOICE", true);
	}

	public static boolean isNotificationIconOn(Context context) {
		// Migration case: the single legacy key exists and neither new key does. Both new keys
		// then get the legacy value and the legacy key is removed, so later calls take the else
		// branch.
		if(getPrefs(context).contains("KEY_NOTIFICATIONS_ON") &&
				!getPrefs(context).contains("KEY_NOTIFICATION_ICON_ON") &&
				!getPrefs(context).contains("KEY_NOTIFICATION_MORE_ON")) {
			boolean b = getPrefs(context).getBoolean("KEY_NOTIFICATIONS_ON", false);
			migrateNotificationSettings(context, b);
			return b;
		}
		else {
			// When nothing is stored, the default comes from NotificationItemFactory rather than a
			// fixed value.
			return getPrefs(context).getBoolean("KEY_NOTIFICATION_ICON_ON", NotificationItemFactory.isCompactAllowed());
		}
	}

	public static int getNotificationIconVariant(Context context) {
		return getPrefs(context).getInt("KEY_NOTIFICATION_ICON_VARIANT",
				NotificationItemFactory.getSizeClass());
	}

	public static boolean isNotificationMoreOn(Context context) {
		// Same migration check as isNotificationIconOn; whichever getter runs first performs it,
		// and the other then finds the new keys.
		if(getPrefs(context).contains("KEY_NOTIFICATIONS_ON") &&
				!getPrefs(context).contains("KEY_NOTIFICATION_ICON_ON") &&
				!getPrefs(context).contains("KEY_NOTIFICATION_MORE_ON")) {
			boolean b = getPrefs(context).getBoolean("KEY_NOTIFICATIONS_ON", false);
			migrateNotificationSettings(context, b);
			return b;
		}
		else {
			return getPrefs(context).getBoolean("KEY_NOTIFICATION_MORE_ON", NotificationItemFactory.isWideAllowed());
		}

	}

	public static List<WidgetItem> getNotificationUnits(Context context) {
		// The slot 0 type key tells whether a unit list was ever saved; if it is absent, the
		// factory's default items are returned.
		if(!getPrefs(context).contains("KEY_NOTIFICATION_UNIT_TYPE_#".replace("#", "" + 0))) {
			return NotificationItemFactory.createDefaultItems();
		}

		// Units are stored as numbered slots. The count defaults to 5 if slot keys exist but no
		// count was written.
		int count = getPrefs(context).getInt("KEY_NOTIFICATION_UNIT_COUNT", 5);
		List<WidgetItem> units = new ArrayList<WidgetItem>(4);
		for(int i = 0; i < count; i++) {
			// A missing slot reads as -100 and is skipped, as is any type other than 2, 3 or 7.
			// Types 2 and 3 are rebuilt from their stored code, and type 7 from its stored uuid
			// string.
			int type = getPrefs(context).getInt("KEY_NOTIFICATION_UNIT_TYPE_#".replace("#", "" + i), -100);
			if(type == 2 || type == 3) {
				int code = getPrefs(context).getInt("KEY_NOTIFICATION_UNIT_CODE_#".replace("#", "" + i), 0);
				if(code > 0) {
					units.add(ItemFactory.createItem(context, null, type, code, null));
				}
			}
			else if(type == 7) {
				String uuid = getPrefs(context).getString("KEY_NOTIFICATION_UNIT_UUID_#".replace("#", "" + i), null);
				if(uuid != null) {
					units.add(ItemFactory.createItem(context, null, type, 0, uuid));
				}
			}
		}

		while(units.size() > 4) units.remove(4);
		return units;
	}

	/**
	 * Defaults are 23:00 (82,800,000 ms) for FROM and 07:00 (25,200,000 ms) for TO.
	 */
	public static long getSilenceTime(Context context, SilenceBound bound) {
		switch(bound) {
			case FROM:
				return getPrefs(context).getLong("KEY_ALERT_SILENCE_TIME_FROM", 23 * HOUR);
			case TO:
				return getPrefs(context).getLong("KEY_ALERT_SILENCE_TIME_TO", 7 * HOUR);
			default:
				return 0;
		}
	}

	public static boolean isOpenWhenConnectingAc(Context context) {
		return getPrefs(context).getBoolean("KEY_OPEN_WHEN_CONNECTING_AC", true);
	}

	public static boolean isOpenWhenConnectingUsb(Context context) {
		return getPrefs(context).getBoolean("KEY_OPEN_WHEN_CONNECTING_USB", false);
	}

	public static boolean isOpenWhenConnectingWireless(Context context) {
		// Below API 17 this returns false whatever is stored, which matches onCreate removing the
		// wireless row on those versions.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return false;
		return getPrefs(context).getBoolean("KEY_OPEN_WHEN_CONNECTING_WIRELESS", true);
	}

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * For example, with AC and wireless on, the result is "AC + Wireless (" followed by the
	 * close-when-unplugging value and ")". With none on, only the parenthesised part has text.
	 */
	public static String getOpenWhenConnectingSummary(Context context) {
		List<String> list = new ArrayList<String>(3);
		if(isOpenWhenConnectingAc(context)) list.add("AC");
		if(isOpenWhenConnectingUsb(context)) list.add("USB");
		if(isOpenWhenConnectingWireless(context)) list.add("Wireless");
		return TextUtils.join(" + ", list) + " (" + getCloseWhenUnpluggingValue(context) + ")";
	}

	public static int getTemperatureUnit(Context context) {
		// -1 marks "never chosen" and defers to TemperatureUtils' unit.
		int unit = getPrefs(context).getInt("KEY_TEMPERATURE_UNIT", -1);
		return unit == -1 ? TemperatureUtils.getTemperatureUnit() : unit;
	}

	public static boolean isNightSilence(Context context) {
		return getPrefs(context).getBoolean("KEY_ALERT_NIGHT_SILENCE", true);
	}

	public static boolean isHeadphonesSilence(Context context) {
		return getPrefs(context).getBoolean("KEY_ALERT_HEADPHONES_SILENCE", true);
	}

	public static String getUuid(Context context) {
		// The id is generated and saved on the first call, so later calls return the same value.
		String uuid = getPrefs(context).getString("KEY_UUID", null);
		if(uuid == null) {
			uuid = UUID.randomUUID().toString();
			saveUuid(context, uuid);
		}

		return uuid;
	}

	public static boolean hasChargeAlerts(Context context) {
		List<Integer> chargeAlerts = getChargeAlertLevels(context);
		List<Integer> dischargeAlerts = getDischargeAlertLevels(context);
		// The level getters return a new list each time, so this is true when either list holds at
		// least one level.
		return chargeAlerts != null && chargeAlerts.size() > 0 ||
			dischargeAlerts != null && dischargeAlerts.size() > 0;
	}

	/**
	 * Volume uses a 0 to 100 scale. It is both the slider maximum and the default when no volume
	 * is stored.
	 */
	public static int getMaxVolume() {
		return 100;
	}

	public static boolean isOpenWhenConnecting(Context context) {
		return isOpenWhenConnectingAc(context) || isOpenWhenConnectingUsb(context) || isOpenWhenConnectingWireless(context);
	}

	public static boolean isChargeAlertOn(Context context, int percent) {
		// Keys embed the percentage, e.g. 80 reads "KEY_CHARGE_ALERT_80". These match the keys
		// written by setChargeAlerts and scanned by getChargeAlertLevels.
		return getPrefs(context).getBoolean("KEY_CHARGE_ALERT_" + percent, false);
	}

	public static boolean isDischargeAlertOn(Context context, int percent) {
		return getPrefs(context).getBoolean("KEY_DISCHARGE_ALERT_" + percent, false);
	}

	public static boolean isLiveWallpaperSet(Context context) {
		// Any exception yields false. This includes a null WallpaperInfo, which WallpaperManager
		// returns when no live wallpaper is set.
		try {
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
			WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
			return context.getPackageName().equals(wallpaperInfo.getPackageName());
		}
		catch(Exception e) {
			return false;
		}
	}

	private static void notifyChargeLevelChanged(Context context) {
		// The action string must match the IntentFilter registered in onResume.
		// LocalBroadcastManager delivers it only inside this app process.
		Intent intent = new Intent("charge_level_changed_broadcast");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/*
	 * Setters
	 */

	public static void setSilenceTime(Context context, SilenceBound bound, long time) {
		// A null bound would throw at the switch; any other bound not listed just applies an empty
		// edit.
		SharedPreferences.Editor editor = getPrefs(context).edit();
		switch(bound) {
			case FROM:
				editor.putLong("KEY_ALERT_SILENCE_TIME_FROM", time);
				break;
			case TO:
				editor.putLong("KEY_ALERT_SILENCE_TIME_TO", time);
				break;
		}
		editor.apply();
	}

	public static void setAlertSoundType(Context context, int option) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putInt("KEY_ALERT_SOUND_TYPE", option);
		editor.apply();
	}

	public static void setAlertVolume(Context context, int level) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		// Values above the maximum are stored as the maximum, e.g. 150 is saved as 100.
		editor.putInt("KEY_ALERT_VOLUME", Math.min(level, getMaxVolume()));
		editor.apply();
	}

	/**
	 * Null entries are skipped. commit returns only after the write finishes, and then the
	 * broadcast lets the open screen refresh its level summaries and recheck the alert service.
	 */
	public static void setChargeAlerts(Context context, boolean on, Integer... percentages) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		for(Integer percentage : percentages) {
			if(percentage != null) {
				editor.putBoolean("KEY_CHARGE_ALERT_" + percentage, on);
			}
		}
		editor.commit();
		notifyChargeLevelChanged(context);
	}

	/**
	 * Stores four durations and four user counts; getCommunityData reads the same eight keys, with
	 * 0 for any that are missing.
	 */
	public static void setCommunityData(Context context, StoredChargeTimes storedChargeTimes) {
		SharedPreferences.Editor editor = getPrefs(context).edit();

		editor.putLong("KEY_COMMUNITY_DATA_MUSIC", storedChargeTimes.music);
		editor.putLong("KEY_COMMUNITY_DATA_VIDEO", storedChargeTimes.video);
		editor.putLong("KEY_COMMUNITY_DATA_INTERNET_WIFI", storedChargeTimes.internetWifi);
		editor.putLong("KEY_COMMUNITY_DATA_INTERNET_MOBILE", storedChargeTimes.internetMobile);

		editor.putInt("KEY_COMMUNITY_DATA_MUSIC_USERS", storedChargeTimes.musicUsers);
		editor.putInt("KEY_COMMUNITY_DATA_VIDEO_USERS", storedChargeTimes.videoUsers);
		editor.putInt("KEY_COMMUNITY_DATA_INTERNET_WIFI_USERS", storedChargeTimes.internetWifiUsers);
		editor.putInt("KEY_COMMUNITY_DATA_INTERNET_MOBILE_USERS", storedChargeTimes.internetMobileUsers);

		editor.apply();
	}

	public static void setCommunityLastServerResponse(Context context, long timestamp) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putLong("KEY_COMMUNITY_LAST_SERVER_RESPONSE", timestamp);
		editor.commit();
	}

	/**
	 * Mirror of setChargeAlerts for the "KEY_DISCHARGE_ALERT_" keys, with the same
	 * commit-then-broadcast order.
	 */
	public static void setDischargeAlerts(Context context, boolean on, Integer... percentages) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		for(Integer percentage : percentages) {
			if(percentage != null) {
				editor.putBoolean("KEY_DISCHARGE_ALERT_" + percentage, on);
			}
		}
		editor.commit();
		notifyChargeLevelChanged(context);
	}

	public static void setNotificationIconDesign(Context context, int design) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putInt("KEY_NOTIFICATION_ICON_DESIGN", design);
		editor.commit();
	}

	public static void setNotificationIconOn(Context context, boolean b) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("KEY_NOTIFICATION_ICON_ON", b);
		editor.apply();
	}

	public static void setNotificationIconVariant(Context context, int variant) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putInt("KEY_NOTIFICATION_ICON_VARIANT", variant);
		editor.commit();
	}

	public static void setNotificationMoreOn(Context context, boolean b) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("KEY_NOTIFICATION_MORE_ON", b);
		editor.apply();
	}

	/**
	 * Writes the count plus type, code (the item's level) and uuid (the item's description) per
	 * slot. getNotificationUnits reads back only as many slots as the count says.
	 */
	public static void setNotificationUnits(Context context, List<WidgetItem> items) {
		SharedPreferences.Editor editor = getPrefs(context).edit();

		editor.putInt("KEY_NOTIFICATION_UNIT_COUNT", items.size());
		for(int i = 0; i < items.size(); i ++) {
			editor.putInt("KEY_NOTIFICATION_UNIT_TYPE_#".replace("#", "" + i), items.get(i).getType());
			editor.putInt("KEY_NOTIFICATION_UNIT_CODE_#".replace("#", "" + i), items.get(i).getLevel());
			editor.putString("KEY_NOTIFICATION_UNIT_UUID_#".replace("#", "" + i), items.get(i).getDescription());
		}

		editor.apply();
	}

	/**
	 * The unit is committed before the widgets are forced to update and the notification service
	 * refreshes, so both can read the new unit.
	 */
	public static void setTemperatureUnit(Context context, int unit) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putInt("KEY_TEMPERATURE_UNIT", unit);
		editor.commit();
		BatteryWidgetProvider.sendForceUpdate(context);
		NotificationServiceManager.refreshService();
	}

	public static int getNotificationIconDesign(Context context) {
		return getPrefs(context).getInt("KEY_NOTIFICATION_ICON_DESIGN", NotificationItemFactory.getDefaultVersion());
	}

	public static int getAlertSoundType(Context context) {
		return getPrefs(context).getInt("KEY_ALERT_SOUND_TYPE", 0);
	}

	/**
	 * Maps the stored sound type to its per-type uri key. Type 0, the default sound, and any
	 * unlisted type give null.
	 */
	public static String getAlertSoundUri(Context context) {
		switch(getAlertSoundType(context)) {
			case RingtoneManager.TYPE_RINGTONE:
				return getPrefs(context).getString("KEY_ALERT_SELECT_SOUND_RINGTONE", null);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getPrefs(context).getString("KEY_ALERT_SELECT_SOUND_NOTIFICATION", null);
			case RingtoneManager.TYPE_ALARM:
				return getPrefs(context).getString("KEY_ALERT_SELECT_SOUND_ALARM", null);
		}
		return null;
	}

	public static int getAlertVolume(Context context) {
		return getPrefs(context).getInt("KEY_ALERT_VOLUME", getMaxVolume());
	}

	/**
	 * Scans the 20 keys from 5 up to 100 in steps of 5, so the result is ascending. The discharge
	 * version below scans downward, so its result is descending.
	 */
	public static List<Integer> getChargeAlertLevels(Context context) {
		List<Integer> levels = new ArrayList<Integer>();
		for(int i = 5; i <= 100; i += 5) {
			if(getPrefs(context).getBoolean("KEY_CHARGE_ALERT_" + i, false)) {
				levels.add(i);
			}
		}
		return levels;
	}

	public static String getCloseWhenUnpluggingValue(Context context) {
		try {
			// Older values under this key were booleans, and reading one as a String throws
			// ClassCastException. That exception routes to the one-time migration.
			return getPrefs(context).getString("KEY_CLOSE_WHEN_UNPLUGGING", context.getString(R.string.close_when_unplugging_values_never));
		}
		catch(ClassCastException e) {
			return migrateCloseWhenUnplugging(context);
		}
	}

	public static StoredChargeTimes getCommunityData(Context context) {
		// Each field falls back to 0 when its key is absent, so a never-synced install gives an
		// all-zero object rather than null.
		StoredChargeTimes storedChargeTimes = new StoredChargeTimes();

		storedChargeTimes.music = getPrefs(context).getLong("KEY_COMMUNITY_DATA_MUSIC", 0);
		storedChargeTimes.video = getPrefs(context).getLong("KEY_COMMUNITY_DATA_VIDEO", 0);
		storedChargeTimes.internetWifi = getPrefs(context).getLong("KEY_COMMUNITY_DATA_INTERNET_WIFI", 0);
		storedChargeTimes.internetMobile = getPrefs(context).getLong("KEY_COMMUNITY_DATA_INTERNET_MOBILE", 0);

		storedChargeTimes.musicUsers = getPrefs(context).getInt("KEY_COMMUNITY_DATA_MUSIC_USERS", 0);
		storedChargeTimes.videoUsers = getPrefs(context).getInt("KEY_COMMUNITY_DATA_VIDEO_USERS", 0);
		storedChargeTimes.internetWifiUsers = getPrefs(context).getInt("KEY_COMMUNITY_DATA_INTERNET_WIFI_USERS", 0);
		storedChargeTimes.internetMobileUsers = getPrefs(context).getInt("KEY_COMMUNITY_DATA_INTERNET_MOBILE_USERS", 0);

		return storedChargeTimes;
	}

	public static long getCommunityLastServerResponse(Context context) {
		return getPrefs(context).getLong("KEY_COMMUNITY_LAST_SERVER_RESPONSE", 0);
	}

	public static List<Integer> getDischargeAlertLevels(Context context) {
		List<Integer> levels = new ArrayList<Integer>();
		for(int i = 100; i >= 5; i -= 5) {
			if(getPrefs(context).getBoolean("KEY_DISCHARGE_ALERT_" + i, false)) {
				levels.add(i);
			}
		}
		return levels;
	}

	private static void saveUuid(Context context, String uuid) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString("KEY_UUID", uuid);
		editor.apply();
	}

	/**
	 * KEY_CHARGE_ALERTS is refreshed here too because its summary includes the additional-settings
	 * text that silence changes affect.
	 */
	private void refreshSilenceSummaries() {
		refreshPreferenceSummary("KEY_ALERT_NIGHT_SILENCE");
		refreshPreferenceSummary("KEY_ALERT_SILENCE_TIME_FROM");
		refreshPreferenceSummary("KEY_ALERT_SILENCE_TIME_TO");
		refreshPreferenceSummary("KEY_ALERT_ADDITIONAL_SETTINGS");
		refreshPreferenceSummary("KEY_CHARGE_ALERTS");
	}

	private void refreshChargeAlertSummaries() {
		refreshPreferenceSummary("KEY_ALERT_SOUND_SETTINGS");
		refreshPreferenceSummary("KEY_CHARGE_ALERTS");
	}

	private void refreshSoundSummaries() {
		refreshPreferenceSummary("KEY_ALERT_SELECT_SOUND");
		refreshPreferenceSummary("KEY_ALERT_DEFAULT_SOUND");
		refreshPreferenceSummary("KEY_ALERT_SELECT_SOUND_RINGTONE");
		refreshPreferenceSummary("KEY_ALERT_SELECT_SOUND_NOTIFICATION");
		refreshPreferenceSummary("KEY_ALERT_SELECT_SOUND_ALARM");
	}

	/**
	 * Used once in onCreate to fill every alert-related summary, including the sound-choice rows.
	 */
	private void refreshAlertSummaries() {
		refreshPreferenceSummary("KEY_SELECT_ALERTS_LEVELS");
		refreshPreferenceSummary("KEY_ALERT_SOUND_SETTINGS");
		refreshPreferenceSummary("KEY_ALERT_ADDITIONAL_SETTINGS");
		refreshPreferenceSummary("KEY_CHARGE_ALERTS");
		refreshPreferenceSummary("KEY_ALERT_NIGHT_SILENCE");
		refreshSoundSummaries();
	}

	private void refreshConnectionSummaries() {
		refreshPreferenceSummary("KEY_OPEN_AUTOMATICALLY");
		refreshPreferenceSummary("KEY_CLOSE_WHEN_UNPLUGGING");
	}

	/**
	 * Each known key builds its text with AlertTextFormatter and sets it on the preference found
	 * by that key. An unknown key changes nothing but still triggers the tree-wide redraw at the
	 * end.
	 */
	private void refreshPreferenceSummary(String key) {
		CharSequence summary = null;
		Preference preference;
		switch(key) {
			case "KEY_CHARGE_ALERTS":
				summary = AlertTextFormatter.getChargeAlertsSummary(this, false, false);
				CharSequence soundStatus = AlertTextFormatter.getSoundStatus(this);
				CharSequence additionalSettings = AlertTextFormatter.getAdditionalSettingsSummary(this);
				// Sound status and additional settings are appended only when a level is active.
				// For example, the result is "levels\nsound\nextra", or just "levels\nsound" when
				// the additional summary is null.
				if(hasChargeAlerts(this)) {
					if(additionalSettings != null) additionalSettings = "\n" + additionalSettings;
					else additionalSettings = "";
					summary = TextUtils.concat(summary, "\n", soundStatus, additionalSettings);
				}
				preference = findPreference(key);
				preference.setSummary(summary);
				break;
			case "KEY_SELECT_ALERTS_LEVELS":
				summary = AlertTextFormatter.getChargeAlertsSummary(this, true, true);
				preference = findPreference(key);
				preference.setSummary(summary);
				break;
			case "KEY_ALERT_SOUND_SETTINGS":
				summary = AlertTextFormatter.getSoundStatus(this);
				preference = findPreference(key);
				preference.setSummary(summary);
				break;
			case "KEY_ALERT_ADDITIONAL_SETTINGS":
				summary = AlertTextFormatter.getAdditionalSettingsSummary(this);
				preference = findPreference(key);
				preference.setSummary(summary);
				break;
			case "KEY_ALERT_SELECT_SOUND":
				summary = AlertTextFormatter.getSoundSummary(this);
				preference = findPreference(key);
				preference.setSummary(summary);
				break;
			case "KEY_ALERT_NIGHT_SILENCE":
				summary = AlertTextFormatter.getNightSilenceSummary(this);
				preference = findPreference(key);
				preference.setSummary(summary);
				break;
			case "KEY_ALERT_DEFAULT_SOUND":
				// Type 0 stands for the default sound, the same value that the
				// KEY_ALERT_DEFAULT_SOUND click stores through setAlertSoundType.
				summary = AlertTextFormatter.getRingtoneSummary(this, 0);
				int defaultIcon = AlertTextFormatter.getRadioIcon(this, 0);
				preference = findPreference(key);
				preference.setSummary(summary);
				preference.setIcon(defaultIcon);
				break;
			case "KEY_ALERT_SELECT_SOUND_RINGTONE":
				summary = AlertTextFormatter.getRingtoneSummary(this, RingtoneManager.TYPE_RINGTONE);
				int ringtoneIcon = AlertTextFormatter.getRadioIcon(this, RingtoneManager.TYPE_RINGTONE);
				preference = findPreference(key);
				preference.setSummary(summary);
				preference.setIcon(ringtoneIcon);
				break;
			case "KEY_ALERT_SELECT_SOUND_NOTIFICATION":
				summary = AlertTextFormatter.getRingtoneSummary(this, RingtoneManager.TYPE_NOTIFICATION);
				int notificationIcon = AlertTextFormatter.getRadioIcon(this, RingtoneManager.TYPE_NOTIFICATION);
				preference = findPreference(key);
				preference.setSummary(summary);
				preference.setIcon(notificationIcon);
				break;
			case "KEY_ALERT_SELECT_SOUND_ALARM":
				summary = AlertTextFormatter.getRingtoneSummary(this, RingtoneManager.TYPE_ALARM);
				int alarmIcon = AlertTextFormatter.getRadioIcon(this, RingtoneManager.TYPE_ALARM);
				preference = findPreference(key);
				preference.setSummary(summary);
				preference.setIcon(alarmIcon);
				break;
			case "KEY_ALERT_SILENCE_TIME_FROM":
				summary = AlertTextFormatter.formatTime(Settings.getSilenceTime(this, SilenceBound.FROM));
				preference = findPreference(key);
				preference.setSummary(summary);
				break;
			case "KEY_ALERT_SILENCE_TIME_TO":
				summary = AlertTextFormatter.formatTime(Settings.getSilenceTime(this, SilenceBound.TO));
				preference = findPreference(key);
				preference.setSummary(summary);
				break;
			case "KEY_OPEN_AUTOMATICALLY":
				summary = AlertTextFormatter.getOpenWhenPluggingSummary(this);
				preference = findPreference(key);
				preference.setSummary(summary);
				break;
			case "KEY_CLOSE_WHEN_UNPLUGGING":
				summary = AlertTextFormatter.getCloseWhenUnpluggingLabel(this);
				preference = findPreference(key);
				preference.setSummary(summary);
				break;
			case "KEY_SET_LIVE_WALLPAPER":
				preference = findPreference(key);
				// The null check is needed because onCreate may have removed this row from the
				// screen.
				if(preference != null) {
					int summaryResId = isLiveWallpaperSet(this) ? R.string.wallpaper_summary_enabled : R.string.wallpaper_summary_disabled;
					preference.setSummary(getString(summaryResId));
				}
				break;
			case "KEY_CALIBRATE":
				summary = AlertTextFormatter.getDataSourceLabel(this);
				preference = findPreference(key);
				preference.setSummary(summary);
				break;
		}
		// Summaries on nested screens don't redraw by themselves, so every screen's adapter in the
		// tree is notified after each change.
		notifyPreferenceGroupChanged(getPreferenceScreen());
	}

	/*
	 * On Create Auxiliary Methods
	 */

	private void showTimePicker(SilenceBound silenceBound) {
		// The stored milliseconds split into hour and minute, e.g. 27,000,000 gives 27,000,000 /
		// 3,600,000 = 7 hours and a remainder of 1,800,000 / 60,000 = 30 minutes.
		long time = getSilenceTime(this, silenceBound);
		int hoursOfDay = (int) (time / HOUR);
		int minute = (int) (time % HOUR / MINUTE);
		// Must be set before the dialog opens, because timeSetListener reads it when the user
		// confirms.
		pendingSilenceBound = silenceBound;
		new TimePickerDialog(this, timeSetListener, hoursOfDay, minute, Tools.is24HourFormat()).show();
	}

	private void setupVolumePreference() {
		SliderPreference preference = (SliderPreference) findPreference("KEY_ALERT_VOLUME");
		// The maximum is set before the progress is restored from the stored volume; the listener
		// that saves changes is attached last.
		preference.setMax(getMaxVolume());
		preference.setProgress(getAlertVolume(this));
		preference.setOnSeekBarChangeListener(volumeChangeListener);
	}

	/**
	 * Fills the level screen with a header, an all-levels row, and then 20 single-level rows from
	 * 100% down to 5%.
	 */
	private void addChargeLevelPreferences() {
		PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("KEY_SELECT_ALERTS_LEVELS");
		preferenceScreen.addPreference(new AlertLevelsHeaderPreference(this));
		preferenceScreen.addPreference(new AllLevelsPreference(this));
		for(int percent = 100; percent >= 5; percent -= 5) {
			preferenceScreen.addPreference(new OneLevelPreference(this, percent));
		}
	}

	/*
	 * Overrides
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The XML must be inflated before any findPreference call, and the level rows must be
		// added before the summaries are first refreshed.
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		// Listen to preference changes
		getPrefs(getBaseContext()).registerOnSharedPreferenceChangeListener(this);

		addChargeLevelPreferences();

		// Refresh keys
		refreshAlertSummaries();
		refreshConnectionSummaries();

		// Every key registered here must have a case in onPreferenceClick to do anything.
		findPreference("KEY_EDIT_HOME_SHORTCUTS").setOnPreferenceClickListener(this);
		findPreference("KEY_BATTERY_COLOR").setOnPreferenceClickListener(this);
		findPreference("KEY_LISTEN_SAMPLE").setOnPreferenceClickListener(this);
		findPreference("KEY_CALIBRATE").setOnPreferenceClickListener(this);
		findPreference("KEY_GET_PRO").setOnPreferenceClickListener(this);
		findPreference("KEY_SET_LIVE_WALLPAPER").setOnPreferenceClickListener(this);
		findPreference("KEY_ALERT_SILENCE_TIME_FROM").setOnPreferenceClickListener(this);
		findPreference("KEY_ALERT_SILENCE_TIME_TO").setOnPreferenceClickListener(this);
		findPreference("KEY_LISTEN_SOUND_SAMPLE").setOnPreferenceClickListener(this);
		findPreference("KEY_ALERT_DEFAULT_SOUND").setOnPreferenceClickListener(this);

		// The live wallpaper row is hidden below API 16, or when no activity can handle the
		// change-live-wallpaper intent.
		boolean isLiveWallpapersInvisible = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			ComponentName componentName = intent.resolveActivity(getPackageManager());
			isLiveWallpapersInvisible = componentName == null;
		}
		else {
			isLiveWallpapersInvisible = true;
		}
		// Below API 17, the wireless row is removed from each sub-group under the
		// open-automatically screen. Any exception while doing so is swallowed, so the rest of
		// onCreate still runs.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				Preference wirelessPreference = findPreference("KEY_OPEN_WHEN_CONNECTING_WIRELESS");
				PreferenceGroup openAutomatically = (PreferenceGroup) findPreference("KEY_OPEN_AUTOMATICALLY");
				for(int i = 0; i < openAutomatically.getPreferenceCount(); i ++) {
					PreferenceGroup level2 = (PreferenceGroup) openAutomatically.getPreference(i);
					level2.removePreference(wirelessPreference);
				}
			}
			catch(Exception e) {
			}
		}
		if(isLiveWallpapersInvisible) getPreferenceScreen().removePreference(findPreference("KEY_SET_LIVE_WALLPAPER"));
		// The upgrade row is removed when this is the pro package or the store reports pro as
		// unlocked.
		if(AppBase.getInstance().isProPackage() ||
				AppBase.getInstance().getStore().isProUnlocked()) {
			getPreferenceScreen().removePreference(findPreference("KEY_GET_PRO"));
		}

		setupVolumePreference();

		// Go to OPEN_AUTOMATICALLY when requested
		if(getIntent().getBooleanExtra("INTENT_EXTRA_BOOLEAN_GOTO_KEY_OPEN_AUTOMATICALLY", false)) {
			Preference preference = findPreference("KEY_OPEN_AUTOMATICALLY");
			if(preference != null) {
				int order = preference.getOrder();
				getPreferenceScreen().onItemClick(null, null, order, 0);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so the listener lives exactly as long as the
		// activity.
		getPrefs(getBaseContext()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receiver is registered only while resumed, so broadcasts sent while paused are
		// missed. onResume refreshes the summaries to catch up.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(chargeLevelReceiver);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Every path returns true, marking the click as handled.
		switch(preference.getKey()) {
			case "KEY_EDIT_HOME_SHORTCUTS": {
				HomeActivityBase.launchCustomizationMode(this, true);
				break;
			}
			case "KEY_CALIBRATE": {
				Intent intent = new Intent(this, CalibrationCenter.class);
				startActivity(intent);
				break;
			}
			case "KEY_BATTERY_COLOR": {
				Intent intent = new Intent(Settings.this, BatterySchemePreferenceActivity.class);
				startActivity(intent);
				break;
			}
			case "KEY_LISTEN_SAMPLE": {
				// Plays a full sample alert; the sound-only case below plays just the sound part.
				ChargeAlertPlayer chargeAlertPlayer = new ChargeAlertPlayer(this, 50);
				chargeAlertPlayer.alert();
				break;
			}
			case "KEY_LISTEN_SOUND_SAMPLE": {
				ChargeAlertPlayer chargeAlertPlayer = new ChargeAlertPlayer(this, 0);
				chargeAlertPlayer.alertSoundOnly();
				break;
			}
			case "KEY_ALERT_DEFAULT_SOUND": {
				// Stores type 0, the default sound. The change to KEY_ALERT_SOUND_TYPE makes
				// onSharedPreferenceChanged refresh the sound summaries.
				setAlertSoundType(this, 0);
				break;
			}
			case "KEY_ALERT_SILENCE_TIME_FROM": {
				showTimePicker(SilenceBound.FROM);
				break;
			}
			case "KEY_ALERT_SILENCE_TIME_TO": {
				showTimePicker(SilenceBound.TO);
				break;
			}
			case "KEY_GET_PRO": {
				StoreLauncher.openLink(this, StoreLauncher.buildStoreUrl(3, 2));
				break;
			}
			case "KEY_SET_LIVE_WALLPAPER": {
				Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
				// Pre-selects this app's wallpaper service in the system live wallpaper picker.
				intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
						new ComponentName(this, BatteryWallpaperService.class));
				startActivity(intent);
				break;
			}
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered here and removed in onPause. The refreshes that follow pick up changes made
		// while this screen was not visible, for example in the calibration or level screens.
		LocalBroadcastManager.getInstance(this).registerReceiver(chargeLevelReceiver, new IntentFilter("charge_level_changed_broadcast"));
		refreshPreferenceSummary("KEY_CHARGE_ALERTS");
		refreshPreferenceSummary("KEY_ALERT_SOUND_SETTINGS");
		refreshPreferenceSummary("KEY_ALERT_ADDITIONAL_SETTINGS");
		refreshPreferenceSummary("KEY_ALERT_NIGHT_SILENCE");
		refreshPreferenceSummary("KEY_ALERT_SILENCE_TIME_FROM");
		refreshPreferenceSummary("KEY_ALERT_SILENCE_TIME_TO");
		refreshPreferenceSummary("KEY_SET_LIVE_WALLPAPER");
		refreshPreferenceSummary("KEY_CALIBRATE");
		refreshPreferenceSummary("KEY_REMOTE_DEVICES");
		refreshPreferenceSummary("KEY_OPEN_AUTOMATICALLY");

		// Sound summaries
		refreshPreferenceSummary("KEY_ALERT_SELECT_SOUND");
		refreshPreferenceSummary("KEY_ALERT_SELECT_SOUND_RINGTONE");
		refreshPreferenceSummary("KEY_ALERT_SELECT_SOUND_NOTIFICATION");
		refreshPreferenceSummary("KEY_ALERT_SELECT_SOUND_ALARM");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Refreshes groups of summaries according to which key changed; a key not matched here
		// causes no refresh.
		if(key.equals("KEY_NOTIFICATION_ICON_ON")) {
		}
		if(key.equals("KEY_NOTIFICATION_MORE_ON")) {
		}
		if(key.equals("KEY_ALERT_BY_SOUND") || key.equals("KEY_ALERT_BY_VOICE") || key.equals("KEY_ALERT_BY_VIBRATION")) {
			refreshChargeAlertSummaries();
		}
		if(key.equals("KEY_ALERT_NIGHT_SILENCE") || key.equals("KEY_ALERT_SILENCE_TIME_FROM") ||
				key.equals("KEY_ALERT_SILENCE_TIME_TO") || key.equals("KEY_ALERT_HEADPHONES_SILENCE")) {
			refreshSilenceSummaries();
		}
		if(key.equals("KEY_OPEN_WHEN_CONNECTING_AC") || key.equals("KEY_OPEN_WHEN_CONNECTING_USB") ||
				key.equals("KEY_OPEN_WHEN_CONNECTING_WIRELESS") || key.equals("KEY_CLOSE_WHEN_UNPLUGGING")) {
			refreshConnectionSummaries();
		}
        // Sound type changes alter which sound row shows as selected and its icon, so all sound
        // summaries are rebuilt.
        if(key.equals("KEY_ALERT_SOUND_TYPE")) {
            refreshSoundSummaries();
        }
	}

	/*
	 * Other Auxiliary Methods
	 */

	private void notifyPreferenceGroupChanged(PreferenceGroup preference) {
		// Each PreferenceScreen's root adapter is notified, and the method recurses into every
		// child group so nested screens are covered.
		if(preference instanceof PreferenceScreen) {
			((BaseAdapter) ((PreferenceScreen) preference).getRootAdapter()).notifyDataSetChanged();
		}
		for(int i = 0; i < preference.getPreferenceCount(); i ++) {
			Preference childPreference = preference.getPreference(i);
			if(childPreference instanceof PreferenceGroup) {
				notifyPreferenceGroupChanged((PreferenceGroup) childPreference);
			}
		}
	}

	/**
	 * Turns the old boolean into one of two string resources: true becomes the "if was launched
	 * automatically" value and false becomes "never". The string is saved under the same key and
	 * returned. If the stored value is not a boolean either, it returns null.
	 */
	public static String migrateCloseWhenUnplugging(Context context) {
		try {
			boolean b = getPrefs(context).getBoolean("KEY_CLOSE_WHEN_UNPLUGGING", false);
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.remove("KEY_CLOSE_WHEN_UNPLUGGING");
			String s = context.getString(b ? R.string.close_when_unplugging_values_if_was_launched_auto :
				R.string.close_when_unplugging_values_never);
			editor.putString("KEY_CLOSE_WHEN_UNPLUGGING", s);
			editor.commit();
			return s;
		}
		catch(ClassCastException e) {
			return null;
		}
	}

	/**
	 * Copies the legacy flag into both new keys and removes the legacy key, so the migration check
	 * in the two notification getters passes only once.
	 */
	private static void migrateNotificationSettings(Context context, boolean b) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.remove("KEY_NOTIFICATIONS_ON");
		editor.putBoolean("KEY_NOTIFICATION_ICON_ON", b);
		editor.putBoolean("KEY_NOTIFICATION_MORE_ON", b);
		editor.apply();
	}

}
