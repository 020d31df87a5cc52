/*
 * Fills or clears a span of the usage database with simulated records, using a start and an end
 * DateRangeFragment to pick the span. onCreateView inflates the layout, binds the views, builds
 * both pickers and then wires the buttons. The buttons call generateData or deleteData, which
 * check the input and start an AsyncTask. Each task shows a non-cancelable progress dialog on the
 * main thread, works on the database in the background and dismisses the dialog when done. The
 * constructor takes the database handle and one reusable Toast from the application instance, so
 * both exist before any view does.
 */
package ch.garmevio.battery.core.testertools;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.base.application.AppBase;

import ch.garmevio.battery.core.usage.UsageDatabase;
import ch.garmevio.battery.core.usage.UsageRecord;
import ch.garmevio.battery.core.usage.UsageSimulator;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.util.List;

/**
 * Helper UI (fragment) to generate dummy usage data
 */
public class BatteryUsageDataGeneratorFragment extends Fragment {

    /**
     * Both pickers are built in onCreateView; their calendars hold the chosen start and end
     * instants that the tasks read.
     */
    private DateRangeFragment startDateRange;
    private DateRangeFragment endDateRange;
    private Button generateButton;
    private Button deleteButton;
    private CheckBox manualStepCheckBox;

    private View manualStepInput;
    private TextView autoStepHint;
    private EditText stepInputField;



    /**
     * Removes stored usage between the two chosen instants through deleteRange; deleteData starts
     * it only after both pickers have a value.
     */
    private class DeleteDataTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... voids) {
            // The calendars are read on the worker thread when the task runs, not when the button
            // was pressed.
            usageDatabase.deleteRange(
                    startDateRange.getCalendar().getTimeInMillis(),
                    endDateRange.getCalendar().getTimeInMillis());
            return null;
        }

        @SuppressLint("LongLogTag")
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
            // The dialog is built from getActivity(), so the task has to be started while the
            // fragment is attached.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.deleting_battery_graph_data));
            progressDialog.show();
        }
    }

    /**
     * Takes the step in milliseconds as its first argument, or -1 when the manual step box is
     * unchecked.
     */
    private class GenerateDataTask extends AsyncTask<Long, Void, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Long... args) {
            long fromTimestamp = startDateRange.getCalendar().getTimeInMillis();
            long toTimestamp = endDateRange.getCalendar().getTimeInMillis();
            // Generation runs before the delete and the insert, so the span is emptied only once
            // the new records exist, and the old rows between the two instants are then replaced
            // by the generated ones.
            List<UsageRecord> generatedUsage = UsageSimulator.generateUsage(fromTimestamp, toTimestamp, args[0]);
            usageDatabase.deleteBetween(fromTimestamp, toTimestamp);
            usageDatabase.insertAll(generatedUsage);
            return null;
        }

        @SuppressLint("LongLogTag")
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
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.generating_battery_graph_data));
            progressDialog.show();
        }
    }


    /**
     * Shows the step input and hides the automatic-step hint while the box is checked, and does
     * the reverse when it is not.
     */
    private CompoundButton.OnCheckedChangeListener manualStepListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            manualStepInput.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            autoStepHint.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        }
    };

    private UsageDatabase usageDatabase;
    private Toast toast;

    @SuppressLint("ShowToast")
    public BatteryUsageDataGeneratorFragment() {
        usageDatabase = UsageDatabase.getInstance(AppBase.getInstance());
        // Created once with empty text and reused by Tools.showCustomToast for every validation
        // message.
        toast = Toast.makeText(AppBase.getInstance(), "", Toast.LENGTH_LONG);
    }

    /**
     * Needs bindViews to have run first, since it uses the bound buttons and checkbox.
     */
    private void setupListeners() {
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateData();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteData();
            }
        });

        manualStepCheckBox.setOnCheckedChangeListener(manualStepListener);
        // Calls the listener once by hand so the step input and hint match the checkbox's initial
        // state; setting a listener alone does not fire it.
        manualStepListener.onCheckedChanged(manualStepCheckBox, manualStepCheckBox.isChecked());
    }

    private void bindViews(View view) {
        generateButton = view.findViewById(R.id.mGenerateBatteryGraphDataButton);
        deleteButton = view.findViewById(R.id.mDeleteBatteryGraphDataButton);
        manualStepCheckBox = view.findViewById(R.id.mGenerationStepManually);
        manualStepInput = view.findViewById(R.id.mGenerationStepManualInput);
        autoStepHint = view.findViewById(R.id.mGenerationStepAutoHint);
        stepInputField = view.findViewById(R.id.mGenerationStepInputField);
    }

    /**
     * Converts the typed minutes to milliseconds: an input of "15" gives 1000 * 60 * 15 = 900000.
     */
    private long getStepMillis() {
        return 1000 * 60 * Long.valueOf(stepInputField.getText().toString());
    }

    /**
     * True when the step field holds any text; generateData checks it before calling
     * getStepMillis.
     */
    private boolean hasStepInput() {
        return !stepInputField.getText().toString().isEmpty();
    }

    /**
     * Shows the no-date-range message unless both pickers have a value.
     */
    public void deleteData() {
        if (startDateRange.isSet() && endDateRange.isSet()) {
            new DeleteDataTask().execute();
        } else {
            Tools.showCustomToast(toast, getString(R.string.no_date_range_selected), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Requires both instants. With the manual box checked it also requires a step text, and
     * without it the task gets -1 in place of a step.
     */
    public void generateData() {
        if (startDateRange.isSet() && endDateRange.isSet()) {
            if (manualStepCheckBox.isChecked()) {
                if (hasStepInput()) {
                    new GenerateDataTask().execute(getStepMillis());
                } else {
                    Tools.showCustomToast(toast, getString(R.string.no_generation_step_selected), Gravity.CENTER, 0, 0);
                }
            } else {
                // -1l is passed as the step whenever the step is not chosen manually.
                new GenerateDataTask().execute(-1l);
            }
        } else {
            Tools.showCustomToast(toast, getString(R.string.no_date_range_selected), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Needed if this fragment should have its own customly created view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, since the fragment framework attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.battery_usage_data_generator_fragment, container, false);

        bindViews(view);

        // Both pickers are built after bindViews and before setupListeners, and use the fragment's
        // activity to show their dialogs.
        startDateRange = DateRangeFragment.builder()
                .setActivity(getActivity())
                .setTimeButton(view.findViewById(R.id.mStartDateTimePickerButton))
                .setDateButton(view.findViewById(R.id.mStartDateDatePickerButton))
                .setLabel(view.findViewById(R.id.mStartDateLabel))
                .build();

        endDateRange = DateRangeFragment.builder()
                .setActivity(getActivity())
                .setTimeButton(view.findViewById(R.id.mEndDateTimePickerButton))
                .setDateButton(view.findViewById(R.id.mEndDateDatePickerButton))
                .setLabel(view.findViewById(R.id.mEndDateLabel))
                .build();

        setupListeners();

        return view;
    }
}
