/*
 * Row holding two tri-state checkboxes that switch every charge alert level, or every discharge
 * alert level, on or off at once. The constructor builds the level arrays. onCreateView binds the
 * views and calls refresh, which reloads the selected-level sets from Settings. refresh then sets
 * each checkbox to unchecked, checked or indeterminate by how many levels are on, and reattaches
 * the listeners. Per-level rows report single changes through updateChargeLevel and
 * updateDischargeLevel, which also end in refresh. Both methods need onCreateView to have run
 * first, because refresh touches the bound checkboxes.
 */
package ch.garmevio.battery.core.charge_level_alerts;

import android.content.Context;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.common.components.TriStateCheckBox;
import ch.garmevio.common.components.TriStateCheckBox.OnStateChangeListener;
import ch.garmevio.common.components.TriStateCheckBox.State;

import com.bergamot.celltool.R;

import java.util.HashSet;
import java.util.Set;

public class AllLevelsPreference extends Preference {
    /**
     * Must equal the number of steps each range yields: (100 - 10) / 5 + 1 = 19 for charge and (95
     * - 5) / 5 + 1 = 19 for discharge. A range giving more entries overflows the array in
     * buildLevels, and one giving fewer leaves null entries at its end.
     */
    private final int         levelCount   = 19;
    private final int         chargeMax    = 100;
    private final int         chargeMin    = 10;
    private final int         dischargeMax = 95;
    private final int         dischargeMin = 5;
    private final int         levelStep    = 5;

    private Integer[]         chargeLevels;
    private Integer[]         dischargeLevels;

    /**
     * Levels currently on in Settings; the size of each set decides its checkbox state.
     */
    private Set< Integer >    chargeSelected;
    private Set< Integer >    dischargeSelected;

    private TriStateCheckBox  dischargeCheckBox;
    private TriStateCheckBox  chargeCheckBox;
    private TextView          dischargeTitle;
    private TextView          summary;



    public AllLevelsPreference(Context context) {
        super(context);
        chargeLevels = buildChargeLevels();
        dischargeLevels = buildDischargeLevels();
        dischargeSelected = new HashSet< Integer >(levelCount);
        chargeSelected = new HashSet< Integer >(levelCount);
    }

    private void updateChargeCheckBox() {
        switch (chargeSelected.size()) {
        case 0:
            chargeCheckBox.setState(State.UNCHECKED);
            break;
        // levelCount is a compile-time constant, so it can serve as a case label. All 19 levels on
        // shows CHECKED, and any partial count shows INDETERMINATE.
        case levelCount:
            chargeCheckBox.setState(State.CHECKED);
            break;
        default:
            chargeCheckBox.setState(State.INDETERMINATE);
            break;
        }
    }

    private void updateDischargeCheckBox() {
        switch (dischargeSelected.size()) {
        case 0:
            dischargeCheckBox.setState(State.UNCHECKED);
            break;
        case levelCount:
            dischargeCheckBox.setState(State.CHECKED);
            break;
        default:
            dischargeCheckBox.setState(State.INDETERMINATE);
            break;
        }
    }

    private void bindListeners() {
        dischargeCheckBox.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChanged(TriStateCheckBox checkbox, State state) {
                // A toggle to CHECKED or UNCHECKED writes that state for all discharge levels.
                // INDETERMINATE writes nothing, since it stands only for a mixed selection.
                switch (state) {
                case CHECKED:
                    Settings.setDischargeAlerts(getContext(), true, dischargeLevels);
                    break;
                case INDETERMINATE:
                    break;
                case UNCHECKED:
                    Settings.setDischargeAlerts(getContext(), false, dischargeLevels);
                    break;
                }
            }
        });
        chargeCheckBox.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChanged(TriStateCheckBox checkbox, State state) {
                switch (state) {
                case CHECKED:
                    Settings.setChargeAlerts(getContext(), true, chargeLevels);
                    break;
                case INDETERMINATE:
                    break;
                case UNCHECKED:
                    Settings.setChargeAlerts(getContext(), false, chargeLevels);
                    break;
                }
            }
        });
    }

    /**
     * Listeners are detached while the checkboxes are set from stored settings. Otherwise a state
     * change raised by setState could be taken as a user toggle that overwrites every level.
     */
    private void refresh() {
        unbindListeners();
        loadChargeSelection();
        loadDischargeSelection();
        updateChargeCheckBox();
        updateDischargeCheckBox();
        bindListeners();
    }

    /**
     * Both adds and removes, so the set mirrors Settings for each charge level even when it was
     * filled before.
     */
    private void loadChargeSelection() {
        for (Integer level : chargeLevels) {
            if (Settings.isChargeAlertOn(getContext(), level)) {
                chargeSelected.add(level);
            } else {
                chargeSelected.remove(level);
            }
        }
    }

    private Integer[] buildChargeLevels() {
        return buildLevels(chargeMax, chargeMin);
    }

    private void loadDischargeSelection() {
        for (Integer level : dischargeLevels) {
            if (Settings.isDischargeAlertOn(getContext(), level)) {
                dischargeSelected.add(level);
            } else {
                dischargeSelected.remove(level);
            }
        }
    }

    private Integer[] buildDischargeLevels() {
        return buildLevels(dischargeMax, dischargeMin);
    }

    /**
     * Counts down from maxLevel by levelStep while at or above minLevel. buildLevels(100, 10)
     * gives 100, 95, ..., 10, and buildLevels(95, 5) gives 95, 90, ..., 5.
     */
    private Integer[] buildLevels(int maxLevel, int minLevel) {
        int level = maxLevel;
        int i = 0;
        Integer res[] = new Integer[levelCount];
        while (level >= minLevel) {
            res[i++] = level;
            level -= levelStep;
        }
        return res;
    }

    private void bindViews(View view) {
        dischargeCheckBox = (TriStateCheckBox) view.findViewById(R.id.mDischargeCheckbox);
        chargeCheckBox = (TriStateCheckBox) view.findViewById(R.id.mChargeCheckbox);
        dischargeTitle = (TextView) view.findViewById(R.id.title);
        summary = (TextView) view.findViewById(R.id.mMySummary);
    }

    private void initTitle() {
        // The shared row's title serves as the all-levels label, and its summary is hidden.
        dischargeTitle.setText(R.string.all_levels);
        summary.setVisibility(View.GONE);
    }

    private void unbindListeners() {
        dischargeCheckBox.setOnStateChangeListener(null);
        chargeCheckBox.setOnStateChangeListener(null);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        setLayoutResource(R.layout.charge_alerts_preference);
        View view = super.onCreateView(parent);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.charge_alerts_widgets_all_levels, (ViewGroup) view.findViewById(android.R.id.widget_frame), true);
        view.findViewById(android.R.id.widget_frame).setVisibility(View.VISIBLE);

        bindViews(view);
        initTitle();
        refresh();

        return view;
    }

    /**
     * Called after one charge level was toggled. refresh then rereads all levels, so the checkbox
     * reflects the new count.
     */
    public void updateChargeLevel(int level) {
        if (Settings.isChargeAlertOn(getContext(), level)) {
            chargeSelected.add(level);
        } else {
            chargeSelected.remove(level);
        }
        refresh();
    }

    public void updateDischargeLevel(int level) {
        if (Settings.isDischargeAlertOn(getContext(), level)) {
            dischargeSelected.add(level);
        } else {
            dischargeSelected.remove(level);
        }
        refresh();
    }
}
