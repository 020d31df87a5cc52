/*
 * Drives the settings screen as a user reaches it, from the home screen's settings button. Each
 * test checks that a preference stores its value where the static Settings getters read it. It
 * also checks the preference's side effect: starting the alerts service, playing the alert sample,
 * launching pickers or screens, refreshing widgets, or finishing home on unplug. open() keeps home
 * and its controller in fields so tests can watch home react, while click() and summary() address
 * preferences by key. Battery state is fed in with Battery.send before home starts and is changed
 * later to provoke plug reactions.
 */
package ch.garmevio.battery.core.settings;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.calibrate_activities.CalibrationCenter;
import ch.garmevio.battery.core.charge_level_alerts.ChargeAlertsService;
import ch.garmevio.battery.core.color_schemes_preference.BatterySchemePreferenceActivity;
import ch.garmevio.battery.core.usage.BatteryUsageService;
import ch.garmevio.battery.core.usage.UsageTesting;
import ch.garmevio.battery.free.HomeFree;

import com.bergamot.celltool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); tests that need home to pause, restart or finish use these two fields.
     */
    private ActivityController<HomeFree> homeController;
    private HomeFree home;

    private ActivityController<Settings> open() {
        // Feeds a battery state before home is built, so home and the settings summaries start
        // from known values.
        Battery.send(57, 0, 28.5f, 3.9f);
        homeController = Robolectric.buildActivity(HomeFree.class).setup();
        home = homeController.get();
        home.findViewById(R.id.mButtonSettings).performClick();
        // Settings is built from the intent home actually started, so it sees the same extras a
        // real launch would carry.
        return Robolectric.buildActivity(Settings.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    private static void click(Settings settings, String key) {
        // performClick needs the preference screen; idling afterwards lets dialogs and listeners
        // posted by the click run before the test looks at them.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String summary(Settings settings, String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    @Test
    public void alertLevelsAreStoredAndStartTheAlertsService() {
        Settings settings = open().get();
        click(settings, "KEY_SELECT_ALERTS_LEVELS");
        ListView levels = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Inflates row 6 straight from the adapter; the title check confirms this row really is
        // the 80 % level before its charge box is ticked.
        View level80 = levels.getAdapter().getView(6, null, levels);
        assertEquals("80%", ((TextView) level80.findViewById(R.id.title)).getText().toString());
        level80.findViewById(R.id.mChargeCheckbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored list must hold exactly the ticked level, and the preference summary must
        // start with it.
        assertEquals(Arrays.asList(80), Settings.getChargeAlertLevels(app));
        assertTrue(summary(settings, "KEY_SELECT_ALERTS_LEVELS").startsWith("80"));
        // Searches every started service, since other starts may be queued ahead of the alerts
        // service.
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(intent -> intent.getComponent().getClassName().equals(ChargeAlertsService.class.getName())));
        levels.getAdapter().getView(1, null, levels).findViewById(R.id.mDischargeCheckbox).performClick();
        // Only the count is checked: nineteen discharge levels are expected to be stored after the
        // discharge box of row 1 is tapped.
        assertEquals(19, Settings.getDischargeAlertLevels(app).size());
    }

    @Test
    public void alertMeansAreStoredAndTheSampleFollowsThem() {
        Settings settings = open().get();
        // Each click toggles its checkbox from on to off, leaving vibration as the one alert means
        // still enabled.
        click(settings, "KEY_ALERT_BY_SOUND");
        click(settings, "KEY_ALERT_BY_VOICE");
        assertFalse(Settings.isAlertBySound(app));
        assertFalse(Settings.isAlertByVoice(app));
        assertTrue(Settings.isAlertByVibration(app));
        // With sound and voice off, the sample is expected to vibrate and to show the voice text
        // as a toast, its #1 placeholder filled with 50 rather than the 57 % battery level.
        click(settings, "KEY_LISTEN_SAMPLE");
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator.class)).isVibrating());
        assertEquals(app.getString(R.string.voice_text_default).replace("#1", "50"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenSoundAndVolumeAreStoredWhereTheAlertReadsThem() {
        Settings settings = open().get();
        click(settings, "KEY_ALERT_SELECT_SOUND_ALARM");
        // The click starts the system ringtone picker for a result; receiveResult then delivers
        // the picker's answer carrying an alarm sound URI.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri alarm = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, alarm));
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing through the alarm entry stores TYPE_ALARM alongside the URI, and both are read
        // back through the static getters.
        assertEquals(RingtoneManager.TYPE_ALARM, Settings.getAlertSoundType(app));
        assertEquals(alarm.toString(), Settings.getAlertSoundUri(app));
        // The default-sound entry clears the stored URI, and the shared sound summary falls back
        // to the text Default sound.
        click(settings, "KEY_ALERT_DEFAULT_SOUND");
        assertNull(Settings.getAlertSoundUri(app));
        assertEquals("Default sound", summary(settings, "KEY_ALERT_SELECT_SOUND"));

        // The volume preference is inflated into a throwaway parent only to reach its seek bar.
        // Setting the progress must store the value at once, with the slider ranging from 0 to
        // 100.
        View volume = settings.findPreference("KEY_ALERT_VOLUME").getView(null, new FrameLayout(settings));
        SeekBar slider = volume.findViewById(R.id.seekbar);
        assertEquals(100, slider.getMax());
        slider.setProgress(40);
        assertEquals(40, Settings.getAlertVolume(app));
    }

    @Test
    public void nightSilenceTimesAndHeadphonesAreStored() {
        Settings settings = open().get();
        click(settings, "KEY_ALERT_SILENCE_TIME_FROM");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(22, 30);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Silence times are stored as milliseconds since midnight: 22:30 is 1350 minutes, and 1350
        // × 60000 = 81000000.
        assertEquals((22 * 60 + 30) * 60000L, Settings.getSilenceTime(app, Settings.SilenceBound.FROM));
        // The summary shows a 12-hour clock, and the parent screen's summary repeats the same
        // time.
        assertEquals("10:30 PM", summary(settings, "KEY_ALERT_SILENCE_TIME_FROM"));
        assertTrue(summary(settings, "KEY_ALERT_ADDITIONAL_SETTINGS").contains("10:30 PM"));
        // Both switches start on, and one click each turns them off.
        click(settings, "KEY_ALERT_NIGHT_SILENCE");
        click(settings, "KEY_ALERT_HEADPHONES_SILENCE");
        assertFalse(Settings.isNightSilence(app));
        assertFalse(Settings.isHeadphonesSilence(app));
    }

    @Test
    public void openAutomaticallyFollowsThePlugTypesChosen() throws Exception {
        // Resets the usage statics because this test creates the usage service, whose earlier plug
        // state would otherwise carry over.
        UsageTesting.reset();
        Settings settings = open().get();
        // Flips both plug options from their defaults, so AC (plug 1) no longer opens home and USB
        // (plug 2) now does, the reverse of BatteryUsageServiceTest.
        click(settings, "KEY_OPEN_WHEN_CONNECTING_AC");
        click(settings, "KEY_OPEN_WHEN_CONNECTING_USB");
        // An empty process list makes the app look as if it is in the background, which is when
        // plugging in may open home.
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setProcesses(java.util.Collections.emptyList());
        Robolectric.buildService(BatteryUsageService.class).create();
        Battery.send(57, 1, 28.5f, 3.9f);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Goes back to unplugged first, so the USB plug-in is a fresh change from state 0.
        Battery.send(57, 0, 28.5f, 3.9f);
        Battery.send(57, 2, 28.5f, 3.9f);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeFree.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("EXTRA_BOOLEAN_LAUNCHED_WHEN_PLUGGED", false));
    }

    @Test
    public void closeWhenUnpluggingChosenInTheListClosesHome() {
        Settings settings = open().get();
        // The device is charging on plug 1 before the option is set, so the later unplug is a real
        // change.
        Battery.send(57, 1, 28.5f, 3.9f);
        click(settings, "KEY_CLOSE_WHEN_UNPLUGGING");
        // Item 1 of the choice dialog is the entry whose summary reads Always.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Always", summary(settings, "KEY_CLOSE_WHEN_UNPLUGGING"));
        Battery.send(57, 0, 28.5f, 3.9f);
        // Home, still open from open(), is expected to finish on the unplug.
        assertTrue(home.isFinishing());
    }

    @Test
    public void temperatureUnitRefreshesWidgetsAndTheBatteryPage() {
        ActivityController<Settings> controller = open();
        ((ViewPager) home.findViewById(R.id.mViewPager)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("83.3 \u2109", ((TextView) home.findViewById(R.id.mTemperatureValue)).getText().toString());
        // Home is paused and stopped as if hidden behind settings, so its later restart must pick
        // up the new unit.
        homeController.pause().stop();
        click(controller.get(), "KEY_TEMPERATURE_UNIT");
        // Item 0 stores unit 0, which the end of the test shows as Celsius.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Settings.getTemperatureUnit(app));
        // Widgets are told to redraw through a broadcast with this action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "ACTION_UPDATE_WIDGETS_FORCE".equals(intent.getAction())));
        controller.pause().stop().destroy();
        // Restarting home re-reads the unit, and the raw 28.5 is now shown in Celsius.
        homeController.restart().start().resume();
        assertEquals("28.5 \u2103", ((TextView) home.findViewById(R.id.mTemperatureValue)).getText().toString());
    }

    @Test
    public void shortcutsColourCalibrationAndNotificationOpenTheirScreensAndGetProIsHidden() {
        Settings settings = open().get();
        click(settings, "KEY_EDIT_HOME_SHORTCUTS");
        // The shortcut editor is HomeFree started in customization mode; pressing back must finish
        // it without opening anything else.
        HomeFree custom = Robolectric.buildActivity(HomeFree.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertTrue(custom.isCustomizationMode());
        custom.onBackPressed();
        assertTrue(custom.isFinishing());
        assertNull(shadowOf(custom).getNextStartedActivity());

        click(settings, "KEY_BATTERY_COLOR");
        assertEquals(BatterySchemePreferenceActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, "KEY_CALIBRATE");
        assertEquals(CalibrationCenter.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The calibrate summary ends with the data source label, and the get-pro entry is expected
        // to be absent from this screen.
        assertTrue(summary(settings, "KEY_CALIBRATE").endsWith(app.getString(R.string.data_source_average)));
        assertNull(settings.findPreference("KEY_GET_PRO"));

        click(settings, "KEY_NOTIFICATIONS");
        Dialog editor = ShadowDialog.getLatestDialog();
        // The notification editor dialog must contain the show-icon control. Tapping the second
        // alert button stores the icon setting and writes the more-on key.
        assertTrue(editor.findViewById(R.id.mShowIconOn) != null);
        ((ViewGroup) editor.findViewById(R.id.alertButtons)).getChildAt(1).performClick();
        assertTrue(Settings.isNotificationIconOn(app));
        assertTrue(settings.getPreferenceManager().getSharedPreferences().contains("KEY_NOTIFICATION_MORE_ON"));
    }
}
