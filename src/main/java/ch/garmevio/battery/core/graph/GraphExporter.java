/*
 * Exports every usage record as CSV text off the UI thread, then saves, sends or shares it.
 * startExport gives the task a weak reference to the activity and an export mode. onPreExecute
 * shows a progress dialog that cannot be cancelled, and doInBackground loads the records and
 * builds the text and a timestamped file name. onPostExecute dismisses the dialog and passes both
 * values to the action chosen by the mode, or does nothing if the activity is gone.
 */
package ch.garmevio.battery.core.graph;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import app.base.application.AppBase;

import ch.garmevio.battery.core.usage.UsageDatabase;
import ch.garmevio.battery.core.usage.UsageRecord;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class GraphExporter {

    /**
     * Mode 0 saves, 1 sends and 2 shares; any other mode builds the CSV but does nothing with it.
     */
    static void startExport(Activity activity, int exportMode) {
        ExportTask exportTask = new ExportTask();
        exportTask.activityRef = new WeakReference<>(activity);
        exportTask.exportMode = exportMode;
        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private static class ExportTask extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly, so a running export does not keep a closed activity in memory.
         */
        private WeakReference<Activity> activityRef;
        private int exportMode;
        private ProgressDialog progressDialog;
        private String csvContent;
        private String fileName;

        /**
         * Locale.US keeps the digits ASCII; for example, 7 becomes "07".
         */
        private String padTwoDigits(int value) {
            return String.format(Locale.US, "%02d", value);
        }

        /**
         * Every character in the version name other than a letter, digit, dot or hyphen becomes an
         * underscore, so "2.1 beta" becomes "2.1_beta"; a null name gives an empty segment. The
         * timestamp reads year-month-day_hour-minute-second, with one added to Calendar.MONTH
         * because it counts from 0.
         */
        private String buildFileName() {
            Calendar calendar = new GregorianCalendar();
            String versionName = Tools.getVersionName();
            if (versionName != null) {
                versionName = versionName.replaceAll("[^a-zA-Z0-9.-]", "_");
            } else {
                versionName = "";
            }
            return "BatteryHD_" + versionName + "_Export_" + calendar.get(Calendar.YEAR) + '-'
                    + padTwoDigits(calendar.get(Calendar.MONTH) + 1) + '-'
                    + padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "_"
                    + padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + '-'
                    + padTwoDigits(calendar.get(Calendar.MINUTE)) + '-'
                    + padTwoDigits(calendar.get(Calendar.SECOND)) + ".csv";
        }

        /**
         * Always starts with the header line, so null or empty records give a header-only file.
         * Each line ends with a newline.
         */
        private String buildCsv(List<UsageRecord> records) {
            StringBuilder csvBuilder = new StringBuilder();
            csvBuilder.append(UsageRecord.getCsvHeader() + "\n");
            if (records != null) {
                for (UsageRecord record : records) {
                    csvBuilder.append(record.toCsv() + "\n");
                }
            }
            return csvBuilder.toString();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on the worker thread and uses the application context, since the activity may
            // be gone.
            List<UsageRecord> allRecords = UsageDatabase.getInstance(AppBase.getInstance()).getAllRecords();

            csvContent = buildCsv(allRecords);
            fileName = buildFileName();

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The dialog is null if the activity was already gone in onPreExecute, and dismissing
            // it can also throw if its window is gone. The exception is swallowed either way so
            // the export still goes ahead.
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (exportMode == 0) {
                ExportActions.saveCsv(activity, csvContent, fileName);
            } else if (exportMode == 1) {
                ExportActions.sendCsv(activity, csvContent, fileName);
            } else if (exportMode == 2) {
                ExportActions.shareCsv(activity, csvContent, fileName);
            }
        }

        @Override
        protected void onPreExecute() {
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(activity.getString(R.string.graph_exporting_progress));
            progressDialog.show();
        }
    }
}
