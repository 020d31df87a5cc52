/*
 * Application base for ad-supported builds: it returns the free home screen as the main activity
 * and, after the base setup has run, starts the mobile ads SDK muted.
 */
package ch.garmevio.battery.core.app;

import android.app.Activity;

import ch.garmevio.battery.free.HomeFree;

import com.google.android.gms.ads.MobileAds;

public abstract class AdBatteryApp extends BaseBatteryApp {
  public Class<? extends Activity> getMainActivityClass() {
    return HomeFree.class;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Ads SDK setup
    MobileAds.initialize(this);
    MobileAds.setAppMuted(true);
  }
}
