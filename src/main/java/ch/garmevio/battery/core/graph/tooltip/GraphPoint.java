package ch.garmevio.battery.core.graph.tooltip;

import ch.garmevio.battery.core.usage.UsageRecord;

public class GraphPoint
{
  private float x;
  private float y;
  private int index;
  private UsageRecord type;
  
  public GraphPoint(float x, float y, UsageRecord type, int index)
  {
    this.x = x;
    this.y = y;
    this.type = type;
    this.index = index;
  }
  
  public int getIndex()
  {
    return this.index;
  }
  
  public UsageRecord getType()
  {
    return this.type;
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
