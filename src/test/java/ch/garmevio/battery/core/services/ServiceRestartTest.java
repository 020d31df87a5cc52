package ch.garmevio.battery.core.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.notifications.BatteryLevelNotificationService;
import ch.garmevio.battery.core.usage.BatteryUsageService;
import ch.garmevio.battery.core.usage.UsageTesting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceRestartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        UsageTesting.reset();
        Field last = BootCompletedReceiver.class.getDeclaredField("lastStartTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        Battery.send(57, 0, 28.5f, 3.9f);
    }

    private boolean started(Class<?> service) {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started |= service.getName().equals(intent.getComponent().getClassName());
        }
        return started;
    }

    private boolean usageServiceStarted() {
        return started(BatteryUsageService.class);
    }

    @Test
    public void bootStartsTheUsageServiceOncePerMinute() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(usageServiceStarted());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(usageServiceStarted());
    }

    @Test
    public void destroyedUsageServiceIsRestarted() {
        Robolectric.buildService(BatteryUsageService.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(usageServiceStarted());
    }

    @Test
    public void appAlarmStartsTheUsageService() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            usageServiceStarted();
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(usageServiceStarted());
        }
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void notificationPolicyChangeStartsTheNotificationService() {
        app.sendBroadcast(new Intent(NotificationManager.ACTION_NOTIFICATION_POLICY_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started(BatteryLevelNotificationService.class));
    }
}
