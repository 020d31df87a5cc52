/*
 * Application base that stores itself as a static singleton in onCreate, records the first run
 * time in the default shared preferences, sets analytics user properties and sends statistics
 * reports. Subclasses supply the app's identity through abstract methods: store, sku, package
 * names, pro status and whether it has ads. It also offers package-name checks, picks a support
 * address, routes problem reports by known issues and FAQ, and builds an ordered diagnostics map
 * for support mail. getInstance and hasPassedInitialPeriod depend on onCreate having run first.
 */
package app.base.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.base.StringIds;

import app.store.StoreLauncher;
import app.analytics.AnalyticsLogger;
import app.analytics.CrashReporter;
import app.statistics.ReportEntry;
import app.statistics.StatisticsReporter;

import ch.garmevio.common.feedback.FaqItem;
import ch.garmevio.common.feedback.KnownIssueItem;
import ch.garmevio.common.feedback.KnownIssues;
import ch.garmevio.common.feedback.ProblemFaqListActivity;
import ch.garmevio.common.feedback.ProblemKnownListActivity;
import ch.garmevio.common.feedback.ProblemReportActivity;
import ch.garmevio.common.tools.AppStore;
import ch.garmevio.common.tools.DeviceInfo;
import ch.garmevio.common.tools.RootDetector;
import ch.garmevio.common.tools.Tools;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public abstract class AppBase extends Application {
	/**
	 * Assigned at the start of onCreate; before that getInstance returns null and
	 * hasPassedInitialPeriod has no context for its preferences.
	 */
	private static AppBase instance;

	private FirebaseAnalytics analytics;

	public abstract int getDefaultIndex();

	public abstract boolean hasAds();

	public abstract AppStore getStore();

	public abstract String getAppSku();

	public abstract String getPreferenceKey();

	public abstract String getShareIconUrl();

	public abstract List<String> getExtraEmails();

	public abstract String[] getPackageNames();

	public abstract boolean isProUnlocked();

	public abstract Class<? extends Activity> getMainActivityClass();

	private class ActivityLifecycleLogger implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {

		}

		@Override
		public void onActivityResumed(Activity activity) {

		}

		@Override
		public void onActivityPaused(Activity activity) {

		}

		@Override
		public void onActivityStopped(Activity activity) {

		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) {

		}
	}

	public static AppBase getInstance() {
		return instance;
	}

	public boolean isFreeVersion() {

		String packageName = getInstance().getPackageName();
		if ((packageName != null) && packageName.contains(".free")) {
		}
		return false;
	}

	public boolean isProPackage() {

		String packageName = getInstance().getPackageName();
		if ((packageName != null) && packageName.contains(".pro")) {
		}
		return true;
	}


	/**
	 * Each of these three checks is a plain substring match anywhere in the package name. The
	 * flashlight and battery checks stop AdActivity from scheduling interstitials.
	 */
	public boolean isConverterApp() {
		return getPackageName().contains("converter");
	}

	public boolean isFlashlightApp() {
		return getPackageName().contains("flashlight");
	}

	public boolean isBatteryApp() {
		return getPackageName().contains("battery");
	}

	/**
	 * Compares only the language code of the default locale; any exception yields false.
	 */
	public boolean isRussianLocale() {
		try {
			Locale l = Locale.getDefault();
			String lang = l.getLanguage();
			return lang.equals("ru");
		}
		catch (Exception ex) {
			return false;
		}
	}

	/**
	 * A converter app gets its own address whatever the locale; otherwise a Russian locale picks
	 * the localized address over the default one.
	 */
	public String getSupportEmail() {
		if (isConverterApp()) {
			return "unitcalc@mail.example";
		}
		String defaultEmail = "support@mail.example";
		if (isRussianLocale()) {
			defaultEmail = "support.ru@mail.example";
		}
		return defaultEmail;
	}

	public boolean isSupportEnabled() {
		return true;
	}

	/**
	 * Builds both lists fresh on each call through the add hooks. Known issues take precedence
	 * over the FAQ, and with both empty the user goes straight to the report form.
	 */
	public void openProblemReport(Context context) {
		final boolean hasKnownIssues = getKnownIssues().size() > 0;
		final boolean hasFaq = getFaqItems().size() > 0;
		Intent intent = new Intent(context, hasKnownIssues ? ProblemKnownListActivity.class
				: hasFaq ? ProblemFaqListActivity.class
				: ProblemReportActivity.class);
		context.startActivity(intent);
	}

	public String getAppName() {
		return isFreeVersion() ? getFreeAppName() : getProAppName();
	}

	public String getFreeAppName() {
		// getIdentifier returns 0 when no such string resource exists, and an empty string is
		// returned in that case.
		int resId = getResources().getIdentifier("app_name_free", "string", getPackageName());
		if (resId > 0) {
			return getString(resId);
		}
		return "";
	}

	public String getProAppName() {
		int resId = getResources().getIdentifier("app_name_pro", "string", getPackageName());
		if (resId > 0) {
			return getString(resId);
		}
		return "";
	}

	/**
	 * Reads the value stored under the subclass's own key, or 0 when it is absent. onCreate writes
	 * under the fixed KEY_FIRST_RUN_TIME, so the two agree only when getPreferenceKey returns that
	 * key.
	 */
	public long getFirstRunTime() {
		long ts = PreferenceManager.getDefaultSharedPreferences(this).getLong(getPreferenceKey(), 0);
		return ts;
	}

	public LinkedHashMap<String, String> getDiagnostics() {
		// LinkedHashMap keeps insertion order, so report lines appear in the order addDiagnostics
		// puts them.
		LinkedHashMap<String, String> result = new LinkedHashMap<>();
		addDiagnostics(result);
		return result;
	}

	public List<String> getEmailRecipients() {
		// Order is the first string resource, then the subclass extras, then the last resource;
		// getExtraEmails must not return null, because addAll throws on null.
		List<String> result = new ArrayList<String>();
		result.add(getString(StringIds.emailRecipientFirst));
		result.addAll(getExtraEmails());
		result.add(getString(StringIds.emailRecipientLast));
		return result;
	}

	/**
	 * Static, but it needs instance, so it only works after onCreate. Example: for a first run at
	 * time T, T plus 2 hours gives a difference of 7200000, which is not above 10800000, so the
	 * result is false; T plus 3 hours and 1 ms gives true. A missing key reads as 0, which makes
	 * the result true.
	 */
	static public boolean hasPassedInitialPeriod() {
		long currentTime = System.currentTimeMillis();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		long firstAppRunTime = pref.getLong("KEY_FIRST_RUN_TIME", 0);
		// three hours since the first run
		return currentTime - firstAppRunTime > 10800000L;
	}

	public List<ReportEntry> getAppSettings() {
		// getAppSettings, getFaqItems and getKnownIssues each fill a new list through a protected
		// hook that subclasses override; the default settings and FAQ hooks add nothing.
		List<ReportEntry> result = new ArrayList<ReportEntry>();
		addAppSettings(result);
		return result;
	}

	protected void addAppSettings(List<ReportEntry> items) {

	}

	public List<FaqItem> getFaqItems() {
		List<FaqItem> result = new ArrayList<FaqItem>();
		addFaqItems(result);
		return result;
	}

	protected void addFaqItems(List<FaqItem> items) {

	}

	public List<KnownIssueItem> getKnownIssues() {
		List<KnownIssueItem> result = new ArrayList<KnownIssueItem>();
		addKnownIssueItems(result);
		return result;
	}

	protected void addKnownIssueItems(List<KnownIssueItem> items) {
		// The widget entry is added only when the app is installed on external storage; overriding
		// subclasses must call super to keep it.
		if (Tools.isOnExternalStorage()) {
			items.add(new KnownIssueItem(
					getString(StringIds.widgetIssueQuestion),
					getString(StringIds.widgetIssueAnswer),
					"common_known_issue_widget_question"));
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String buildTimeZoneInfo() {
		TimeZone timeZone = TimeZone.getDefault();
		String tzId = timeZone.getID();
		String tzDisplayName = timeZone.getDisplayName(Locale.ENGLISH);
		String tzOffset = (new SimpleDateFormat("(Z)")).format(new Date());
		double millisInHour = 3600000.0;
		return tzId + "; " + tzDisplayName + " " + tzOffset + "; DST=" + timeZone.getDSTSavings() / millisInHour;
	}

	private String formatBuildDate() {
		GregorianCalendar buildDate = new GregorianCalendar();
		// Build.TIME is the device firmware build time in ms, not the build time of this app.
		buildDate.setTimeInMillis(Build.TIME);

		return Tools.formatCalendarDate(buildDate, "-");
	}

	/**
	 * Later puts with the same key replace earlier ones, and subclasses overriding this should
	 * call super to keep the base fields.
	 */
	protected void addDiagnostics(LinkedHashMap<String, String> map) {
		map.put("AppID", getPackageName());
		map.put("AppLink", StoreLauncher.getCurrentStoreUrl());
		map.put("AppVersion", Tools.getVersionName());
		if (isFreeVersion()) {
			map.put("Version", "free");
		} else {
			map.put("Version", "pro");
		}

		final Map<String, String> displayInfo = Tools.getDeviceInfo();
		// String concatenation renders a device-info key missing from the map as the text null.
		map.put("Display", displayInfo.get("sizeQualifier")
				+ ", " + displayInfo.get("densityQualifier")
				+ ", " + displayInfo.get("diagonal")
				+ ", " + displayInfo.get("pixelSize")
				+ ", dpi-x: " + displayInfo.get("xdpi")
				+ ", dpi-y: " + displayInfo.get("ydpi"));

		map.put("Store", getStore().getStoreName());
		map.put("Locale", Locale.getDefault().toString());
		map.put("Device", DeviceInfo.getManufacturer() + " - " + DeviceInfo.getModel());
		// Concatenating with "" turns the int SDK level into a string.
		map.put("API Level", "" + DeviceInfo.getSdkVersion());
		map.put("Android", Build.VERSION.RELEASE);
		map.put("Rooted", RootDetector.isRooted() ? "YES" : "NO");

		map.put("Board", Build.BOARD);
		map.put("Build.Device", Build.DEVICE);
		map.put("Hardware", Build.HARDWARE);
		map.put("Product", Build.PRODUCT);
		map.put("Brand", Build.BRAND);

		map.put("Time", formatBuildDate());
		map.put("Time zone", buildTimeZoneInfo());

		map.put("OnExternalStorage", !Tools.isOnExternalStorage() ? "NO" : "YES");
	}

	@Override
	public void onCreate() {
		// Set before super.onCreate so that anything running from here on can reach the singleton.
		instance = this;
		super.onCreate();
		// Obtain the Firebase Analytics instance.
		analytics = FirebaseAnalytics.getInstance(this);

		this.registerActivityLifecycleCallbacks(new ActivityLifecycleLogger());

		KnownIssues.uploadPending();

		long currentTime = System.currentTimeMillis();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(instance);
		long firstAppRunTime = pref.getLong("KEY_FIRST_RUN_TIME", 0);
		// Written only when no value exists yet, so later launches keep the original time; apply
		// saves asynchronously. Activities start after this method, so their grace-period checks
		// see the stored value.
		if (firstAppRunTime == 0) {
			firstAppRunTime = currentTime;
			pref.edit().putLong("KEY_FIRST_RUN_TIME", firstAppRunTime).apply();
		}

		// Update the PackageName user property
		logPackageName();

		// Recorded as an analytics user property on every app start.
		final String appInstallLocation = Tools.isOnExternalStorage() ? "SD_Card" : "Internal_Memory";
		AnalyticsLogger.setUserProperty(this, "AppInstallLocation", appInstallLocation);

		// Send the statistics report
		final StatisticsReporter statisticsReporter = StatisticsReporter.INSTANCE;
		statisticsReporter.sendReports(this);
	}

	public void logPackageName() {
		try {
			// get package name
			String packageName = getPackageName();
			AnalyticsLogger.setUserProperty(this, "PackageName", packageName);
		}
		catch (Exception ex) {
			// Failures go to the crash reporter instead of propagating, so onCreate carries on to
			// send the statistics reports.
			CrashReporter.recordException(ex);
		}
	}
}
