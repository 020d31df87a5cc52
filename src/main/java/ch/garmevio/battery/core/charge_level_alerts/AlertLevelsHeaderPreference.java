/*
 * Header row of the charge-level alert settings. onCreateView builds the shared
 * charge_alerts_preference row, inflates the header widgets into its widget frame, then binds and
 * fills the title, summary and the two battery icons with fixed resources. bindViews must run
 * before setupContent, since the view fields stay null until then.
 */
package ch.garmevio.battery.core.charge_level_alerts;

import android.content.Context;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bergamot.celltool.R;

public class AlertLevelsHeaderPreference extends Preference {
    private TextView summary;
    private TextView title;
    private ImageView chargingIcon;
    private ImageView dischargingIcon;


    public AlertLevelsHeaderPreference(Context context) {
        super(context);
    }

    private void bindViews(View view) {
        summary = (TextView) view.findViewById(R.id.mMySummary);
        chargingIcon = (ImageView) view.findViewById(R.id.mChargingBattery);
        dischargingIcon = (ImageView) view.findViewById(R.id.mDischargingBattery);
        // Uses the app's own R.id.title from the shared row, not android.R.id.title.
        title = (TextView) view.findViewById(R.id.title);
    }

    private void setupContent() {
        title.setText(R.string.select_levels);
        summary.setText(R.string.alert_levels_header);
        dischargingIcon.setImageResource(R.drawable.charge_level_alerts_battery_down);
        chargingIcon.setImageResource(R.drawable.charge_level_alerts_battery_up);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        setLayoutResource(R.layout.charge_alerts_preference);
        View view = super.onCreateView(parent);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header widgets are attached into android.R.id.widget_frame, and the frame is then
        // made visible so the inflated icons are shown.
        inflater.inflate(R.layout.charge_alerts_widgets_header, (ViewGroup) view.findViewById(android.R.id.widget_frame), true);
        view.findViewById(android.R.id.widget_frame).setVisibility(View.VISIBLE);

        bindViews(view);
        setupContent();

        return view;
    }
}
