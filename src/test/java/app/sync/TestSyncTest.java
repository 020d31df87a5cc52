/*
 * Runs test upload, community calibration and version logging against a local MakerServer that is
 * started and stopped around each test. AsyncTasks go to a paused executor, so each test first
 * triggers the work. finishTasks then runs the queued background jobs and drains the main looper
 * for their results. Checking hasQueuedTasks afterwards shows whether a later call scheduled
 * anything. One test rebuilds the tests database in an older layout to check that opening it keeps
 * its rows.
 */
package app.sync;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings.Secure;

import app.chart.estimate.EstimateCalculator;
import app.storage.TestRecord;
import app.storage.TestStore;
import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.common.tools.BatteryInfo;
import ch.garmevio.standin.MakerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        MakerServer.start();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopServer() {
        MakerServer.stop();
    }

    /**
     * The order matters: the background jobs run first, and only then can the main looper deliver
     * their post-execute callbacks.
     */
    private void finishTasks() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedTestGoesToTheServerAndItsAverageComesBackIntoTheEstimates() {
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "sync-test");
        TestStore store = TestStore.getInstance(app);
        TestRecord test = new TestRecord(4, TimeUnit.HOURS.toMillis(1), 0.1f, 1, false, 0, "sync-test");
        // insert returns the row id, which is stored back so the record can be deleted after the
        // upload.
        test.recordId = store.insert(test); // mobile browsing: 10 h a full battery
        TestSync.getInstance(app).uploadPendingTests();
        finishTasks();
        // No record remains marked as not uploaded.
        assertTrue(store.getByUploaded(false).isEmpty());
        // Deleting the local test means the estimate below comes from what the server returns, not
        // from the local test, which would otherwise take precedence.
        store.deleteById(test.recordId);

        TestSync.getInstance(app).refreshCalibrationIfDue();
        finishTasks();
        StoredChargeTimes community = Settings.getCommunityData(app);
        // This is the server's average of the single upload: 10 h from one user.
        assertEquals(TimeUnit.HOURS.toMillis(10), community.internetMobile);
        assertEquals(1, community.internetMobileUsers);
        // 50 % of 10 h is 5 h.
        assertEquals(TimeUnit.HOURS.toMillis(5),
                EstimateCalculator.estimate(app, 5, new BatteryInfo(Battery.changed(50, 0, 28f, 3.9f))));

        // The second refresh queues nothing, because the first one just got an answer.
        TestSync.getInstance(app).refreshCalibrationIfDue(); // answered just now: not due
        assertFalse(background.hasQueuedTasks());
    }

    @Test
    public void testsOfAStoreFromBeforeVersion3AreKeptAndUploaded() {
        // Closes the open store and clears its static instance, so the next getInstance opens the
        // file anew from disk.
        TestStore.getInstance(app).close();
        ReflectionHelpers.setStaticField(TestStore.class, "instance", null);
        app.deleteDatabase("BatteryTests");
        // Recreates the database at user version 2 with the older table layout. It holds one row
        // not yet uploaded: type 4, one hour, a 0.1 drop.
        SQLiteDatabase old = app.openOrCreateDatabase("BatteryTests", 0, null);
        old.execSQL("create table tests ( ID integer primary key autoincrement, type INTEGER, duration INTEGER,"
                + " change REAL, time INTEGER, uploaded INTEGER, fake INTEGER, exported_to_pro INTEGER)");
        old.execSQL("insert into tests (type, duration, change, time, uploaded, fake, exported_to_pro)"
                + " values (4, 3600000, 0.1, 1, 0, 0, 0)");
        old.setVersion(2);
        old.close();
        TestStore store = TestStore.getInstance(app); // the app opens the store of its earlier version
        TestSync.getInstance(app).uploadPendingTests();
        finishTasks();
        List<TestRecord> uploaded = store.getByUploaded(true);
        // The old row survived the upgrade and was uploaded. Deleting it keeps the store empty for
        // the other tests.
        assertEquals(1, uploaded.size());
        store.deleteById(uploaded.get(0).recordId);
    }

    @Test
    public void versionWithoutANameIsLoggedToo() {
        // Removes the version name that the package manager reports for the app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = null;
        VersionLogger.logVersion(app);
        finishTasks();
        // Logging with a null name ran through without leaving any queued work.
        assertFalse(background.hasQueuedTasks());
    }

    @Test
    public void versionIsLoggedOnce() {
        VersionLogger.logVersion(app);
        finishTasks();
        // The version name is stored only after the logging task has run.
        assertEquals("7.5", app.getSharedPreferences("LogAndroid", 0).getString("LAST_LOGGED_APP_VERSION", null));
        VersionLogger.logVersion(app);
        // A second call with the same stored version schedules no task.
        assertFalse(background.hasQueuedTasks());
    }
}
