/*
 * Lists stored TestRecord entries as rows of the item_test layout, one row per record. getView
 * inflates a new row for every position. getViewInternal looks up the row's child views into a
 * ViewHolder, then fills them from the record at that position: icon, short title, duration,
 * charge change as a percentage, date and an hourly discharge rate. Records whose fake flag is
 * non-zero get their duration and change cells tinted.
 */
package ch.garmevio.battery.core.calibrate_activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.storage.TestRecord;

import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.text.DecimalFormat;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CalibrationAdapter extends ArrayAdapter< TestRecord > {
    public static class ViewHolder {
        public ImageView            icon;
        public TextView             type;
        public TextView             duration;
        public TextView             change;
        public TextView             time;
        public TextView             dischargeSpeed;
    }

    private Context                 context;
    private int                     layoutId;
    private List< TestRecord > items;
    private LayoutInflater          inflater;



    public CalibrationAdapter(Context context, List< TestRecord > items) {
        // The superclass gets the same layout and the mName id, but getView is overridden, so rows
        // are built here. getCount reads the same items list that is passed to super.
        super(context, R.layout.item_test, R.id.mName, items);
        this.context = context;
        this.items = items;
        this.layoutId = R.layout.item_test;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewInternal(position, inflater.inflate(layoutId, null));
    }

    private View getViewInternal(int position, View view) {
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.mImage);
        holder.type = (TextView) view.findViewById(R.id.mType);
        holder.duration = (TextView) view.findViewById(R.id.mDuration);
        holder.change = (TextView) view.findViewById(R.id.mChange);
        holder.time = (TextView) view.findViewById(R.id.mTime);
        holder.dischargeSpeed = (TextView) view.findViewById(R.id.mDischargeSpeed);
        view.setTag(holder);


        TestRecord item = items.get(position);
        holder.icon.setImageResource(item.getIconRes());
        holder.type.setText(item.getShortTitle(context));
        holder.duration.setText(Tools.formatHms(item.duration));
        // change is read as a fraction: 0.25 becomes Math.round(25.0) and shows as "25%".
        holder.change.setText(Math.round(item.change * 100) + "%");
        GregorianCalendar date = new GregorianCalendar();
        date.setTimeInMillis(item.time);
        holder.time.setText(Tools.formatCalendarDate(date, "."));
        // Scales the change per millisecond of duration up to one hour, then to percent. A change
        // of 0.25 over 7,200,000 ms gives 0.25 * 3,600,000 / 7,200,000 * 100 = 12.5, shown as
        // "12.5" followed by the short hour unit.
        float dischargeSpeedPerHour = item.change * TimeUnit.HOURS.toMillis(1) / item.duration * 100;
        holder.dischargeSpeed.setText(new DecimalFormat("###.##").format(dischargeSpeedPerHour) + " %/" + getContext().getString(R.string.hour_extra_short));

        // Highlight entries marked as fake
        holder.duration.setBackgroundColor(item.fake != 0 ? 0x80FF0000 : 0);
        // 0x80FF0000 is a half-transparent red in ARGB, and 0 clears the tint, so rows with fake
        // == 0 show no tint.
        holder.change.setBackgroundColor(item.fake != 0 ? 0x80FF0000 : 0);

        return view;
    }
}
