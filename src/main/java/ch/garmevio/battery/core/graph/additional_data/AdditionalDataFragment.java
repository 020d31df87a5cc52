/*
 * Wires the views of an additional-data panel to a battery graph so they refresh along with it.
 * The graph arrives through setGraph and is held weakly. Once the activity is created, every view
 * carrying the additional-data tag is registered with that graph twice, as a render refresher and
 * as a data listener.
 */
package ch.garmevio.battery.core.graph.additional_data;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ch.garmevio.battery.core.graph.BatteryGraph;
import ch.garmevio.common.tools.Tools;

import java.lang.ref.WeakReference;
import java.util.List;

public class AdditionalDataFragment
  extends Fragment
{
  private WeakReference<BatteryGraph> graphRef;
  
  public void setGraph(BatteryGraph graph)
  {
    graphRef = new WeakReference(graph);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    if (!isAdded()) {
      return;
    }
    // setGraph has to run before this callback, and the graph must still be reachable, or no view
    // is registered at all.
    if ((graphRef == null) || (graphRef.get() == null)) {
      return;
    }
    ViewGroup root = (ViewGroup)getView();
    List<View> dataViews = Tools.findViewsWithTag(root, 
      getString(com.bergamot.celltool.R.string.additional_data_tag));
    for (View view : dataViews)
    {
      graphRef.get().addRenderRefresher((RefreshListener)view);
      graphRef.get().addDataListener((RefreshDataListener)view);
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(com.bergamot.celltool.R.layout.fragment_battery_addition_data, container, false);
  }
}
