package app.sync;

import android.content.Context;
import android.os.AsyncTask;

import app.storage.TestRecord;
import app.storage.TestStore;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.common.tools.DebugHelper;
import ch.garmevio.common.tools.Tools;

import java.util.List;

/**
 * Community calibration sync: fetches the shared calibration data from the
 * {@link BatteryApi} backend and uploads locally stored tests that were not yet
 * uploaded.
 *
 * <p>The network work runs in AsyncTasks; their results are stored on the
 * main thread once done.
 */
public class TestSync {
    private Context context;

    private static TestSync instance;

    public static TestSync getInstance(Context context) {
        if (instance == null)
            synchronized (TestSync.class) {
                if (instance == null)
                    instance = new TestSync();
            }

        // Stores the application context so the singleton holds no Activity. Each call replaces
        // it.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** Uploads one test to the backend; true if the server confirmed it. */
    public static boolean sendTest(Context context, TestRecord test) {
        // test.change fills the consumptionPerHour parameter, and test.fake fills the debug flag.
        return BatteryApi.saveTest(
                android.os.Build.MODEL,
                android.os.Build.MANUFACTURER,
                android.os.Build.BOARD,
                android.os.Build.VERSION.SDK_INT,
                Tools.getVersionName(),
                Settings.getUuid(context),
                test.type,
                test.duration,
                test.change,
                test.fake);
    }

    /**
     * Starts an asynchronous download of the shared calibration if the last
     * server response is older than 3 days (10 days while there is no data);
     * debug builds always download. Must be called from the main thread.
     */
    public void refreshCalibrationIfDue() {
        long ls_lLastResponse;

        if (!DebugHelper.isDebugBuild()) {
            // Example: a response 4 days ago is 345,600,000 ms, which is above the three-day limit
            // of 259,200,000 ms. The (long) casts keep these products in long arithmetic.
            ls_lLastResponse = System.currentTimeMillis() - Settings.getCommunityLastServerResponse(context);
            if (Settings.getCommunityData(context).hasAnyData()) {
                // Refresh every 3 days
                if (ls_lLastResponse > (long) 3 * 24 * 60 * 60 * 1000) new CalibrationFetchTask().execute();
            } else {
                // Without data, request every 10 days
                if (ls_lLastResponse > (long) 10 * 24 * 60 * 60 * 1000) new CalibrationFetchTask().execute();
            }
        } else {
            // Debug - always get new data
            new CalibrationFetchTask().execute();
        }
    }

    /** Starts an upload of all locally stored, not yet uploaded tests. */
    public void uploadPendingTests() {
        // The pending list is taken before the task starts. Tests stored later wait for the next
        // call.
        List<TestRecord> tests = TestStore.getInstance(context).getByUploaded(false);
        UploadTask task = new UploadTask();
        task.tests = tests;
        task.execute();
    }

    private class CalibrationFetchTask extends AsyncTask<Void, Void, StoredChargeTimes> {
        @Override
        protected StoredChargeTimes doInBackground(Void... params) {
            return BatteryApi.loadStats(
                    android.os.Build.MODEL,
                    android.os.Build.MANUFACTURER,
                    android.os.Build.BOARD,
                    android.os.Build.VERSION.SDK_INT,
                    Tools.getVersionName(),
                    Settings.getUuid(context),
                    0);
        }

        @Override
        protected void onPostExecute(StoredChargeTimes result) {
            if (result != null) {
                // Only non-null results are stored. A failed request leaves the timestamp
                // unchanged, so the next call retries.
                Settings.setCommunityData(context, result);
                Settings.setCommunityLastServerResponse(context, System.currentTimeMillis());
            }
        }
    }

    private class UploadTask extends AsyncTask<Void, TestRecord, Void> {
        public List<TestRecord> tests;

        @Override
        public Void doInBackground(Void... params) {
            for (TestRecord test : tests) {
                // A failed upload leaves the row pending for the next run.
                if (sendTest(context, test)) {
                    // Tell the main thread that the test was sent successfully
                    test.uploaded = true;
                    // The database write happens in onProgressUpdate on the main thread, once per
                    // confirmed upload.
                    publishProgress(test);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(TestRecord... test) {
            // update() finds the row by recordId, which getByUploaded filled in.
            if (test.length > 0)
                TestStore.getInstance(context).update(test[0]);
        }
    }
}
