/*
 * Row for a single alert level, with one checkbox for the charge alert and one for the discharge
 * alert. onCreateView inflates the widgets into the shared row. updateTitle sets the percent
 * label, the optional summary and the hidden checkboxes. refreshChecks loads both states from
 * Settings before attaching listeners. A user toggle flips the stored setting and tells the
 * AllLevelsPreference on the same screen to recount.
 */
package ch.garmevio.battery.core.charge_level_alerts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import ch.garmevio.battery.core.settings.Settings;

import com.bergamot.celltool.R;

public class OneLevelPreference extends Preference {
    protected CheckBox chargeCheckBox;
    protected CheckBox dischargeCheckBox;
    protected int level;
    protected TextView title;
    private TextView summary;



    public OneLevelPreference(Context context, int level) {
        super(context);
        this.level = level;
    }

    private void bindCheckListeners() {
        dischargeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored value is flipped rather than isChecked being written. The
                // AllLevelsPreference is taken as child 1 of the group keyed
                // KEY_SELECT_ALERTS_LEVELS, so this cast needs that preference in that position.
                AllLevelsPreference allLevels = (AllLevelsPreference) ((PreferenceGroup) findPreferenceInHierarchy("KEY_SELECT_ALERTS_LEVELS")).getPreference(1);
                boolean current = Settings.isDischargeAlertOn(getContext(), level);
                Settings.setDischargeAlerts(getContext(), !current, level);
                allLevels.updateDischargeLevel(level);
            }
        });
        chargeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AllLevelsPreference allLevels = (AllLevelsPreference) ((PreferenceGroup) findPreferenceInHierarchy("KEY_SELECT_ALERTS_LEVELS")).getPreference(1);
                boolean current = Settings.isChargeAlertOn(getContext(), level);
                Settings.setChargeAlerts(getContext(), !current, level);
                allLevels.updateChargeLevel(level);
            }
        });
    }

    private void refreshChecks() {
        // Listeners are removed first because setChecked notifies an attached
        // OnCheckedChangeListener, which here would flip the stored setting.
        clearListeners();

        boolean isDischargeChecked = Settings.isDischargeAlertOn(getContext(), level);
        boolean isChargeChecked = Settings.isChargeAlertOn(getContext(), level);

        dischargeCheckBox.setChecked(isDischargeChecked);
        chargeCheckBox.setChecked(isChargeChecked);

        dischargeCheckBox.setEnabled(true);
        chargeCheckBox.setEnabled(true);

        bindCheckListeners();
    }

    private void bindViews(View view) {
        summary = (TextView) view.findViewById(R.id.mMySummary);
        dischargeCheckBox = (CheckBox) view.findViewById(R.id.mDischargeCheckbox);
        chargeCheckBox = (CheckBox) view.findViewById(R.id.mChargeCheckbox);
        title = (TextView) view.findViewById(R.id.title);
    }

    @SuppressLint("SetTextI18n")
    private void updateTitle() {
        // Level 80 shows "80%" with the fast_charge_limit summary. Levels other than 100 and 80
        // hide the summary.
        title.setText(level + "%");

        // Additional info for some of the levels
        if (level == 100) {
            summary.setText(R.string.full_charge);
        } else if (level == 80) {
            summary.setText(R.string.fast_charge_limit);
        } else {
            summary.setVisibility(View.GONE);
        }

        // Hide the discharge check at 100% and the charge check at 5%
        if (level == 100) {
            // INVISIBLE, unlike GONE, keeps the checkbox's space, so the other checkbox keeps its
            // position. 100% has no discharge alert and 5% no charge alert, matching the ranges
            // AllLevelsPreference builds.
            dischargeCheckBox.setVisibility(View.INVISIBLE);
        }

        if (level == 5) {
            chargeCheckBox.setVisibility(View.INVISIBLE);
        }
    }

    private void clearListeners() {
        dischargeCheckBox.setOnCheckedChangeListener(null);
        chargeCheckBox.setOnCheckedChangeListener(null);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        setLayoutResource(R.layout.charge_alerts_preference);
        View view = super.onCreateView(parent);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.charge_alerts_widgets_one_level, (ViewGroup) view.findViewById(android.R.id.widget_frame), true);
        view.findViewById(android.R.id.widget_frame).setVisibility(View.VISIBLE);

        // updateTitle and refreshChecks use the fields bindViews sets, so they must follow it.
        bindViews(view);
        updateTitle();
        refreshChecks();

        return view;
    }
}
