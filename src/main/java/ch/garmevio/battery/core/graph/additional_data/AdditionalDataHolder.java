/*
 * Process-wide enum singleton that holds the shared TimeWindow; the window stays null until set,
 * and BatteryAdditionalData skips loading while it is null.
 */
package ch.garmevio.battery.core.graph.additional_data;

public enum AdditionalDataHolder
{
  INSTANCE;
  
  private TimeWindow timeWindow;
  
  private AdditionalDataHolder() {}
  
  public TimeWindow getTimeWindow()
  {
    return timeWindow;
  }
  
  public void setTimeWindow(TimeWindow timeWindow)
  {
    this.timeWindow = timeWindow;
  }
}
