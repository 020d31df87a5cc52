/*
 * Robolectric tests of the notifications editor, opened from the settings screen. Before each test
 * a reading is sent, the notification service is created and the KEY_NOTIFICATIONS preference is
 * clicked, so the editor becomes the latest dialog. Tests edit the item list through pick() and
 * the row buttons, or untick the more-information box. confirm() then presses OK and ends the
 * preview, and the notification is read with the helpers from BatteryLevelNotificationServiceTest.
 * The service is destroyed after each test.
 */
package ch.garmevio.battery.core.notifications;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.battery.items.ListItem;
import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.core.widget_configure.SelectUnitFragment;

import com.bergamot.celltool.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import static ch.garmevio.battery.core.notifications.BatteryLevelNotificationServiceTest.icon;
import static ch.garmevio.battery.core.notifications.BatteryLevelNotificationServiceTest.notification;
import static ch.garmevio.battery.core.notifications.BatteryLevelNotificationServiceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsDialogPreferenceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BatteryLevelNotificationService> service;
    private Settings settings;
    private Dialog dialog;

    @Before
    public void openEditor() {
        // The reading and the service exist before the editor opens; later assertions expect this
        // reading's values, 28.5 ℃ and 57 in the icon name.
        Battery.send(57, 0, 28.5f, 3.9f);
        service = Robolectric.buildService(BatteryLevelNotificationService.class).create();
        Settings.setTemperatureUnit(app, 0);
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        // Scans the root adapter for the preference by key and simulates a click at its position;
        // if the key is missing, no editor opens.
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("KEY_NOTIFICATIONS".equals(((Preference) adapter.getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        dialog = ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Idles first so the "edit_unit" fragment is attached, clicks the row whose title matches,
     * then idles again so the choice is applied. If no title matches, it throws AssertionError
     * naming the title.
     */
    private void pick(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        SelectUnitFragment picker = (SelectUnitFragment) settings.getFragmentManager().findFragmentByTag("edit_unit");
        ListView list = picker.getView().findViewById(R.id.mListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((ListItem) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * OK, then the preview's end job that the editor enqueues (JobIntentService keeps its JobScheduler from the first
     * test in a static, so the job is run here as the system would run it).
     */
    private Notification confirm() {
        ((ViewGroup) dialog.findViewById(R.id.alertButtons)).getChildAt(1).performClick();
        // Runs the work the OK click posted before the end job is handled directly.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(BatteryLevelPreviewService.class).create().get().onHandleWork(new Intent("end-preview"));
        return notification(app);
    }

    @Test
    public void editedItemsAndDesignShowInNotificationAfterOk() {
        // The list starts with Browsing and Standby. Promoting row 2 gives Browsing, Temperature,
        // Standby, and promoting row 1 then gives Temperature, Browsing, Standby.
        ViewGroup items = dialog.findViewById(R.id.mMoreInfoListEditor);
        dialog.findViewById(R.id.mAddButton).performClick();
        pick("Temperature");                                              // Browsing, Standby, Temperature
        items.getChildAt(2).findViewById(R.id.mPromote).performClick();
        items.getChildAt(1).findViewById(R.id.mPromote).performClick();  // Temperature, Browsing, Standby
        // Clicking row 1's text reopens the picker, so the choice replaces Browsing instead of
        // adding a row.
        items.getChildAt(1).findViewById(R.id.mText).performClick();
        pick("Voltage");                                                  // Temperature, Voltage, Standby
        items.getChildAt(2).findViewById(R.id.mDelete).performClick();
        assertEquals(2, items.getChildCount());
        items.getChildAt(1).findViewById(R.id.mDelete).performClick();  // Temperature
        // A down event goes to the view with id 21 before OK; afterwards the icon entry name is
        // d2_v1_57, while the unedited case below keeps d1_v1_57.
        dialog.findViewById(21).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));

        Notification shown = confirm();
        assertEquals("Temperature", text(app, shown, R.id.mName1));
        assertEquals("28.5 ℃", text(app, shown, R.id.mValue1));
        assertNull(text(app, shown, R.id.mName2));
        assertEquals("d2_v1_57", icon(app, shown));
        // The preference summary must list the kept item and drop the deleted one.
        String summary = settings.findPreference("KEY_NOTIFICATIONS").getSummary().toString();
        assertTrue(summary.contains("Temperature"));
        assertFalse(summary.contains("Standby"));
        // After OK, the notification service is started again.
        assertEquals(BatteryLevelNotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void moreInformationOffLeavesTheIconOnly() {
        ((android.widget.CheckBox) dialog.findViewById(R.id.mShowMoreOn)).performClick();
        // Unticking the box and pressing OK saves the setting as off; the notification then shows
        // no rows but keeps the default icon.
        Notification shown = confirm();
        assertFalse(Settings.isNotificationMoreOn(app));
        assertNull(text(app, shown, R.id.mName1));
        assertEquals("d1_v1_57", icon(app, shown));
    }
}
