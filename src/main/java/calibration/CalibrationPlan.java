/*
 * Builds an ordered list of steps from an array of calibration ids and hands them out one at a
 * time through nextStep. Each step is an Intent for a calibration activity plus a step id. The
 * plan and each step can be written to and read back from a Parcel, so the list and the read
 * position survive being passed between components. A single id gives one step that carries the
 * extreme flag; several ids give a numbered sequence whose steps carry their position and the
 * total count instead.
 */
package calibration;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import ch.garmevio.battery.core.calibrate_activities.CalibrateInternetMobileActivity;
import ch.garmevio.battery.core.calibrate_activities.CalibrateInternetWifiActivity;
import ch.garmevio.battery.core.calibrate_activities.CalibrateMusicActivity;
import ch.garmevio.battery.core.calibrate_activities.CalibrateVideoActivity;

import java.util.ArrayList;
import java.util.List;

public class CalibrationPlan implements Parcelable {

private List<CalibrationStep> steps = new ArrayList<>();
private int currentIndex = 0;


/**
 * Maps calibration ids 2 to 5 to their activity classes; any other id yields null.
 */
private Class<?> getActivityClass(int calibrationId)
{
    Class<?> activityClass = null;

    switch (calibrationId) {
        case (2): activityClass = CalibrateMusicActivity.class;
            break;
        case (3): activityClass = CalibrateVideoActivity.class;
            break;
        case (4): activityClass = CalibrateInternetWifiActivity.class;
            break;
        case (5): activityClass = CalibrateInternetMobileActivity.class;
            break;
    }
    return activityClass;
}


/**==============================================================================================
 *  CalibrationPlan
 *  Prepares a list of calibrations to execute
 *===============================================================================================
 * @param calibrations
 */
public CalibrationPlan(Context context, int[] calibrations, boolean isExtreme)
{
    // An empty array matches neither branch and leaves the plan with no steps, so the first
    // nextStep returns null.
    if (calibrations.length == 1) { // single calibration
        Intent intent = new Intent(context, getActivityClass(calibrations[0]));
        intent.putExtra("INTENT_BOOLEAN_AUTOSTART", true);
        intent.putExtra("INTENT_BOOLEAN_EXTREME", isExtreme);

        // A single run uses a step id equal to the calibration id (2 to 5); other ids give 0.
        int stepId = getStepIndex(calibrations[0]);
        steps.add(new CalibrationStep(intent, stepId));
    }

    // In a sequence the step number is 1-based, e.g. ids {2, 3, 4} give steps 1 of 3, 2 of 3 and 3
    // of 3, and the extreme flag is not passed on.
    if (calibrations.length > 1) { // longer: sequence of single calibrations
        for (int i = 0; i < calibrations.length; i++) {
            Intent intent = new Intent(context, getActivityClass(calibrations[i]));
            intent.putExtra("INTENT_BOOLEAN_AUTOSTART", true);
            intent.putExtra("INTENT_INT_STEP_NUMBER", i + 1);
            intent.putExtra("INTENT_INT_STEP_COUNT", calibrations.length);

            // Sequence steps use a separate id range: 2 gives 6, 3 gives 7, 4 gives 8, and any
            // other id, including 5, gives 0.
            int stepId = getExtraId(calibrations[i]);
            steps.add(new CalibrationStep(intent, stepId));
        }
    }
}


public CalibrationStep nextStep()
{
    // Returns steps in list order and advances the index after each read; past the end it keeps
    // returning null.
    return currentIndex < steps.size() ? steps.get(currentIndex++): null;
}

private int getStepIndex(int calibrationId)
{
    int stepId = 0;
    switch (calibrationId) {
    case (2): stepId = 2;
        break;
    case (3): stepId = 3;
        break;
    case (4): stepId = 4;
        break;
    case (5): stepId = 5;
        break;
    }
    return stepId;
}

private int getExtraId(int calibrationId) {
    int stepId = 0;
    switch (calibrationId) {
        case (2): stepId = 6;
            break;
        case (3): stepId = 7;
            break;
        case (4): stepId = 8;
            break;
    }
    return stepId;
}




@Override
public int describeContents() {
    return 0;
}

@Override
public void writeToParcel(Parcel dest, int flags) {
    // The list is written first, then the index; the Parcel constructor reads them in the same
    // order, so both must change together.
    dest.writeTypedList(steps);
    dest.writeInt(currentIndex);
}

private CalibrationPlan(Parcel in) {
    steps = new ArrayList<>();
    currentIndex = 0;

    in.readTypedList(steps, CalibrationStep.CREATOR);
    currentIndex = in.readInt();
}

public static final Creator<CalibrationPlan> CREATOR = new Creator<CalibrationPlan>() {
    @Override
    public CalibrationPlan createFromParcel(Parcel in) {
        return new CalibrationPlan(in);
    }

    @Override
    public CalibrationPlan[] newArray(int size) {
        return new CalibrationPlan[size];
    }
};

/**
 * One planned launch: the Intent to start and the step id chosen by the plan, flattened Intent
 * first and id second to match the read order below.
 */
public static class CalibrationStep implements Parcelable {

    public Intent intent;
    public int stepId;

    private CalibrationStep(Intent intent, int stepId)
    {
        this.intent = intent;
        this.stepId = stepId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(intent, 0);
        dest.writeInt(stepId);
    }

    private CalibrationStep(Parcel in)
    {
        intent = in.readParcelable(Intent.class.getClassLoader());
        stepId = in.readInt();
    }

    public static final Creator<CalibrationStep> CREATOR = new Creator<CalibrationStep>() {
        @Override
        public CalibrationStep createFromParcel(Parcel in) {
            return new CalibrationStep(in);
        }

        @Override
        public CalibrationStep[] newArray(int size) {
            return new CalibrationStep[size];
        }
    };
}

}
