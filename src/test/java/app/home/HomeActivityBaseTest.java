/*
 * Drives the free home activity under Robolectric from start to finish. Each test sends a battery
 * state through Battery.send and builds HomeFree through its full lifecycle. It then reads the
 * rendered texts, pager pages, dialogs and started intents. Helpers wrap view lookup, main-looper
 * draining and synthetic taps. Several tests chain screens by building the next activity from the
 * intent the previous one fired. Preferences, package-manager entries, system properties and the
 * AsyncTask executor are all staged before the activity is built, because it reads them as it
 * starts.
 */
package app.home;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.graph.BatteryGraphActivity;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.core.usage.BatteryUsageService;
import ch.garmevio.battery.free.HomeFree;
import ch.garmevio.common.aboutbox.AboutBox;
import ch.garmevio.common.heavy.BatteryView;

import com.bergamot.celltool.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityBaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume and makes the window visible, so the test can measure
     * and click views. A null intent starts the plain home screen.
     */
    private static HomeFree start(Intent intent) {
        return Robolectric.buildActivity(HomeFree.class, intent).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(HomeFree home, int id) {
        return text(home.getWindow().getDecorView(), id);
    }

    /**
     * Runs everything queued on the paused main looper. Clicks, page changes and dialogs post work
     * there, so assertions that follow them need this first.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a press and a release at the same instant, at horizontal position x and one pixel
     * down. It then drains the looper so the click handling and any page change have finished.
     */
    private static void tap(View view, float x) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1, 0));
        idle();
    }

    /**
     * Returns the left shortcut slot of the first line, which the customisation and reset tests
     * read and click.
     */
    private static View slot(HomeFree home) {
        return home.findViewById(R.id.mShortcutsLine1).findViewById(R.id.mSlotLeft);
    }

    @Test
    public void homePageShowsLevelDeviceEstimatesAndFourShortcuts() {
        // Sends level 57, unplugged (0), 28.5 degrees and 3.9 V. Every test sends a state like
        // this before starting, so the activity finds a current battery state.
        Battery.send(57, 0, 28.5f, 3.9f);
        HomeFree home = start(null);
        // The battery view holds the level as a fraction: 57 % becomes 0.57.
        assertEquals(0.57f, ((BatteryView) home.findViewById(R.id.mBatteryView)).getValue(), 0.001f);
        assertEquals("Robolectric Robolectric", text(home, R.id.mPhoneInfo));
        assertEquals("Remaining at current usage: 6 h 34 min", text(home, R.id.mTimeCurrentUsage));
        assertEquals("Standby: 2 d 23 h", text(home, R.id.mStandbyTime));
        View line1 = home.findViewById(R.id.mShortcutsLine1), line2 = home.findViewById(R.id.mShortcutsLine2);
        // These four titles are the defaults, the same list the reset confirmation in a later test
        // names.
        assertEquals("Media playback Wi-Fi", text(line1, R.id.mTitleLeft));
        assertEquals("Browsing", text(line1, R.id.mTitleRight));
        assertEquals("LED flashlight", text(line2, R.id.mTitleLeft));
        assertEquals("Talk time (VoIP)", text(line2, R.id.mTitleRight));
        assertEquals("1 h 25 min", text(line2, R.id.mTimeLeft1));
    }

    @Test
    public void pageNumbersLeadThroughTheEstimatePagesToTheBatteryPageWhereTappingTheTemperatureSwitchesItsUnit() {
        Battery.send(57, 0, 28.5f, 3.9f);
        HomeFree home = start(null);
        View numbers = home.findViewById(R.id.mViewPagerNumbers);
        int[] pages = {R.id.mReadingTime, R.id.mChargeACTime, R.id.mMusicTime};
        String[] estimates = {"6 h 34 min", "51 min", "16 h 14 min"};
        for (int page = 1; page <= 4; page++) {
            // Offsets of −40, 0, +40 and +80 px from the strip's centre land on pages 1 to 4 in
            // turn, and −80 later returns to page 0. Each 40 px therefore moves one page away from
            // page 2 at the centre.
            tap(numbers, numbers.getWidth() / 2f + (page - 2) * 40);
            assertEquals(page, ((ViewPager) home.findViewById(R.id.mViewPager)).getCurrentItem());
            // Page 4 has no single estimate, so only pages 1 to 3 are checked against their text,
            // in order.
            if (page < 4) assertEquals(estimates[page - 1], text(home, pages[page - 1]));
        }
        assertEquals("Good", text(home, R.id.mHealthValue));
        assertEquals("Li-ion", text(home, R.id.mTechnologyValue));
        assertEquals("3.90 V", text(home, R.id.mVoltageValue));
        // The reading starts in Fahrenheit: 28.5 × 9/5 + 32 = 83.3.
        assertEquals("83.3 \u2109", text(home, R.id.mTemperatureValue));
        // After the tap the reading shows in Celsius, and the stored unit becomes 0.
        tap(home.findViewById(R.id.mTemperatureValue), 1);
        assertEquals("28.5 \u2103", text(home, R.id.mTemperatureValue));
        assertEquals(0, Settings.getTemperatureUnit(home));
        tap(numbers, numbers.getWidth() / 2f - 2 * 40);
        assertEquals(0, ((ViewPager) home.findViewById(R.id.mViewPager)).getCurrentItem());
    }

    @Test
    public void batteryPageShowsTheCurrentTheSystemReportsInMicroamperes() {
        // The system reports −350000 µA. The page shows the magnitude, 0.35 A, and the power 0.35
        // A × 3.9 V = 1.365 W, rounded to 1.37 W.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -350000);
        Battery.send(57, 0, 28.5f, 3.9f);
        HomeFree home = start(null);
        ((ViewPager) home.findViewById(R.id.mViewPager)).setCurrentItem(4);
        idle();
        assertEquals("0.35 A", text(home, R.id.mAmperesValue));
        assertEquals("1.37 W", text(home, R.id.mWattsValue));
    }

    @Test
    public void aNewBatteryIntentUpdatesLevelEstimatesAndPages() {
        Battery.send(57, 0, 28.5f, 3.9f);
        HomeFree home = start(null);
        ((ViewPager) home.findViewById(R.id.mViewPager)).setCurrentItem(4);
        idle();
        // No idle follows the send, so the level, the estimate and the voltage on the battery page
        // all reflect the new broadcast as soon as send returns.
        Battery.send(20, 0, 31f, 4.1f);
        assertEquals(0.2f, ((BatteryView) home.findViewById(R.id.mBatteryView)).getValue(), 0.001f);
        // 6 h 34 min is 394 min at 57 %, and 394 × 20/57 ≈ 138 min = 2 h 18 min, so this estimate
        // follows the level in proportion.
        assertEquals("Remaining at current usage: 2 h 18 min", text(home, R.id.mTimeCurrentUsage));
        assertEquals("4.10 V", text(home, R.id.mVoltageValue));
        // A non-zero plug value makes the since-last-charge field show the dashes placeholder with
        // its two trailing spaces.
        Battery.send(20, 2, 31f, 4.1f);
        assertEquals("---  ", text(home, R.id.mSinceLastChargeValue));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void longPressCustomisesAndTheChosenUnitShowsAndIsKept() {
        Battery.send(57, 0, 28.5f, 3.9f);
        HomeFree home = start(null);
        // The long press starts the customisation screen. The test catches it from the started
        // intents and builds it as a second activity.
        assertTrue(slot(home).performLongClick());
        HomeFree custom = start(shadowOf(home).getNextStartedActivity());
        // The customisation screen offers only one pager page.
        assertEquals(1, ((ViewPager) custom.findViewById(R.id.mViewPager)).getAdapter().getCount());
        slot(custom).performClick();
        idle();
        ListView units = ShadowDialog.getLatestDialog().findViewById(R.id.mListView);
        // Row 2 of the unit list is inflated through the adapter, and it must size to its content
        // rather than to a fixed height.
        View row = units.getAdapter().getView(2, null, units);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row.getLayoutParams().height);
        // Picking that row sets the slot. The new home built afterwards shows the same choice, so
        // it was saved.
        units.performItemClick(row, 2, 2);
        idle();
        assertEquals("GPS navigation", text(slot(custom), R.id.mTitleLeft));
        assertEquals("GPS navigation", text(slot(start(null)), R.id.mTitleLeft));
    }

    @Test
    public void resetAsksThenRestoresTheDefaultsAndBackLeavesCustomisation() {
        Battery.send(57, 0, 28.5f, 3.9f);
        // This is stored before start, and the saved JSON shortcut replaces the default in the
        // first slot, as the title asserted below shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_HOME_SHORTCUT2",
                "{\"ClassName\":\"HomeShortcutUnit\",\"CountOfUnits\":1,\"Type\":2,\"Code\":10}").commit();
        HomeFree home = start(null);
        slot(home).performLongClick();
        HomeFree custom = start(shadowOf(home).getNextStartedActivity());
        assertEquals("2D games", text(slot(custom), R.id.mTitleLeft));
        custom.findViewById(R.id.mCustomizeMenuButton).performClick();
        idle();
        ((View) ShadowDialog.getLatestDialog().findViewById(R.id.itemText).getParent()).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Restore the default items?", text(confirm.getWindow().getDecorView(), R.id.alertTitle));
        assertEquals(" - Media playback Wi-Fi\n - Browsing\n - LED flashlight\n - Talk time (VoIP)\n",
                text(confirm.getWindow().getDecorView(), R.id.alertMessage));
        // Until the user confirms, the slot still shows the stored shortcut.
        assertEquals("2D games", text(slot(custom), R.id.mTitleLeft));
        ((ViewGroup) confirm.findViewById(R.id.alertButtons)).getChildAt(1).performClick();
        idle();
        assertEquals("Media playback Wi-Fi", text(slot(custom), R.id.mTitleLeft));
        // Back leaves customisation by starting the home activity with the customisation extra set
        // to false.
        custom.onBackPressed();
        Intent back = shadowOf(custom).getNextStartedActivity();
        assertEquals(HomeFree.class.getName(), back.getComponent().getClassName());
        assertFalse(back.getBooleanExtra("EXTRA_BOOLEAN_CUSTOMIZATION_MODE", true));
    }

    @Test
    public void menuAndButtonsOpenTheirScreensAndConsumersShowsOnlyWhereItResolves() {
        Battery.send(57, 0, 28.5f, 3.9f);
        HomeFree home = start(null);
        // With no activity resolving the power usage intent, the consumers button stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.mButtonConsumers).getVisibility());
        int[] items = {R.id.menu_home_feedback, R.id.menu_home_more_apps, R.id.menu_home_about};
        // Feedback, more apps and about each open the about box, on tabs 0, 1 and 2 in that order.
        for (int tab = 0; tab < 3; tab++) {
            assertTrue(shadowOf(home).clickMenuItem(items[tab]));
            Intent about = shadowOf(home).getNextStartedActivity();
            assertEquals(AboutBox.class.getName(), about.getComponent().getClassName());
            assertEquals(tab, about.getIntExtra("Tab", -1));
        }
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_home_settings));
        assertEquals(Settings.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.mButtonSettings).performClick();
        assertEquals(Settings.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.mButtonGraph).performClick();
        assertEquals(BatteryGraphActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.mButtonPlus).performClick();
        // The plus button also opens the about box on tab 0.
        assertEquals(0, shadowOf(home).getNextStartedActivity().getIntExtra("Tab", -1));

        // Registers a settings activity for the power usage summary intent. A fresh home built
        // after it shows the consumers button, and clicking it fires that action.
        ResolveInfo usage = new ResolveInfo();
        usage.activityInfo = new ActivityInfo();
        usage.activityInfo.packageName = "com.android.settings";
        usage.activityInfo.name = "PowerUsageSummary";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY), usage);
        home = start(null);
        home.findViewById(R.id.mButtonConsumers).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.mButtonConsumers).getVisibility());
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void closesOnUnplugOnlyWhenOpenedByPluggingIfSoSet() {
        // Close-on-unplug is set to apply only to launches that plugging in triggered.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_CLOSE_WHEN_UNPLUGGING",
                app.getString(R.string.close_when_unplugging_values_if_was_launched_auto)).commit();
        // Both activities start while plugged (1). When the unplugged broadcast arrives, only the
        // one flagged as launched by plugging finishes.
        Battery.send(57, 1, 28.5f, 3.9f);
        HomeFree manual = start(null);
        HomeFree auto = start(new Intent().putExtra("EXTRA_BOOLEAN_LAUNCHED_WHEN_PLUGGED", true));
        Battery.send(57, 0, 28.5f, 3.9f);
        assertFalse(manual.isFinishing());
        assertTrue(auto.isFinishing());
    }

    @Test
    public void firstStartRunsSyncWarningsPromptAndImportQuietlyWithoutAServer() {
        // Background AsyncTasks queue on this executor instead of running, so the test decides
        // when they run. No server is started here, so the sync work runs with nothing to answer
        // it while the activity stays open.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Battery.send(57, 0, 28.5f, 3.9f);
        HomeFree home = start(null);
        // The first start queued at least three tasks. Running them and then idling delivers their
        // results to the main thread.
        assertTrue(background.runAll() >= 3);
        idle();
        assertFalse(home.isFinishing());
        // After the first start, the monthly warning shows, the import marks the first start done,
        // the launch counter is 1 and the usage service has been started.
        assertEquals(app.getString(R.string.tools_warning_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(app.getSharedPreferences("ImportPreferences", 0).getBoolean("firstStart", true));
        assertEquals(1, app.getSharedPreferences("RequestPermissionForAutoOpen_Helper", 0).getInt("APP_LAUNCH_COUNTER", 0));
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(
                service -> service.getComponent().getClassName().equals(BatteryUsageService.class.getName())));
    }

    @Test
    public void thisEditionShowsNoBannerAndRequestsNoInterstitialEvenPastTheInitialPeriods() {
        // First-run and last-interstitial times of 1 ms after the epoch put both far in the past,
        // beyond any initial period.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("KEY_FIRST_RUN_TIME", 1)
                .putLong("interstitial_last_time", 1).commit();
        Battery.send(57, 0, 28.5f, 3.9f);
        HomeFree home = start(null);
        ((ViewPager) home.findViewById(R.id.mViewPager)).setCurrentItem(2);
        idle();
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.mForAdBanner)).getChildCount());
        assertFalse(FirebaseAnalytics.getInstance(app).events.contains("InterstitialAdInPro"));
    }
}
