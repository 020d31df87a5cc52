/*
 * Value object for a point picked on the graph: its screen position, the usage record behind it
 * and the sub-chart mode it came from. TooltipPopup reads modes 0, 1 and 2 as charge, voltage and
 * temperature.
 */
package ch.garmevio.battery.core.graph.tooltip;

import ch.garmevio.battery.core.usage.UsageRecord;

public class GraphPoint
{
  private float x;
  private float y;
  private int subChartMode;
  private UsageRecord record;
  
  public GraphPoint(float x, float y, UsageRecord record, int subChartMode)
  {
    this.x = x;
    this.y = y;
    this.record = record;
    this.subChartMode = subChartMode;
  }
  
  public int getSubChartMode()
  {
    return this.subChartMode;
  }
  
  public UsageRecord getRecord()
  {
    return this.record;
  }
  
  public float getX()
  {
    return this.x;
  }
  
  public float getY()
  {
    return this.y;
  }
}
