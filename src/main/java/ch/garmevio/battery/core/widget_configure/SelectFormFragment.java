/*
 * Offers four widget forms as rendered previews in a grid and passes the tapped form's size,
 * layout and style to the hosting WidgetConfigureActivity. onCreateView inflates the layout,
 * refills the item list and attaches a WidgetPreviewAdapter over that same list. Back navigation
 * is never handled here, so the activity steps back to its previous step instead.
 */
package ch.garmevio.battery.core.widget_configure;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import ch.garmevio.battery.core.widgets.WidgetSettings;

import com.bergamot.celltool.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows a grid of widget form previews to choose from.
 */
public class SelectFormFragment extends AbstractSelectFragment {
    private View                    rootView;
    private GridView                gridView;
    /**
     * The adapter keeps this list instance, so populateItems refills it in place rather than
     * replacing it.
     */
    private List<WidgetSettings>    items = new ArrayList<WidgetSettings>();

    private void bindViews(View view) {
        gridView = (GridView) view.findViewById(R.id.mGridView);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast requires the host activity to be a WidgetConfigureActivity, and the item is
            // the WidgetSettings object the adapter returns from getItem.
            WidgetSettings item = (WidgetSettings) parent.getAdapter().getItem(position);
            ((WidgetConfigureActivity) getActivity()).onFormSelected(item.size, item.layout, item.style);
        }
    };

    private void populateItems() {
        // Clearing first keeps the list at four entries when onCreateView runs again for a
        // recreated view.
        items.clear();

        List<Integer> styleList = new ArrayList<Integer>();
        styleList.add(2);
        styleList.add(1);

        List<Integer> layoutList = new ArrayList<Integer>();
        layoutList.add(2);
        layoutList.add(1);

        // The outer loop over layouts and the inner loop over styles give the order (2,2), (2,1),
        // (1,2), (1,1) as layout and style, all at size 1 by 1.
        for (int layout : layoutList) {
            for (int style : styleList) {
                WidgetSettings option = new WidgetSettings();
                option.size = new Point(1, 1);
                option.layout = layout;
                option.style = style;
                option.infoUnitType = 5;
                option.infoUnitCode = 0;
                option.infoUnitUuid = null;

                items.add(option);
            }
        }
    }

    private void setupGrid() {
        // The adapter is set only when the grid has none, while the click listener is attached
        // every time.
        if (gridView.getAdapter() == null) {
            gridView.setAdapter(new WidgetPreviewAdapter(getActivity(), items));
        }
        gridView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.widget_configure_fragment_form, container, false);
        bindViews(rootView);
        populateItems();
        setupGrid();
        return rootView;
    }

    @Override
    public boolean canNavigateBack() {
        return false;
    }

    @Override
    public void navigateBack() {
        // Nothing to do.
    }
}
