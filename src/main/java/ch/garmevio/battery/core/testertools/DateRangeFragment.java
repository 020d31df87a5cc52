/*
 * Lets the user pick a date and a time of day with two image buttons and shows the result in a
 * text field, keeping the choice in one Calendar. The Builder passes in the activity, buttons and
 * label, and build wires the button listeners, so an instance is ready only when made through
 * build. A button press shows a date or time picker dialog that is created on first use and reused
 * afterwards. The dialog calls back onDateSet or onTimeSet, which change the matching calendar
 * fields and rewrite the label. On Lollipop and later, compat dialog subclasses call these
 * callbacks themselves from the positive button and cancel on the negative one.
 */
package ch.garmevio.battery.core.testertools;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TimePicker;

import ch.garmevio.common.tools.Tools;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Controller for a UI fragment with date/time selection
 */
public class DateRangeFragment extends DialogFragment implements
        TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener, DialogInterface.OnDismissListener {

    private ImageButton timeButton;
    private ImageButton dateButton;
    private EditText label;
    private Activity activity;
    /**
     * Starts at the moment of creation. The callbacks overwrite only year, month, day, hour and
     * minute, so seconds and milliseconds keep their creation values, and fields not yet picked
     * stay at the current date or time.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Created lazily by showDatePicker and showTimePicker and kept for later presses.
     */
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private static final String tag = DateRangeFragment.class.getSimpleName();

    /**
     * The buttons must be assigned first; Builder.build sets them before calling this.
     */
    private void setListeners() {
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Seeds the dialog with the calendar's current year, month and day; Calendar and DatePicker
     * both count months from zero, so the month passes through unchanged.
     */
    private DatePickerDialog createDatePickerDialog() {
        if (isLollipop()) {
            return new DatePickerDialogCompat(activity, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        return new DatePickerDialog(activity, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Uses the 24-hour view, which matches the HH pattern in updateLabel.
     */
    private TimePickerDialog createTimePickerDialog() {
        if (isLollipop()) {
            return new TimePickerDialogCompat(activity, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        }
        return new TimePickerDialog(activity, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
    }

    private boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private void showDatePicker() {
        if (datePickerDialog == null) {
            datePickerDialog = createDatePickerDialog();
        } else {
            // On later presses the existing dialog is reset to the calendar's date, so it shows
            // the last chosen value rather than what was left in the picker after a cancel.
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        datePickerDialog.show();
    }

    private void showTimePicker() {
        if (timePickerDialog == null) {
            timePickerDialog = createTimePickerDialog();
        } else {
            timePickerDialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        }
        timePickerDialog.show();
    }

    /**
     * Formats as two-digit day/month/year and 24-hour hours:minutes; Locale.US keeps the output
     * independent of the device locale.
     */
    private void updateLabel() {
        String dateFormat = "dd/MM/yy HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
        label.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Returns the live Calendar, not a copy, so callers see later picks, and any change a caller
     * makes alters this fragment's value.
     */
    public Calendar getCalendar() {
        return calendar;
    }

    public boolean isSet() {
        // Decided by the label through Tools.isEmpty, not by the Calendar, which holds a value
        // from creation on; only updateLabel writes the label.
        return !Tools.isEmpty(label);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        updateLabel();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The month arrives zero-based from the picker and is stored as is in Calendar.MONTH.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        updateLabel();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setDateButton(ImageButton dateButton) {
        this.dateButton = dateButton;
    }

    public void setLabel(EditText label) {
        this.label = label;
    }

    public void setTimeButton(ImageButton timeButton) {
        this.timeButton = timeButton;
    }


    /**
     * Calls the listener explicitly when the positive button is clicked
     * and cancels the dialog on the negative button.
     */
    class DatePickerDialogCompat extends DatePickerDialog {
        /**
         * Kept so notifyDateSet can call back directly, since onClick replaces the superclass
         * handling of the buttons.
         */
        private OnDateSetListener listener;

        public DatePickerDialogCompat(Context context, OnDateSetListener callBack, int year, int monthOfYear,
                                      int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
            listener = callBack;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any other button value falls through the switch and does nothing.
            switch (which) {
                case BUTTON_NEGATIVE:
                    cancel();
                    break;
                case BUTTON_POSITIVE:
                    notifyDateSet();
                    break;
            }
        }

        private void notifyDateSet() {
            DatePicker datePicker = this.getDatePicker();
            if (listener != null) {
                // Clearing focus first makes the picker commit a value still being edited before
                // it is read.
                datePicker.clearFocus();
                listener.onDateSet(datePicker, datePicker.getYear(),
                        datePicker.getMonth(), datePicker.getDayOfMonth());
            }
        }
    }


    /**
     * Handles the buttons the same way as DatePickerDialogCompat. TimePickerDialog does not expose
     * its TimePicker, so the picker is read from the superclass by reflection.
     */
    class TimePickerDialogCompat extends TimePickerDialog {
        private OnTimeSetListener listener;
        private TimePicker timePicker;

        public TimePickerDialogCompat(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
                                      boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
            listener = callBack;
            findTimePicker();
        }

        /**
         * Reads the private field "mTimePicker" of TimePickerDialog. If the field is missing or
         * not accessible, timePicker stays null and notifyTimeSet returns without calling the
         * listener.
         */
        private void findTimePicker() {
            try {
                Field field = TimePickerDialog.class.getDeclaredField("mTimePicker");
                field.setAccessible(true);
                timePicker = (TimePicker) field.get(this);

            } catch (NoSuchFieldException e) {
                DateRangeFragment.getLogTag();
                e.getMessage();
            } catch (IllegalAccessException e) {
                DateRangeFragment.getLogTag();
                e.getMessage();
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case BUTTON_NEGATIVE:
                    cancel();
                    break;
                case BUTTON_POSITIVE:
                    notifyTimeSet();
                    break;
            }
        }

        private void notifyTimeSet() {
            if (listener == null || timePicker == null) {
                return;
            }
            timePicker.clearFocus();
            // getCurrentHour gives the hour as 0–23, which onTimeSet stores in
            // Calendar.HOUR_OF_DAY.
            listener.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        }

    }

    static String getLogTag() {
        return tag;
    }

    /**
     * Collects the four collaborators and hands them to a new DateRangeFragment in build; any that
     * was not set stays null.
     */
    public static class Builder {
        private Activity activity;
        private ImageButton timeButton;
        private EditText label;
        private ImageButton dateButton;

        public DateRangeFragment build() {
            DateRangeFragment dateRange = new DateRangeFragment();
            dateRange.setDateButton(dateButton);
            dateRange.setTimeButton(timeButton);
            dateRange.setActivity(activity);
            dateRange.setLabel(label);
            // Runs last, after the buttons are assigned, because it registers click listeners on
            // them.
            dateRange.setListeners();
            return dateRange;
        }

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setDateButton(ImageButton dateButton) {
            this.dateButton = dateButton;
            return this;
        }

        public Builder setLabel(EditText label) {
            this.label = label;
            return this;
        }

        public Builder setTimeButton(ImageButton timeButton) {
            this.timeButton = timeButton;
            return this;
        }
    }
}
