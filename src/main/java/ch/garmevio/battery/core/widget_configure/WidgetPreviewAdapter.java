/*
 * Supplies one view per WidgetSettings for a grid. Each view is a fixed-height, centered container
 * holding an image that WidgetBitmapRenderer.renderDefaultWidget draws from that settings object.
 * getItem returns the settings object itself, which the click handler casts back, and item ids are
 * simply positions.
 */
package ch.garmevio.battery.core.widget_configure;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ch.garmevio.battery.core.components.WidgetBitmapRenderer;
import ch.garmevio.battery.core.widgets.WidgetSettings;
import ch.garmevio.common.tools.Tools;

import java.util.List;

/**
 * Adapter that builds widget previews based on caller's settings.
 */
public class WidgetPreviewAdapter extends BaseAdapter {
    private Context                 context;
    private List<WidgetSettings>    items;

    public WidgetPreviewAdapter(Context context, List<WidgetSettings> items) {
        this.context = context;
        // The list is kept by reference, so the caller's later changes to it show up in getCount
        // and getItem.
        this.items = items;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new container and bitmap are built on every call; convertView is never reused.
        final WidgetSettings setting  = items.get(position);
        final int   containerSize  = (int) Tools.dpToPx(120);
        final int   spacing        = (int) Tools.dpToPx(20);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                containerSize
        ));
        container.setPadding(spacing, spacing, spacing, spacing);

        ImageView image = new ImageView(context);
        // The image height is the container height minus the top and bottom padding; if dpToPx
        // returned 360 and 60, the image would be 240 pixels tall.
        image.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            containerSize - 2 * spacing
        ));
        image.setImageBitmap(WidgetBitmapRenderer.renderDefaultWidget(context, setting));
        container.addView(image);
        return container;
    }
}
