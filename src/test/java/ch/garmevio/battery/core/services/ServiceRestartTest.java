/*
 * Checks, under Robolectric, the ways the app brings its background services back: a boot
 * broadcast, a destroyed usage service, the scheduled alarms and a notification policy change.
 * Each test clears the usage statics first. It then fires the trigger and asks started() whether
 * the expected service was started since the last check, so each assertion sees only the starts
 * that followed the previous one.
 */
package ch.garmevio.battery.core.services;

import android.app.*;
import android.content.*;
import android.os.Looper;

import ch.garmevio.battery.core.notifications.BatteryLevelNotificationService;
import ch.garmevio.battery.core.usage.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceRestartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        UsageTesting.reset();
    }

    /** Whether the service was among those started since the last call. */
    private boolean started(Class<?> service) {
        // Runs pending main looper work first, so broadcast receivers and any posted starts have
        // run before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        boolean started = false;
        // Drains the whole started-service queue rather than stopping at a match, so the next call
        // sees only newer starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started |= service.getName().equals(intent.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void bootStartsTheUsageServiceOncePerMinute() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(started(BatteryUsageService.class));
        // Thirty seconds after the first boot is still under a minute, so the repeated boot is
        // expected not to start the service again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(started(BatteryUsageService.class));
    }

    @Test
    public void destroyedUsageServiceIsRestarted() {
        Robolectric.buildService(BatteryUsageService.class).create().destroy();
        assertTrue(started(BatteryUsageService.class));
    }

    @Test
    public void appAlarmsAndNotificationPolicyChangesStartTheServices() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Two alarms are expected to be scheduled already; firing each one's PendingIntent, as the
        // alarm would, must start the usage service.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarm.operation.send();
            assertTrue(started(BatteryUsageService.class));
        }
        app.sendBroadcast(new Intent(NotificationManager.ACTION_NOTIFICATION_POLICY_CHANGED));
        assertTrue(started(BatteryLevelNotificationService.class));
    }
}
