/*
 * Mutable description of the visible time range: start and end timestamps, plus a scale that
 * BatteryAdditionalData divides elapsed milliseconds by to get pixels. All fields stay zero until
 * set.
 */
package ch.garmevio.battery.core.graph.additional_data;

public class TimeWindow
{
  private float scale;
  private long start;
  private long end;
  
  public float getScale()
  {
    return scale;
  }
  
  public long getStart()
  {
    return start;
  }
  
  public long getEnd()
  {
    return end;
  }
  
  public void setScale(float scale)
  {
    this.scale = scale;
  }
  
  public void setStart(long start)
  {
    this.start = start;
  }
  
  public void setEnd(long end)
  {
    this.end = end;
  }
}
