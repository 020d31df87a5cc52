/*
 * Checks the prompt a launch shows when the stored launch counter is 10, and where each of its two
 * buttons leads. The negative button opens the app's Settings with the open-automatically screen
 * already showing. The positive button opens the system overlay permission page for this package.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceScreen;

import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.free.HomeFree;

import com.bergamot.celltool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoOpenPromptTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private AlertDialog tenthLaunch() {
        // Resetting the counter to 10 each time lets one test show the prompt twice, once for each
        // button.
        app.getSharedPreferences("RequestPermissionForAutoOpen_Helper", 0).edit().putInt("APP_LAUNCH_COUNTER", 10).commit();
        Battery.send(57, 0, 28.5f, 3.9f);
        Robolectric.buildActivity(HomeFree.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.request_permission_for_autorun), shadowOf(prompt).getMessage().toString());
        return prompt;
    }

    @Test
    public void tenthLaunchAsksForTheOverlayPermissionOrOpensSettingsOnTheOpenAutomaticallyScreen() {
        tenthLaunch().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        // Building Settings from the captured intent shows whether the screen opens the
        // preference's dialog by itself.
        Settings screen = Robolectric.buildActivity(Settings.class, settings).setup().get();
        assertTrue(((PreferenceScreen) screen.findPreference("KEY_OPEN_AUTOMATICALLY")).getDialog().isShowing());

        tenthLaunch().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The data URI names this app's package.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
    }
}
