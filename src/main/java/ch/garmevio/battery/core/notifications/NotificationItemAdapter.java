/*
 * Renders each WidgetItem of the list as a row with a bullet, the item's title and promote and
 * delete buttons, and greys all the row widgets together through one shared enabled flag.
 * setItemsEnabled changes the flag and asks the list to redraw, so getView applies it again to
 * every visible row.
 */
package ch.garmevio.battery.core.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import app.battery.items.WidgetItem;
import app.ui.ColoredTextBuilder;

import com.bergamot.celltool.R;

public class NotificationItemAdapter extends ArrayAdapter<WidgetItem> {

    private int layoutId;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts false, so rows are drawn disabled until setItemsEnabled(true) is called.
     */
    private boolean enabled;

    public NotificationItemAdapter(Context context) {
        super(context, R.layout.about_box_moreapps_item, R.id.mName);
        this.context = context;

        this.layoutId = R.layout.notifications_dialog_preference_listitem_infounit;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItemsEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        WidgetItem item = getItem(position);

        View view = null;

        // A recycled row is reused as it is, but every widget state below is set again for this
        // position, so nothing from the row's previous item is carried over.
        if (convertView != null) {
            view = convertView;
        } else {
            view = inflater.inflate(layoutId, null);
        }

        final TextView mPlus = view.findViewById(R.id.mPlus);
        final TextView mText = view.findViewById(R.id.mText);
        final ImageButton mPromote = view.findViewById(R.id.mPromote);
        final ImageButton mDelete = view.findViewById(R.id.mDelete);

        ColoredTextBuilder ctb = new ColoredTextBuilder();
        ctb.append(" ", ColoredTextBuilder.BulletType.WHITE_BULLET);
        mPlus.setText(ctb.build());

        mText.setText(item.getTitle());

        // hide promote button for first item
        mPromote.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);

        // Set on every call, recycled or not, so a change made by setItemsEnabled reaches each
        // redrawn row.
        mPlus.setEnabled(enabled);
        mText.setEnabled(enabled);
        mPromote.setEnabled(enabled);
        mDelete.setEnabled(enabled);

        return view;
    }
}
