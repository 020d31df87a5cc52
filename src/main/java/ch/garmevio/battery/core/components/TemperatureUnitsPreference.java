/*
 * A list preference that keeps no value of its own: it loads the temperature unit from Settings,
 * writes every new choice back there, and shows the formatted unit as its summary.
 */
package ch.garmevio.battery.core.components;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import ch.garmevio.battery.core.settings.AlertTextFormatter;
import ch.garmevio.battery.core.settings.Settings;

public class TemperatureUnitsPreference extends ListPreference {
    private Context context;

    public TemperatureUnitsPreference(Context context) {
        super(context);
        this.context = context;
    }

    public TemperatureUnitsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        setValue(String.valueOf(Settings.getTemperatureUnit(context)));
    }

    /**
     * Left empty so the framework does not replace the value loaded from Settings with a persisted
     * or default one.
     */
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {

    }

    @Override
    public void setValue(String value) {
        super.setValue(value);

        // The entry value must parse as an integer, or parseInt throws.
        Settings.setTemperatureUnit(context, Integer.parseInt(value));
        setSummary(AlertTextFormatter.getTemperatureUnit(context));
    }
}
