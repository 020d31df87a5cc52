/*
 * Lists stored test records, lets the user remove one, and sends records not yet uploaded in the
 * background. onCreate loads every record from TestStore into a CalibrationAdapter, then starts a
 * silent UploadTask over the list's unuploaded entries. A long press stores the record in
 * selectedTest and opens a one-item menu, then a confirmation dialog whose listener deletes that
 * record from the store and the adapter. The upload marks each confirmed record, persists it on
 * the UI thread and refreshes the list at the end.
 */
package ch.garmevio.battery.core.calibrate_activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.base.activity.BaseActivity;
import app.dialog.AlertDialog2;
import app.storage.TestRecord;
import app.storage.TestStore;
import app.sync.TestSync;
import app.ui.MenuAdapter;
import app.ui.MenuItem2;

import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class CompletedTestsActivity extends BaseActivity {

	private ListView listView;
	private LinearLayout emptyView;
	/**
	 * The last long-pressed record. Both the menu and the removal listener read it, so removal
	 * acts on this field rather than on the argument passed to showRemoveDialog.
	 */
	private TestRecord selectedTest;

	/**
	 * Single taps do nothing.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	};

	private OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			selectedTest = (TestRecord) listView.getItemAtPosition(position);
			showTestMenu();
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
	};

	private void findViews() {
		listView = (ListView) findViewById(R.id.mListView);
		emptyView = (LinearLayout) findViewById(R.id.mNoEntries);
	}

	private void showTestMenu() {
		if (selectedTest != null) {
			ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
			items.add(new MenuItem2(R.drawable.completed_test_delete_enabled,
					R.drawable.completed_test_delete_disabled, getString(R.string.remove), true));
			MenuAdapter menuAdapter = new MenuAdapter(CompletedTestsActivity.this, items);

			GregorianCalendar timestamp = new GregorianCalendar();
			timestamp.setTimeInMillis(selectedTest.time);

			// The title is the record's title followed by its date in parentheses, with "." as the
			// date separator.
			String title = selectedTest.getTitle(this) + " ("
					+ Tools.formatCalendarDate(timestamp, ".") + ")";

			new AlertDialog.Builder(CompletedTestsActivity.this).setTitle(title)
					.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Position 0 is the only item, Remove.
							if (which == 0)
								showRemoveDialog(selectedTest);
						}
					}).create().show();
		}
	}

	private void loadTests() {
		List<TestRecord> tests = TestStore.getInstance(this).getAll();
		CalibrationAdapter adapter = new CalibrationAdapter(this, tests);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setEmptyView(emptyView);
		// Visibility is also set explicitly from the item count, alongside setEmptyView.
		listView.setVisibility(listView.getCount() > 0 ? View.VISIBLE : View.GONE);
		emptyView.setVisibility(listView.getCount() > 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Collects only records unuploaded at call time; silent suppresses the progress dialog.
	 */
	private void uploadPendingTests() {
		UploadTask uploadTask = new UploadTask();
		uploadTask.silent = true;

		uploadTask.tests = new ArrayList<TestRecord>();
		for (int i = 0; i < listView.getCount(); i++) {
			TestRecord test = (TestRecord) listView.getItemAtPosition(i);
			if (!test.uploaded)
				uploadTask.tests.add(test);
		}
		uploadTask.execute();
	}

	private class UploadTask extends AsyncTask<Void, TestRecord, Void> {

		public List<TestRecord> tests;
		public boolean silent;

		private ProgressDialog progressDialog;

		@Override
		public Void doInBackground(Void... params) {
			for (TestRecord test : tests) {
				// Records are sent one at a time on the background thread. Unconfirmed ones stay
				// unmarked and are sent again the next time the activity is created.
				boolean confirmed = TestSync.sendTest(getBaseContext(), test);
				if (confirmed) {
					test.uploaded = true;
					// The marked record goes to onProgressUpdate, which writes it to the store on
					// the UI thread.
					publishProgress(test);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// The dialog exists only when not silent; errors while dismissing are ignored.
				if (!silent)
					progressDialog.dismiss();
			} catch (Exception e) {

			}
			CalibrationAdapter adapter = (CalibrationAdapter) listView.getAdapter();
			// Redraws the rows so they reflect the new uploaded flags.
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onProgressUpdate(TestRecord... values) {
			if (values.length > 0) {
				TestStore.getInstance(CompletedTestsActivity.this).update(values[0]);
			}
		}

		@Override
		protected void onPreExecute() {
			if (!silent) {
				progressDialog = new ProgressDialog(CompletedTestsActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.uploading));
				progressDialog.show();
			}
		}
	}

	public void showRemoveDialog(TestRecord test) {
		new AlertDialog2.Builder(CompletedTestsActivity.this)
				.setMessageResource(R.string.remove_test_dialog_message, false)
				.setTitleResource(R.string.remove_test_dialog_title)
				.setButtonResource(R.string.cancel, null)
				.setButtonResource(R.string.remove, removeConfirmListener).create().show();
	}

	private DialogInterface.OnClickListener removeConfirmListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			if (selectedTest != null) {
				// Deletes from the store by recordId, then from the adapter so the row disappears.
				TestStore.getInstance(CompletedTestsActivity.this).deleteById(selectedTest.recordId);
				((CalibrationAdapter) listView.getAdapter()).remove(selectedTest);
			}
		}
	};

	public void onClose(View view) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.completed_tests_activity);
		findViews();
		loadTests();
		uploadPendingTests();
	}

}
