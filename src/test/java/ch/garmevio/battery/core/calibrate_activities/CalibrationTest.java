/*
 * Drives the calibration flow under Robolectric: CalibrationCenter's prerequisite checks, the test
 * activities it starts for result, how they react to broadcast battery changes, and the records
 * they leave in TestStore. Each test builds the next activity from the intent the previous one
 * started and feeds results back with receiveResult, so the steps follow the app's own navigation.
 * Shared state is the level field, which run keeps lowering across calls, and the process-wide
 * TestStore, which is emptied after each test. The test hands down a started test's result code to
 * the center, which decides what to start next.
 */
package ch.garmevio.battery.core.calibrate_activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.provider.Settings.Secure;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.base.AboutIds;
import app.storage.TestRecord;
import app.storage.TestStore;
import calibration.MusicCalibration;
import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.standin.MakerServer;

import com.bergamot.celltool.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int level = 90;

    @Before
    public void setUp() {
        // Every media source is reported as 1,000,000,000 ms long with no preparation delay, so
        // playback started by a music or video test cannot complete while a test runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000000000, 0));
        // The same device id appears in the records inserted by the upload test.
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "calibration-test");
        // The default is a connected, non-roaming Wi-Fi network, so the Wi-Fi prerequisite holds.
        // Tests that need mobile data call network again.
        network(ConnectivityManager.TYPE_WIFI, false);
        // The battery starts at 90 % and unplugged, above the 50 % and 70 % levels the center asks
        // for.
        Battery.send(level, 0, 28f, 3.9f);
    }

    @After
    public void clearStore() {
        MakerServer.stop();
        // the store outlives the test (a process-wide singleton)
        TestStore store = TestStore.getInstance(app);
        // Records are deleted one by one by id, so the next test begins with an empty store;
        // several assertions on getAll and isEmpty rely on this.
        for (TestRecord test : store.getAll()) {
            store.deleteById(test.recordId);
        }
    }

    private void network(int type, boolean roaming) {
        // The arguments are the detailed state, the network type, subtype 0, available = true, and
        // CONNECTED. setRoaming is called reflectively because it is not part of the public
        // NetworkInfo API.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.callInstanceMethod(info, "setRoaming", ClassParameter.from(boolean.class, roaming));
        // This info becomes what ConnectivityManager reports as the active network until the next
        // call.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private CalibrationCenter center(int mode) {
        // setup runs the activity through create, start and resume, so its views and click
        // handlers are ready when this returns.
        return Robolectric.buildActivity(CalibrationCenter.class,
                new Intent(app, CalibrationCenter.class).putExtra(CalibrationCenter.INTENT_EXTRA_INT_MODE, mode)).setup().get();
    }

    private ActivityController<? extends Activity> open(Intent intent) throws Exception {
        // The activity class is taken from the intent's component name, so any intent the app
        // started can be run as it would be. An intent without a component would fail here.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup();
    }

    /** Runs the test the intent starts while the battery drops by 10 %; answers its result code. */
    private int run(Intent intent) throws Exception {
        // The level field carries over between calls. The first run sends 89 then 80, the second
        // 79 then 70, and the third 69 then 60. From the first reading after the start to the
        // last, the drop is nine points, matching the 0.09 change asserted on each record.
        ActivityController<? extends Activity> test = open(intent);
        Battery.send(--level, 0, 28f, 3.9f);
        level -= 9;
        Battery.send(level, 0, 28f, 3.9f);
        // The result code is read only after the activity has called finish. If await times out,
        // the code read here is whatever was set so far.
        await(() -> test.get().isFinishing());
        int result = shadowOf(test.get()).getResultCode();
        // Destroying the activity ends its lifecycle before the next run opens a new test
        // activity.
        test.destroy();
        return result;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 100 rounds of 50 ms of real time, about 5 s. It idles the main looper
        // each round so posted work runs, and it returns silently on timeout, so callers make
        // their own assertion afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { // the test checks its state every 250 ms
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The index counts child views of the dialog's button row, so it follows the layout order of
     * that row.
     */
    private static void clickButton(Dialog dialog, int index) {
        ((ViewGroup) dialog.findViewById(AboutIds.alertButtons)).getChildAt(index).performClick();
    }

    @Test
    public void fullSequenceFromSettingsStoresARecordOfEachTest() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Preference calibrate = settings.findPreference("KEY_CALIBRATE");
        // Calling the click listener directly starts CalibrationCenter just as a tap on the
        // preference does; the center is then built from that started intent.
        calibrate.getOnPreferenceClickListener().onPreferenceClick(calibrate);
        CalibrationCenter center = Robolectric.buildActivity(CalibrationCenter.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // The "#1" placeholder in the message is filled with the required level, 50 for the full
        // sequence.
        assertEquals(app.getString(R.string.charge_level_required).replace("#1", "50"),
                ((TextView) center.findViewById(R.id.mChargeLevelText)).getText().toString());

        center.findViewById(R.id.mStart).performClick();
        // Each step is started for result with request codes 6, 7 and 8 in turn. Feeding its
        // result back through receiveResult is what makes the center start the next one.
        for (int step = 6; step <= 8; step++) {
            IntentForResult started = shadowOf(center).getNextStartedActivityForResult();
            assertEquals(step, started.requestCode);
            shadowOf(center).receiveResult(started.intent, run(started.intent), null);
        }

        // After the third result the center moves on to the list of completed tests.
        assertEquals(CompletedTestsActivity.class.getName(),
                shadowOf(center).getNextStartedActivity().getComponent().getClassName());
        List<TestRecord> tests = TestStore.getInstance(app).getAll();
        assertEquals(3, tests.size());
        for (int i = 0; i < 3; i++) { // newest first: Wi-Fi browsing, video, music
            assertEquals(3 - i, tests.get(i).type);
            // A change of 0.09 is the nine-point drop that run produces.
            assertEquals(0.09f, tests.get(i).change, 1e-6);
            assertEquals(0, tests.get(i).fake);
        }
    }

    @Test
    public void startIsRefusedUntilThePrerequisitesHold() {
        CalibrationCenter center = center(CalibrationCenter.MODE_FULL);
        Battery.send(100, BatteryManager.BATTERY_PLUGGED_AC, 28f, 3.9f); // full: not charging, yet plugged in
        center.findViewById(R.id.mStart).performClick();
        // A battery at 100 % with AC still plugged in is refused with the unplug message.
        assertEquals(app.getString(R.string.unplug_charger), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        Battery.send(40, 0, 28f, 3.9f);
        center.findViewById(R.id.mStart).performClick();
        // At 40 % the refusal message names the 50 % requirement.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("50"));

        Battery.send(90, 0, 28f, 3.9f);
        network(ConnectivityManager.TYPE_MOBILE, false);
        center.findViewById(R.id.mStart).performClick();
        // With the level met, a mobile network is refused with the Wi-Fi message.
        assertEquals(app.getString(R.string.wifi_conn_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // None of the three refused attempts started a test activity.
        assertNull(shadowOf(center).getNextStartedActivityForResult());
    }

    @Test
    public void longTestFromTheMenuGoesOnPastTenPercent() throws Exception {
        CalibrationCenter center = center(CalibrationCenter.MODE_FULL);
        // A null view is passed, so the menu handler must not need the clicked view. Idling lets
        // the menu dialog show before its list is read.
        center.onMenuClicked(null);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup menu = ShadowDialog.getLatestDialog().findViewById(AboutIds.itemList);
        menu.getChildAt(6).performClick(); // long duration tests: music
        CalibrationCenter single = (CalibrationCenter) open(shadowOf(center).getNextStartedActivity()).get();
        // The single long test asks for 70 % instead of the 50 % of the full sequence.
        assertEquals(app.getString(R.string.charge_level_required).replace("#1", "70"),
                ((TextView) single.findViewById(R.id.mChargeLevelText)).getText().toString());

        single.findViewById(R.id.mStart).performClick();
        IntentForResult started = shadowOf(single).getNextStartedActivityForResult();
        // For a single test, the request code equals the test's mode constant.
        assertEquals(CalibrationCenter.MODE_MUSIC, started.requestCode);
        ActivityController<? extends Activity> test = open(started.intent);
        Battery.send(89, 0, 28f, 3.9f);
        Battery.send(79, 0, 28f, 3.9f);
        TextView used = test.get().findViewById(R.id.mBatteryUsed);
        // The test opened at 90 %, so after 89 and 79 it shows 90 − 79 = 11 % used.
        await(() -> used.getText().toString().contains("11%"));
        assertTrue(used.getText().toString().contains("11%"));
        assertFalse(test.get().isFinishing());
        test.get().findViewById(R.id.mStopTest).performClick();
        // Button 0 confirms the stop. After that no record is stored for the stopped test.
        clickButton(ShadowDialog.getLatestDialog(), 0);
        test.destroy();
        assertTrue(TestStore.getInstance(app).getAll().isEmpty());
    }

    @Test
    public void mobileTestIsStartedAfterTheWarningWhichRefusesRoaming() throws Exception {
        CalibrationCenter center = center(CalibrationCenter.MODE_INTERNET_MOBILE);
        center.findViewById(R.id.mStart).performClick();
        // Starting the mobile test first shows a warning activity for result under its own request
        // code.
        IntentForResult warning = shadowOf(center).getNextStartedActivityForResult();
        assertEquals(CalibrationCenter.EXTRA_INT_WARNING_REQUEST_CODE_MOBILE_TRAFFIC, warning.requestCode);
        Activity dialog = open(warning.intent).get();
        dialog.findViewById(R.id.mAgreeButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

        shadowOf(center).receiveResult(warning.intent, Activity.RESULT_OK, null);
        // An OK from the warning while Wi-Fi is still active is refused with the mobile message,
        // and no test starts.
        assertEquals(app.getString(R.string.mobile_conn_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        network(ConnectivityManager.TYPE_MOBILE, false);
        // Once mobile data is active, the same OK result starts the mobile test activity.
        shadowOf(center).receiveResult(warning.intent, Activity.RESULT_OK, null);
        assertEquals(CalibrateInternetMobileActivity.class.getName(),
                shadowOf(center).getNextStartedActivityForResult().intent.getComponent().getClassName());

        network(ConnectivityManager.TYPE_MOBILE, true);
        // On a roaming mobile network the warning hides its agree button, so the test cannot be
        // started there.
        assertEquals(View.GONE, open(warning.intent).get().findViewById(R.id.mAgreeButton).getVisibility());
    }

    @Test
    public void destroyingTheScreenOfARunningMusicTestReleasesItsWakeLock() throws Exception {
        CalibrationCenter center = center(CalibrationCenter.MODE_MUSIC);
        center.findViewById(R.id.mStart).performClick();
        ActivityController<? extends Activity> test = open(shadowOf(center).getNextStartedActivityForResult().intent);
        // The private wake-lock field is read reflectively to check that it is held while the test
        // runs.
        PowerManager.WakeLock lock = ReflectionHelpers.getField(test.get(), "stayAwakeLock");
        assertTrue(lock.isHeld());
        test.pause().stop().destroy(); // the music test goes on while the screen dims
        assertFalse(lock.isHeld());
        // The MusicCalibration singleton outlives this test, so it is marked finished to leave no
        // running music test for the tests that follow.
        MusicCalibration.getInstance().markFinished();
    }

    @Test
    public void deepLinkStartsItsTestOnTheBatteryState() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-maker.example/calibrate/video"));
        // The manifest's intent filter routes this link to CalibrationCenter.
        assertEquals(CalibrationCenter.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // The intent keeps the link's data when the class is set, so the center sees the video
        // path. It starts that test at once, with no press of the start button.
        CalibrationCenter center = Robolectric.buildActivity(CalibrationCenter.class,
                link.setClass(app, CalibrationCenter.class)).setup().get();
        IntentForResult started = shadowOf(center).getNextStartedActivityForResult();
        assertEquals(CalibrationCenter.MODE_VIDEO, started.requestCode);
        assertEquals(CalibrateVideoActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void pluggingInAbortsTheTestAndStoppingAsksFirst() throws Exception {
        CalibrationCenter center = center(CalibrationCenter.MODE_MUSIC);
        center.findViewById(R.id.mStart).performClick();
        IntentForResult started = shadowOf(center).getNextStartedActivityForResult();
        ActivityController<? extends Activity> test = open(started.intent);
        View startButton = test.get().findViewById(R.id.mStartTest);
        // The start button is hidden while the test is running.
        assertEquals(View.GONE, startButton.getVisibility());

        Battery.send(89, 0, 28f, 3.9f);
        Battery.send(88, BatteryManager.BATTERY_PLUGGED_AC, 28f, 3.9f);
        // Plugging in at 88 % aborts the test. The abort shows the plugged message and brings the
        // start button back.
        await(() -> startButton.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.error_abort_plugged), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.VISIBLE, startButton.getVisibility());

        Battery.send(88, 0, 28f, 3.9f);
        startButton.performClick();
        // Back during a running test asks first instead of leaving.
        test.get().onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.abort_test_warning_text),
                ((TextView) ask.findViewById(AboutIds.alertMessage)).getText().toString());
        // Confirming with button 0 finishes with RESULT_CANCELED and stores no record.
        clickButton(ask, 0);
        assertTrue(test.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(test.get()).getResultCode());
        test.destroy();
        assertTrue(TestStore.getInstance(app).getAll().isEmpty());

        shadowOf(center).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result makes the center show the aborted toast.
        assertEquals(app.getString(R.string.test_was_aborted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completedTestIsRemovedOnLongPressAndTheUnsentOnesAreSent() throws Exception {
        MakerServer.start();
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work is queued on a paused executor instead of running at once. runAll runs
        // it, and idling the main looper then delivers the tasks' results.
        ShadowPausedAsyncTask.overrideExecutor(background);
        TestStore store = TestStore.getInstance(app);
        store.insert(new TestRecord(1, 1800000, 0.05f, 2000, false, 0, "calibration-test"));
        store.insert(new TestRecord(2, 1800000, 0.10f, 1000, false, 0, "calibration-test"));
        CompletedTestsActivity completed = Robolectric.buildActivity(CompletedTestsActivity.class).setup().get();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Both inserted records were sent when the list opened, so none is left unuploaded.
        assertTrue(store.getByUploaded(false).isEmpty());

        ListView list = completed.findViewById(R.id.mListView);
        // A long press on position 0 opens a menu. Item 0 of that menu opens the removal dialog,
        // and button 1 confirms it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Dialog remove = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.remove_test_dialog_title),
                ((TextView) remove.findViewById(AboutIds.alertTitle)).getText().toString());
        assertEquals(app.getString(R.string.remove_test_dialog_message),
                ((TextView) remove.findViewById(AboutIds.alertMessage)).getText().toString());
        clickButton(remove, 1);

        assertEquals(1, list.getCount());
        List<TestRecord> left = store.getAll();
        assertEquals(1, left.size());
        // The record left is type 2, so position 0 held the type-1 record.
        assertEquals(2, left.get(0).type);
        // Removing a record queued no further background work.
        assertFalse(background.hasQueuedTasks());
    }
}
