/*
 * Robolectric tests of the battery level notification service, plus static helpers that
 * NotificationsDialogPreferenceTest reuses. Battery.send supplies readings. The helpers read
 * notification id 1 from the shadow NotificationManager and inflate its RemoteViews to get row
 * texts and the small icon's resource entry name. One test starts the service from the intent the
 * repeating alarm produced, another creates it directly, and a third checks that the alarm stops
 * it. tearDown destroys whatever service a test created.
 */
package ch.garmevio.battery.core.notifications;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.battery.items.ItemFactory;
import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.free.HomeFree;

import com.bergamot.celltool.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatteryLevelNotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BatteryLevelNotificationService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Fires the app's repeating alarm, as the system does, and returns the services it started or stopped. */
    static Intent fireAlarm(Application app, boolean stopped, Class<?> serviceClass) {
        // Fires the next scheduled alarm, then idles the main looper so that the services it
        // started or stopped are recorded.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        // Drains every recorded start (or stop) intent, so later calls see only new ones. The last
        // intent whose component matches serviceClass is returned, or null if none does.
        for (Intent i = next(app, stopped); i != null; i = next(app, stopped)) {
            if (serviceClass.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    private static Intent next(Application app, boolean stopped) {
        return stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService();
    }

    static Notification notification(Application app) {
        // Every check reads notification id 1.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** The text the notification shows in the given view, or null when that view is hidden. */
    static String text(Application app, Notification notification, int id) {
        // Inflates the content view into a throwaway parent. If the id is not a TextView in that
        // layout, findViewById returns null and the call throws.
        TextView view = notification.contentView.apply(app, new FrameLayout(app)).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static String icon(Application app, Notification notification) {
        // The result is a resource entry name such as "d1_v1_57", compared as a string below.
        return app.getResources().getResourceEntryName(notification.getSmallIcon().getResId());
    }

    @Test
    public void appStartsNotificationWithLevelAndValuesThatFollowsBattery() {
        Battery.send(57, 0, 28.5f, 3.9f);
        Intent started = fireAlarm(app, false, BatteryLevelNotificationService.class);
        // Runs onCreate, then onStartCommand with the alarm's intent, flags 0 and startId 1.
        service = Robolectric.buildService(BatteryLevelNotificationService.class, started).create().startCommand(0, 1);

        Notification shown = notification(app);
        // The posted notification must be the very object passed to startForeground.
        assertSame(shown, shadowOf(service.get()).getLastForegroundNotification());
        assertEquals("4655", shown.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("4655").getImportance());
        assertEquals("d1_v1_57", icon(app, shown));
        assertEquals(HomeFree.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Browsing Mobile", text(app, shown, R.id.mName1));
        assertEquals("Standby", text(app, shown, R.id.mName2));
        // By default only two rows are filled, so the third name view is hidden.
        assertNull(text(app, shown, R.id.mName3));
        String standby = text(app, shown, R.id.mValue2);

        // No further call is made on the service: the new reading alone must update the icon to
        // the new level and change the Standby value.
        Battery.send(60, 1, 30f, 4.0f);
        Notification followed = notification(app);
        assertEquals("d1_v1_60", icon(app, followed));
        assertNotEquals(standby, text(app, followed, R.id.mValue2));
    }

    @Test
    public void temperatureItemRepostsOnTemperatureButNotOnVoltageChange() {
        // Replaces the notification items with one item from the factory; its first value is
        // expected to show the temperature.
        Settings.setNotificationUnits(app, Arrays.asList(ItemFactory.createItem(app, null, 3, 3, null)));
        Settings.setTemperatureUnit(app, 0);
        Battery.send(57, 0, 28.5f, 3.9f);
        service = Robolectric.buildService(BatteryLevelNotificationService.class).create();
        assertEquals("28.5 ℃", text(app, notification(app), R.id.mValue1));

        Notification before = notification(app);
        Battery.send(57, 0, 28.5f, 3.95f);
        // assertSame shows that a voltage-only change leaves the notification object in place,
        // while a temperature change posts a new one.
        assertSame(before, notification(app));
        Battery.send(57, 0, 29.5f, 3.95f);
        assertNotSame(before, notification(app));
        assertEquals("29.5 ℃", text(app, notification(app), R.id.mValue1));
    }

    @Test
    public void turningIconAndInformationOffStopsTheService() {
        // With both icon and information off, firing the alarm must stop the service instead of
        // starting it.
        Settings.setNotificationIconOn(app, false);
        Settings.setNotificationMoreOn(app, false);
        assertNotNull(fireAlarm(app, true, BatteryLevelNotificationService.class));
    }
}
