package ch.garmevio.battery.core.graph;

import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import app.dialog.OptionsDialogFragment;
import app.ui.MenuColors;

import ch.garmevio.battery.core.graph.print.PrintThemeDialog;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Options menu of the battery graph: export the usage data as CSV, print the graph,
 * show or hide the extremum points.
 */
public class GraphOptionsDialog
{
    public static void show(final FragmentActivity activity, final BatteryGraph graph)
    {
        // Read once, when the sheet opens. The toggle below writes the negation of this snapshot,
        // so each sheet flips the stored value relative to the label it showed.
        final boolean showExtremumPoints = Tools.getPreference("GraphMenuSharedPrefs", "ShowExtremumPointsKey", Boolean.class);

        OptionsDialogFragment dialog = new OptionsDialogFragment();
        MenuColors.applyMenuColors(dialog);

        List<OptionsDialogFragment.Item> items = new ArrayList<OptionsDialogFragment.Item>(8);
        // The three export entries differ only in the code passed to GraphExporter.startExport: 0
        // for save, 1 for send, 2 for share.
        items.add(new OptionsDialogFragment.SectionItem(R.string.graph_menu_export, new OptionsDialogFragment.Item[]{
                new OptionsDialogFragment.Item(R.drawable.graph_menu_save, R.string.graph_menu_save_csv, v -> GraphExporter.startExport(activity, 0)),
                new OptionsDialogFragment.Item(R.drawable.graph_menu_send, R.string.graph_menu_send_csv, v -> GraphExporter.startExport(activity, 1)),
                new OptionsDialogFragment.Item(R.drawable.graph_menu_share, R.string.graph_menu_share_csv, v -> GraphExporter.startExport(activity, 2))}));
        items.add(new OptionsDialogFragment.SeparatorItem());
        // The print entry's flag is true only on API 19 (KitKat) and later, where Android's
        // printing framework exists.
        items.add(new OptionsDialogFragment.Item(R.drawable.graph_menu_print, R.string.graph_menu_print,
                v -> new PrintThemeDialog(activity, graph).show(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT, true));
        items.add(new OptionsDialogFragment.Item(R.drawable.graph_menu_extremum_points,
                showExtremumPoints ? R.string.graph_menu_hide_extremum_points : R.string.graph_menu_show_extremum_points,
                v -> {
                    Tools.putPreference("GraphMenuSharedPrefs", "ShowExtremumPointsKey", !showExtremumPoints);
                    // invalidate only schedules a redraw of the graph; the new preference value is
                    // already stored when that redraw runs.
                    graph.invalidate();
                }));
        dialog.addItems(items);

        dialog.show(activity.getSupportFragmentManager(), "graph_options");
    }
}
