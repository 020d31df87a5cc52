/*
 * Tester screen for the usage database: it imports a CSV file into the database, empties or opens
 * the deletion log file and hides the tester tools again. onCreate stops the usage service and
 * onDestroy starts it again, so the service does not run while this screen is open. A CSV file
 * goes from openCsvChooser through the system picker to onActivityResult. That method resolves a
 * file path and runs the import in a CsvImportTask behind a non-cancelable progress dialog.
 */
package ch.garmevio.battery.core.testertools;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import app.base.activity.BaseFragmentActivity;
import app.base.application.AppBase;

import ch.garmevio.battery.core.usage.BatteryUsageService;
import ch.garmevio.battery.core.usage.UsageDatabase;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Observable;
import java.util.Observer;

public class UsageDBEditorActivity extends BaseFragmentActivity implements Observer {

    private class CsvImportTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        /**
         * Set by onActivityResult before execute, then read by doInBackground on the worker
         * thread.
         */
        private File csvFile;

        @Override
        protected Void doInBackground(Void... args) {
            // Uses the same database singleton that BatteryUsageDataGeneratorFragment writes to.
            UsageDatabase.getInstance(AppBase.getInstance()).importCsv(csvFile);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.getMessage();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(UsageDBEditorActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.csv_import_progress));
            progressDialog.show();
        }
    }

    /**
     * Request code 0 here is the one onActivityResult checks; if no app can handle the chooser, a
     * toast is shown instead.
     */
    private void openCsvChooser() {
        Intent chooseFile;
        Intent intent;
        chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFile.setType("text/comma-separated-values");
        intent = Intent.createChooser(chooseFile, "Select CSV");
        try {
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            Tools.showShortToastRes(R.string.no_file_manager_found);
        }
    }

    private void startUsageService() {
        BatteryUsageService.start(getApplicationContext());
    }

    private void stopUsageService() {
        BatteryUsageService.stop(getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == RESULT_OK) {
            CsvImportTask csvImportTask = new CsvImportTask();
            // Tools.getPathFromUri turns the content Uri from the picker into a file path; when
            // that gives null, nothing is imported and no message is shown.
            String filePath = Tools.getPathFromUri(getApplicationContext(), data.getData());
            if (filePath != null) {
                csvImportTask.csvFile = new File(filePath);
                csvImportTask.execute();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tester_tools_activity);
        stopUsageService();
    }

    public void onFlushCleanDatabaseResultLogFile(View view) {
        // Mode "rws" opens the file for reading and writing and creates it if missing.
        // setLength(0) then empties it, and the try-with-resources block closes it.
        try (RandomAccessFile log = new RandomAccessFile(new File(getExternalFilesDir(null), "battery_usage_db_deletion_log.txt"), "rws")) {
            log.setLength(0);
            Tools.showShortToastRes(R.string.mdbc_logfile_open);
        } catch (IOException e) {
            e.getMessage();
            Tools.showShortToastRes(R.string.mdbc_logfile_clean_error);
        }
    }

    public void onHideEditorClick(View view) {
        // Clears the preference that TouchSequenceDetector sets, then closes the screen.
        Tools.putPreference("BatteryGraphActivity_Prefs", "showTesterTools", false);
        finish();
    }

    public void onImportCsvClick(View view) {
        openCsvChooser();
    }

    public void onOpenCleanDatabaseResultLogFile(View view) {

        // Opens the log through a file Uri with the text/plain type. NO_HISTORY keeps the viewer
        // out of the back stack, and NEW_TASK starts it in its own task.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW).
                setDataAndType(
                        Uri.fromFile(new File(getExternalFilesDir(null), "battery_usage_db_deletion_log.txt")),
                        "text/plain").setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app resolves the intent, a message box is shown instead of the chooser.
        if (Tools.isIntentResolvable(intent)) {
            startActivity(Intent.createChooser(intent, null));
        } else {
            Tools.showMessageBox(this, getString(R.string.mdbc_error_no_activity_to_open_intent));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Starting the service here pairs with the stop in onCreate.
        startUsageService();
    }

    @Override
    public void update(Observable observable, Object arg) {

    }
}
