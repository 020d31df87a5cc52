/*
 * Renders a flat list of ListItem objects as rows built entirely in code, creating a new
 * LinearLayout on every getView call. Text rows get an optional 60 dp icon column, a weighted
 * title and, for GroupItem, a trailing arrow. A SpacerItem becomes a thin dark line, and headers
 * and spacers are disabled. needsIndent shifts the rows that sit under a header with an icon.
 */
package app.battery.items;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.OptionsDialogFragment;

import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.util.List;

public class ItemAdapter extends BaseAdapter {

    /**
     * Positions index straight into this list, which is held by reference.
     */
    private List<ListItem> items;
    private Context context;

    public ItemAdapter(Context context, List<ListItem> items) {
        this.context = context;
        this.items = items;
    }

    // true when the nearest header above the item has an icon and no separator lies between
    private boolean needsIndent(int pos) {
        // Recurses one position upward per step until it reaches position 0, a header or a
        // separator, so the depth grows with the distance to the header. Example: with an iconed
        // header at 0 and rows at 1 and 2, needsIndent(2) sees a plain row and calls
        // needsIndent(1), which sees the header and returns true.
        ListItem item = items.get(pos);
        if (pos == 0 || item instanceof HeaderItem || item instanceof OptionsDialogFragment.SeparatorItem)
            return false;
        ListItem prev = items.get(pos - 1);
        // A header without an icon does not end the search; the rows above it decide.
        if (prev instanceof HeaderItem)
            if (prev.getIcon() != 0)
                return true;
            else
                return needsIndent(pos - 1);
        return needsIndent(pos - 1);
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convert, ViewGroup parent) {
        ListItem item = items.get(position);

        boolean isSpace = item instanceof SpacerItem;

        // Spacers get a fixed 20 dp height while other rows wrap their content; every row starts
        // with 13 dp of vertical padding.
        int eh = isSpace ? (int) Tools.dpToPx(20) : AbsListView.LayoutParams.WRAP_CONTENT;
        int vp = (int) Tools.dpToPx(13);

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER_VERTICAL);
        rootLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, eh));
        rootLayout.setPadding(0, vp, 0, vp);

        // Only these five types get an icon and a title. Other types, separators included, become
        // an empty padded row unless they are spacers.
        if (item instanceof WidgetItem
                || item instanceof HomeShortcut || item instanceof HeaderItem
                || item instanceof GroupItem || item instanceof ActionItem) {

            int hmp = (int) Tools.spToPx(6);

            if (item.getIcon() != 0) {
                LinearLayout iconLayout = new LinearLayout(context);
                int ww = (int) Tools.dpToPx(60);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ww, AbsListView.LayoutParams.WRAP_CONTENT);
                iconParams.setMargins(hmp, 0, hmp, 0);
                iconLayout.setLayoutParams(iconParams);
                iconLayout.setGravity(Gravity.CENTER);

                ImageView iconView = new ImageView(context);
                iconView.setLayoutParams(new LinearLayout.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
                iconView.setImageResource(item.getIcon());
                iconLayout.addView(iconView);
                rootLayout.addView(iconLayout);
            }

            // An indented row without an icon gets 40 dp of left padding, and one with an icon
            // gets 10 dp.
            if (needsIndent(position))
                rootLayout.setPadding((int) Tools.dpToPx(item.getIcon() == 0 ? 40 : 10), vp, 0, vp);

            TextView textView = new TextView(context);
            textView.setText(item.getTitle());
            // Headers without an icon are centered, and everything else is left aligned.
            if (item instanceof HeaderItem) {
                int textAlignment = Gravity.LEFT;
                if (item.getIcon() == 0)
                    textAlignment = Gravity.CENTER_HORIZONTAL;
                textView.setGravity(textAlignment);
            } else
                textView.setGravity(Gravity.LEFT);

            if (item instanceof HeaderItem) {
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(20);
            } else {
                textView.setTextColor(Color.LTGRAY);
                textView.setTextSize(15);
            }

            // Weight 1 lets the title take the leftover width, which pushes the GroupItem arrow to
            // the right edge.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT,
                    1f);
            textView.setLayoutParams(textParams);
            rootLayout.addView(textView);

            if (item instanceof GroupItem) {
                ImageView arrowImage = new ImageView(context);
                LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
                paramsImage.setMargins(hmp, 0, hmp, 0);
                arrowImage.setLayoutParams(paramsImage);
                arrowImage.setImageResource(R.drawable.more_items_arrow);
                rootLayout.addView(arrowImage);
            }
        } else if (isSpace) {

            // The spacer's line is 1 sp high and centered, and the row's padding is replaced with
            // 20 sp on each side and none vertically.
            View mainLine = new View(context);
            LinearLayout.LayoutParams pLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) Tools.spToPx(1), Gravity.CENTER);
            mainLine.setLayoutParams(pLine);
            mainLine.setBackgroundColor(Color.DKGRAY);

            int hp = (int) Tools.spToPx(20);
            rootLayout.setPadding(hp, 0, hp, 0);

            rootLayout.addView(mainLine);
        }

        // Headers and spacers get a disabled root with no click listener.
        if (item instanceof HeaderItem || isSpace) {
            rootLayout.setEnabled(false);
            rootLayout.setOnClickListener(null);
        }

        return rootLayout;
    }
}
