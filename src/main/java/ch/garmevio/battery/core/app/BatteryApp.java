/*
 * Concrete ad-supported application whose store reports id 4; each call builds a new store object.
 */
package ch.garmevio.battery.core.app;

import ch.garmevio.common.tools.AppStore;

public class BatteryApp extends AdBatteryApp {
  @Override
  public AppStore getStore() {
    return new AppStore() {
      @Override
      public int getStoreId() {
        return 4;
      }
    };
  }
}
