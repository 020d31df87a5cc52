/*
 * Checks two launch-time warnings of the home activity. A warning about an installed cleaner
 * package shows on the tenth launch. It does not show on the next launch, but shows again once 8
 * days have passed, until the user opts out. The monthly warning shows on the first launch and
 * again after thirty days. Each test sets up a package or backdated timestamps, relaunches, and
 * looks for a dialog that is still showing.
 */
package app.warning;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.dialog.AlertDialog2;

import ch.garmevio.battery.Battery;
import ch.garmevio.battery.free.HomeFree;

import com.bergamot.celltool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WarningSchedulerTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();

    private HomeFree launch() {
        Battery.send(57, 0, 28.5f, 3.9f);
        return Robolectric.buildActivity(HomeFree.class).setup().get();
    }

    /**
     * Backdates the last-warning time stored in that trigger's preferences file, so the next
     * launch sees the warning as that many days old.
     */
    private void lastTriggered(String trigger, long daysAgo) {
        app.getSharedPreferences(trigger, 0).edit()
                .putLong("lastDayWarningTriggered", System.currentTimeMillis() - daysAgo * DAY).commit();
    }

    /**
     * Only a dialog that is still showing counts, so a closed warning from an earlier launch is
     * ignored; the method returns null when there is none.
     */
    private AlertDialog2 cleanerWarning() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog2 && dialog.isShowing()) return (AlertDialog2) dialog;
        return null;
    }

    private static Button button(Dialog dialog, int index) {
        return (Button) ((ViewGroup) dialog.findViewById(R.id.alertButtons)).getChildAt(index);
    }

    @Test
    public void tenthLaunchWarnsAboutAnInstalledCleanerWeeklyUntilToldNotTo() {
        PackageInfo cleaner = new PackageInfo();
        cleaner.packageName = "com.cleanmaster.mguard";
        shadowOf(app.getPackageManager()).installPackage(cleaner);
        // With the launch counter at 9, the coming launch is the tenth.
        app.getSharedPreferences("PeriodicWarning", 0).edit().putInt("currentAppLaunchNumber", 9).commit();
        HomeFree home = launch();
        AlertDialog2 warning = cleanerWarning();
        assertTrue(((TextView) warning.findViewById(R.id.alertTitle)).getText().toString().startsWith("Clean Master is installed."));
        assertEquals("Uninstall Clean Master", button(warning, 0).getText().toString());
        // The first button starts the system uninstall for the package.
        button(warning, 0).performClick();
        Intent uninstall = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.cleanmaster.mguard", uninstall.getDataString());

        launch();
        // Right after a warning, the next launch shows none.
        assertTrue(cleanerWarning() == null);
        lastTriggered("PeriodicWarning", 8);
        launch();
        // The second button opts out for this package, which is recorded in WarningStorage.
        button(cleanerWarning(), 1).performClick();
        assertTrue(WarningStorage.isDoNotWarnAgain("com.cleanmaster.mguard"));
        lastTriggered("PeriodicWarning", 8);
        launch();
        // After the opt-out, no warning follows even though the last trigger was more than a week
        // ago.
        assertTrue(cleanerWarning() == null);
    }

    @Test
    public void monthlyWarningShowsOnTheFirstLaunchAndAgainAfterThirtyDays() {
        launch();
        assertEquals(app.getString(R.string.tools_warning_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Clearing the shadow's record means a later null result shows that the next launch raised
        // no alert.
        ShadowAlertDialog.reset();
        launch();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
        // Going back 31 days passes the thirty-day interval, so the warning returns.
        lastTriggered("MonthlyWarning", 31);
        launch();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() == null);
    }
}
