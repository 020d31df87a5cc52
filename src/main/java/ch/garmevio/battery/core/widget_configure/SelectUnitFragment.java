/*
 * Shows the items of one GroupItem in a list and reports a chosen leaf item to an
 * OnUnitSelectedListener. Clicking an ActionItem runs its action, and clicking a GroupItem opens a
 * nested instance as a dialog whose listener forwards the choice back here, so a leaf picked deep
 * down reaches this fragment's listener and closes the chain of dialogs. The root group is built
 * from the purpose argument in onCreateView unless a unit is already set, and the non-nested
 * instance answers back presses by climbing to the parent group.
 */
package ch.garmevio.battery.core.widget_configure;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import app.battery.items.ActionItem;
import app.battery.items.GroupItem;
import app.battery.items.ItemAdapter;
import app.battery.items.ItemListBuilder;
import app.battery.items.ListItem;

import com.bergamot.celltool.R;

import java.util.List;

/**
 * Fragment that shows a list of items to select from.
 */
public class SelectUnitFragment extends AbstractSelectFragment {
    public interface OnUnitSelectedListener {
        void onSelected(ListItem item);
    }

    private OnUnitSelectedListener  listener;
    private ListView                listView;
    private GroupItem               unit;
    /**
     * True only for instances made by newInstanceForUnit; such instances are closed on back rather
     * than climbing to a parent group.
     */
    private boolean                 nested;

    private void bindViews(View view) {
        listView = (ListView) view.findViewById(R.id.mListView);
    }

    /**
     * Receives choices forwarded from a nested dialog: it notifies this fragment's listener and
     * closes this fragment, but does neither when no listener is set.
     */
    private void onItemSelected(ListItem item) {
        if (listener != null) {
            listener.onSelected(item);
            dismiss();
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListItem item = (ListItem) parent.getAdapter().getItem(position);
            if (item instanceof ActionItem) {
                ((ActionItem) item).performClick();
            } else if (item instanceof GroupItem) {
                // The nested instance forwards its selection to this fragment through
                // selectionListener, not directly to this fragment's listener.
                SelectUnitFragment fragment = SelectUnitFragment.newInstanceForUnit((GroupItem) item);
                fragment.setListener(selectionListener);
                fragment.show(getFragmentManager(), "tag");
            } else {
                if (listener != null) {
                    listener.onSelected(item);
                }

                // Only a fragment shown as a dialog is dismissed, so an instance embedded in an
                // activity layout stays in place after a selection.
                if (getShowsDialog()) {
                    dismiss();
                }
            }
        }
    };

    private OnUnitSelectedListener selectionListener = new OnUnitSelectedListener() {
        @Override
        public void onSelected(ListItem item) {
            onItemSelected(item);
        }
    };

    /**
     * The purpose goes into the arguments bundle so it is still there after the fragment is
     * recreated; newInstanceForUnit sets fields directly and leaves the arguments empty.
     */
    public static SelectUnitFragment newInstance(ItemListBuilder.Placement purpose) {
        SelectUnitFragment fragment = new SelectUnitFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("purposeKey", purpose);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static SelectUnitFragment newInstanceForUnit(GroupItem unit) {
        SelectUnitFragment fragment = new SelectUnitFragment();
        fragment.unit = unit;
        fragment.nested = true;
        return fragment;
    }

    /**
     * When the group returns null items, the previous adapter and its rows stay on screen, though
     * unit already points to the new group.
     */
    private void showUnit(GroupItem unit) {
        this.unit = unit;

        List<ListItem> items = unit.getItems();
        if (items != null) {
            listView.setAdapter(new ItemAdapter(getActivity(), items));
        }

        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public boolean canNavigateBack() {
        // Needs unit to be set; a nested instance always answers false so its dialog is dismissed
        // on back.
        return unit.getParent() != null && !nested;
    }

    @Override
    public void navigateBack() {
        if (unit.getParent() != null) {
            showUnit(unit.getParent());
        }
    }

    public void setListener(OnUnitSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       // Set style for the dialog.
       setStyle(STYLE_NORMAL, R.style.Garmevio_Battery_Theme_SelectUnitDialog);
       // Retaining the instance keeps unit, and so the group currently shown, across activity
       // recreation.
       setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses inside the dialog climb to the parent group when allowed and otherwise
        // close the dialog.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (canNavigateBack()) {
                    navigateBack();
                } else {
                    dismiss();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getShowsDialog()) {
            // Do not show title in the dialog.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        View rootView = inflater.inflate(R.layout.widget_configure_fragment_unit, container, false);
        bindViews(rootView);

        // The root group is built only when no unit exists yet, so a retained or nested instance
        // keeps the group it already shows.
        if (unit == null && getArguments() != null) {
            ItemListBuilder.Placement purpose = (ItemListBuilder.Placement) getArguments().get("purposeKey");
            unit = ItemListBuilder.buildSection(getActivity(), purpose);
        }

        if (unit != null) {
            showUnit(unit);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // Clearing the dismiss message stops the retained dialog from being dismissed when its
            // view is torn down during recreation.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
