/*
 * Callback told which graph point was selected, with its position and record.
 */
package ch.garmevio.battery.core.graph.tooltip;

public abstract interface GraphPointListener
{
  public abstract void onPointSelected(GraphPoint point);
}
