/*
 * Tests ChargeAlertsService: how it alerts by sound through MediaPlayer, speech through
 * TextToSpeech, vibration and toasts when broadcast battery levels cross chosen levels. It also
 * tests the Settings screens and the alarm that start and stop the service, and the sample
 * buttons. startService sends the starting battery state, creates the service, then resets the
 * speech and vibrator shadows and hooks player creation, so the checks see only what later
 * broadcasts trigger. setUp turns night silence off so results do not depend on the clock, and
 * tearDown destroys any service a test created.
 */
package ch.garmevio.battery.core.charge_level_alerts;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.widget.ListAdapter;
import android.widget.ListView;

import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.settings.Settings;

import com.bergamot.celltool.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChargeAlertsServiceTest {
    /**
     * The expected URI of the default alert sound, compared as a string with each player's source.
     */
    private static final String DEFAULT_SOUND = "android.resource://com.bergamot.celltool/2131755014";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The list is filled by the create listener, so it holds only players created after that
     * listener is set.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<ChargeAlertsService> service;

    @Before
    public void setUp() {
        // Every media source is reported as 500 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // commit writes synchronously, so the value is in place before any service or screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("KEY_ALERT_NIGHT_SILENCE", false).commit();
    }

    @After
    public void tearDown() {
        if (service != null) {
            // The field stays null in tests that never create the service, so nothing is destroyed
            // then.
            service.destroy();
        }
    }

    /** Creates the service as the system would for the given start intent, at the given battery state. */
    private void startService(Intent intent, int percent, int plugged) {
        // The sticky broadcast is sent before create, so the service finds this state as soon as
        // it registers for battery changes.
        Battery.send(percent, plugged, 30f, 4.1f);
        service = Robolectric.buildService(ChargeAlertsService.class, intent).create().startCommand(0, 1);
        // The resets and the listener come after creation, so speech, vibration or players caused
        // by the start itself are not counted.
        ShadowTextToSpeech.reset();
        ShadowVibrator.reset();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private void startService(int percent, int plugged) {
        startService(new Intent(app, ChargeAlertsService.class), percent, plugged);
    }

    /**
     * Returns null when no engine was ever created. Otherwise it marks the default locale as
     * available and simulates a successful init, since the shadow engine never initialises by
     * itself, and only then reads the last text spoken.
     */
    private String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null) {
            return null;
        }
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    /**
     * Reads the duration of the last vibration the shadow recorded; it is 0 after a reset with no
     * vibration since.
     */
    private long vibrated() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /**
     * Finds the preference's position in the screen's root adapter and clicks that row as a user
     * tap would. It throws AssertionError with the key if no row has it.
     */
    private static void click(PreferenceScreen screen, String key) {
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, 0);
                return;
            }
        }
        throw new AssertionError(key);
    }

    @Test
    public void levelChosenInSettingsStartsServiceThatAlertsOnCrossing() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceScreen levels = (PreferenceScreen) settings.findPreference("KEY_SELECT_ALERTS_LEVELS");
        ListView list = new ListView(settings);
        levels.getPreference(1).getView(null, list);
        levels.getPreference(6).getView(null, list).findViewById(R.id.mChargeCheckbox).performClick(); // 80 %
        // Idling lets the change reach the code that starts the service, which is then read back
        // as a started-service intent.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChargeAlertsService.class.getName(), started.getComponent().getClassName());
        Settings.setAlertVolume(app, 50);
        // The service is created with the intent Settings produced, at 75 % and plugged in.
        startService(started, 75, 1);
        // A foreground notification shows the service went to the foreground when started.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        Battery.send(80, 1, 30f, 4.1f);
        assertEquals(1, players.size());
        assertEquals(DEFAULT_SOUND, players.get(0).getSourceUri().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Volume 50 becomes 1 − ln 50 / ln 100 ≈ 1 − 3.912/4.605 ≈ 0.1505 on the player.
        assertEquals(1 - (float) (Math.log(50) / Math.log(100)), players.get(0).getLeftVolume(), 1e-4);
        assertEquals("Battery level 80 percent", spoken());
        assertEquals(1000, vibrated());
    }

    @Test
    public void speechEngineShutsDownOnceTheLevelIsSpoken() {
        Settings.setChargeAlerts(app, true, 80);
        startService(75, 1);
        Battery.send(80, 1, 30f, 4.1f);
        assertEquals("Battery level 80 percent", spoken());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertFalse(shadowOf(tts).isShutdown());
        // The engine is shut down only after the main looper runs, so the shutdown is posted
        // rather than done while speaking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void appAlarmKeepsServiceRunningOnlyWhileALevelIsChosen() {
        Settings.setDischargeAlerts(app, true, 20);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the scheduled alarm with a discharge level chosen makes the app start the
        // service.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        boolean started = false;
        // All started services are drained, since others may be started too; it is enough that one
        // is ChargeAlertsService.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            started |= ChargeAlertsService.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(started);

        Settings.setDischargeAlerts(app, false, 20);
        // With no level chosen, the same alarm stops the service instead. The reused flag here
        // records a stop.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        started = false;
        for (Intent i = shadowOf(app).getNextStoppedService(); i != null; i = shadowOf(app).getNextStoppedService()) {
            started |= ChargeAlertsService.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(started);
    }

    @Test
    public void onlyCrossingAChosenLevelAlerts() {
        Settings.setChargeAlerts(app, true, 80);
        Settings.setDischargeAlerts(app, true, 20);
        startService(81, 1);
        Battery.send(85, 1, 30f, 4.1f);      // charging, no level passed
        Battery.send(70, 0, 30f, 4.1f);      // falls past the charge level only
        Battery.send(80, 0, 30f, 4.1f);      // rises past 80 unplugged
        // 21 % is still above 20, so no crossing has happened yet.
        Battery.send(21, 0, 30f, 4.1f);
        assertTrue(players.isEmpty());
        assertNull(spoken());

        Battery.send(19, 0, 30f, 4.1f);      // falls past 20
        assertEquals(1, players.size());
        assertEquals("Battery level 20 percent", spoken());
    }

    @Test
    public void nightAndHeadphonesSilenceHoldTheAlert() {
        Settings.setChargeAlerts(app, true, 50, 60, 70);
        Calendar now = Calendar.getInstance();
        long day = 24 * 3600000L;
        // The current time of day in ms since midnight; the date is ignored.
        long time = now.get(Calendar.HOUR_OF_DAY) * 3600000L + now.get(Calendar.MINUTE) * 60000L;
        // The silence window runs from an hour before now to an hour after, taken modulo a day. At
        // 00:30 (1,800,000 ms), FROM = (1,800,000 − 3,600,000 + 86,400,000) % 86,400,000 =
        // 84,600,000, which is 23:30.
        Settings.setSilenceTime(app, Settings.SilenceBound.FROM, (time - 3600000L + day) % day);
        Settings.setSilenceTime(app, Settings.SilenceBound.TO, (time + 3600000L) % day);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("KEY_ALERT_NIGHT_SILENCE", true).commit();
        startService(45, 2);
        Battery.send(50, 2, 30f, 4.1f);
        // Reaching 50 % inside the night window plays nothing.
        assertTrue(players.isEmpty());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("KEY_ALERT_NIGHT_SILENCE", false).commit();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        Battery.send(60, 2, 30f, 4.1f);
        assertTrue(players.isEmpty());
        assertEquals(0, vibrated());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("KEY_ALERT_HEADPHONES_SILENCE", false).commit();
        // Once headphone silence is turned off, the 70 % alert plays even with the headset on.
        Battery.send(70, 2, 30f, 4.1f);
        assertEquals(1, players.size());
    }

    @Test
    public void vibrateRingerModeOnlyVibratesAndShowsTheLevel() {
        Settings.setChargeAlerts(app, true, 90);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        startService(88, 1);
        Battery.send(90, 1, 30f, 4.1f);
        // In vibrate ringer mode no player or speech engine is created; the alert vibrates and
        // toasts both the suppression notice and the level.
        assertTrue(players.isEmpty());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(1000, vibrated());
        assertEquals(app.getString(R.string.alert_sound_suppressed), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("Battery level 90 percent"));
    }

    @Test
    public void settingsSamplesPlay() {
        // No service is created in this test, so the listener is set here.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceScreen sound = (PreferenceScreen) settings.findPreference("KEY_ALERT_SOUND_SETTINGS");

        // The general sample plays the default sound, speaks 50 %, and vibrates for 1000 ms.
        click(sound, "KEY_LISTEN_SAMPLE");
        assertEquals(DEFAULT_SOUND, players.get(0).getSourceUri().toString());
        assertEquals("Battery level 50 percent", spoken());
        assertEquals(1000, vibrated());

        ShadowTextToSpeech.reset();
        ShadowVibrator.reset();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("KEY_ALERT_SOUND_TYPE", 2) // as the ringtone picker saves
                .putString("KEY_ALERT_SELECT_SOUND_NOTIFICATION", "content://media/internal/audio/media/7").commit();
        players.clear();
        // The sound sample plays only the chosen notification URI, with no speech and no
        // vibration.
        click(sound, "KEY_LISTEN_SOUND_SAMPLE");
        assertEquals(1, players.size());
        assertEquals("content://media/internal/audio/media/7", players.get(0).getSourceUri().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }
}
