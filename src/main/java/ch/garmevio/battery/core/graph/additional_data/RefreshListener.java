/*
 * Callback for views that must redraw when the graph renders again; BatteryAdditionalData reloads
 * its data here as well.
 */
package ch.garmevio.battery.core.graph.additional_data;

public abstract interface RefreshListener
{
  public abstract void refresh();
}
