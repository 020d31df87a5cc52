/*
 * Callback for views that must reload their data and redraw when the graph's data changes.
 */
package ch.garmevio.battery.core.graph.additional_data;

public abstract interface RefreshDataListener
{
  public abstract void refreshData();
}
