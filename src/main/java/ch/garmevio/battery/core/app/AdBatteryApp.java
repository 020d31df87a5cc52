package ch.garmevio.battery.core.app;

import android.app.Activity;

import ch.garmevio.battery.free.HomeFree;

import com.google.android.gms.ads.o;

public abstract class AdBatteryApp extends BaseBatteryApp {
  public Class<? extends Activity> getHomeActivityClass() {
    return HomeFree.class;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Ads SDK setup
    o.a(this);
    o.b(true);
  }
}
