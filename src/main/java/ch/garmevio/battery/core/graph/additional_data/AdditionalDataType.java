/*
 * Lists the usage flags an overlay can show, each tied to a display label that is matched against
 * the view's XML attribute.
 */
package ch.garmevio.battery.core.graph.additional_data;

public enum AdditionalDataType
{
  SCREEN_ON("Screen On"),  WIFI("WiFi"),  BLUETOOTH("Bluetooth"),  MOBILE_INTERNET("Mobile Internet");
  
  private String label;
  
  private AdditionalDataType(String label)
  {
    this.label = label;
  }
  
  /**
   * Matches the exact, case-sensitive label and returns null when none matches, e.g. "wifi" gives
   * null while "WiFi" gives WIFI.
   */
  public static AdditionalDataType fromLabel(String label)
  {
    for (AdditionalDataType dataType : values()) {
      if (dataType.getLabel().equals(label)) {
        return dataType;
      }
    }
    return null;
  }
  
  public String getLabel()
  {
    return label;
  }
}
