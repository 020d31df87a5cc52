/*
 * Application base class that keeps battery readings flowing to listeners through the EventBus
 * default bus. A receiver for battery-change broadcasts caches each reading in a static field and
 * posts it, while two repeating alarms, one every ten minutes without waking the device and one
 * hourly that does wake it, refresh the services and post a fresh reading. Listeners join through
 * the static helpers and get the cached reading at once if they have a public
 * onEvent(BatteryInfo). It also appends battery entries to the reported app settings and battery
 * FAQ items, and supplies fixed app identity values.
 */
package ch.garmevio.battery.core.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.base.application.AppBase;
import app.billing.BillingNotSupportedException;
import app.statistics.ReportEntry;
import app.storage.TestStore;
import app.ui.DebugLog;

import ch.garmevio.battery.core.services.ServiceManager;
import ch.garmevio.battery.core.settings.ColorSchemeSettings;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.core.widgets.WidgetPresence;
import ch.garmevio.common.feedback.FaqItem;
import ch.garmevio.common.feedback.KnownIssueItem;
import ch.garmevio.common.tools.BatteryInfo;

import com.bergamot.celltool.R;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class BaseBatteryApp extends AppBase {

  /**
   * Latest reading from the battery receiver; null until the first broadcast arrives, static so
   * registerListener can read it without an instance.
   */
  private static BatteryInfo lastBatteryStatus;

  /**
   * ACTION_BATTERY_CHANGED is sticky, so this receiver gets the current status as soon as onCreate
   * registers it, then every change after that.
   */
  private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        lastBatteryStatus = new BatteryInfo(intent);

        // The level is scaled by 100 and rounded for the log, e.g. 0.574 logs as 57%.
        DebugLog.log("Application ACTION_BATTERY_CHANGED: " + Math.round(lastBatteryStatus.getLevel() * 100) + "%");

        // Reaches every object registered on the default bus, including those added through
        // registerListener.
        EventBus.getDefault().post(lastBatteryStatus);
      }
    }
  };

  /**
   * Fired by the ten-minute RTC alarm set in onCreate; that alarm does not wake the device, so it
   * is delivered when the device is next awake.
   */
  private final BroadcastReceiver normalAlarmReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateBatteryStatus(context, "ALARM-Normal");
    }
  };

  /**
   * Fired by the hourly RTC_WAKEUP alarm, which wakes the device.
   */
  private final BroadcastReceiver wakeUpAlarmReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      updateBatteryStatus(context, "ALARM-WakeUp");
    }
  };

  /**
   * Refreshes the services, then reads the current sticky battery intent by registering a null
   * receiver, which returns the last broadcast without subscribing; the reading is posted but not
   * stored in lastBatteryStatus, and the from tag only labels the log line.
   */
  private void updateBatteryStatus(Context context, String from) {
    ServiceManager.refreshAll(context);

    Intent batteryStatus = context.registerReceiver(null,
        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    // Null when no battery broadcast exists yet; then nothing is posted or logged.
    if (batteryStatus != null) {
      BatteryInfo info = new BatteryInfo(batteryStatus);
      EventBus.getDefault().post(info);

      DebugLog.log(from + ": " + Math.round(info.getLevel() * 100) + "%");
    }
  }

  /**
   * Registers the object on the default bus only if it is not registered already, then hands it
   * the cached reading so it need not wait for the next broadcast.
   */
  public static void registerListener(Object listener) {
    if (!EventBus.getDefault().isRegistered(listener))
      EventBus.getDefault().register(listener);
    if (listener != null && lastBatteryStatus != null) {
      // Deliver the last known status right away to a listener with an onEvent method
      try {
        // getMethod finds only a public method taking exactly BatteryInfo; if there is none, or
        // the call throws, the error is dropped and the listener just waits for the next post.
        Method onEvent = listener.getClass().getMethod("onEvent", BatteryInfo.class);
        onEvent.invoke(listener, lastBatteryStatus);
      } catch (SecurityException e) {
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  /**
   * Removes the object from the default bus so it stops getting readings; pair each
   * registerListener with this call.
   */
  public static void unregisterListener(Object listener) {
    EventBus.getDefault().unregister(listener);
  }

  /**
   * Appends battery entries after the base ones; ReportEntry turns each boolean or name into text,
   * e.g. true becomes "true".
   */
  @Override
  public void addAppSettings(List<ReportEntry> items) {
    super.addAppSettings(items);

    items.add(new ReportEntry("BatteryColor", ColorSchemeSettings.getCurrentSchemeName()));
    // Reported as on when either of the two notification settings is on.
    items.add(new ReportEntry("Notification", Settings.isNotificationIconOn(this) || Settings.isNotificationMoreOn(this)));
    items.add(new ReportEntry("AudioAlerts", Settings.isAlertingEnabled(this)));
    items.add(new ReportEntry("Wallpaper", Settings.isLiveWallpaperSet(this)));
    items.add(new ReportEntry("Widgets", WidgetPresence.hasWidgets(this)));
    // Count of real tests in the store, already turned into text.
    items.add(new ReportEntry("Calibrations", "" + TestStore.getInstance(this).getRealTests().size()));
    items.add(new ReportEntry("AutoOpen", Settings.getOpenWhenConnectingSummary(this)));
  }

  @Override
  public boolean hasAds() {
    // Ads show for the free version, and also for a China build of any version.
    return isFreeVersion() || getStore().isChinaBuild();
  }

  @Override
  protected void addFaqItems(List<FaqItem> items) {
    super.addFaqItems(items);
    // The estimates answer joins three strings with a blank line between each.
    items.add(new FaqItem(getString(R.string.battery_faq_incorrect_estimates_question),
        getString(R.string.battery_faq_incorrect_estimates_answer_recommend)
            + "\n\n" + getString(R.string.battery_faq_incorrect_estimates_answer_calib)
            + "\n\n" + getString(R.string.battery_faq_incorrect_estimates_answer_nocalib)));
    items.add(new FaqItem(getString(R.string.battery_faq_help_save_question),
        getString(R.string.battery_faq_help_save_answer)));
    items.add(new FaqItem(getString(R.string.battery_faq_temperature_question),
        getString(R.string.battery_faq_temperature_answer)));
    items.add(new FaqItem(getString(R.string.battery_faq_doesnt_charge_question),
        getString(R.string.battery_faq_doesnt_charge_answer)));
    items.add(new FaqItem(getString(R.string.battery_faq_switch_off_question),
        getString(R.string.battery_faq_switch_off_answer)));
  }

  @Override
  protected void addKnownIssueItems(List<KnownIssueItem> items) {
    super.addKnownIssueItems(items);
  }

  @Override
  protected void addDiagnostics(LinkedHashMap<String, String> diagnostics) {
    super.addDiagnostics(diagnostics);
  }

  /**
   * Throws here, so a concrete app must override it; AdBatteryApp does so with the free home
   * screen.
   */
  @Override
  public Class<? extends Activity> getMainActivityClass() {
    throw new BillingNotSupportedException();
  }

  @Override
  public void onCreate() {
    super.onCreate();

    ColorSchemeSettings.migrateOldCustomColor();

    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    // Registering delivers the current sticky status at once, so lastBatteryStatus is filled
    // shortly after startup.
    registerReceiver(batteryReceiver, intentFilter);

    AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

    // Without an alarm service neither the alarm receivers nor the alarms are set up, leaving only
    // the battery receiver.
    if (alarms != null) {
      IntentFilter alarmsFilterNormal = new IntentFilter("ch.garmevio.battery.alarmNormal");
      // Receivers are registered at runtime for the custom actions that the pending intents below
      // broadcast.
      registerReceiver(normalAlarmReceiver, alarmsFilterNormal);
      IntentFilter alarmsFilterWakeUp = new IntentFilter("ch.garmevio.battery.alarmWakeUp");
      registerReceiver(wakeUpAlarmReceiver, alarmsFilterWakeUp);

      // Both pending intents use request code 0 but different actions, so they stay separate and
      // one does not replace the other.
      PendingIntent pendingIntentNormal = PendingIntent.getBroadcast(this, 0,
          new Intent("ch.garmevio.battery.alarmNormal"), 0);
      PendingIntent pendingIntentWakeUp = PendingIntent.getBroadcast(this, 0,
          new Intent("ch.garmevio.battery.alarmWakeUp"), 0);

      // First fires now, then every 10 minutes (600000 ms) on wall-clock time without waking the
      // device.
      alarms.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
          TimeUnit.MINUTES.toMillis(10), pendingIntentNormal);
      // Fires now and then every hour (3600000 ms), waking the device so readings continue while
      // it sleeps.
      alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
          TimeUnit.HOURS.toMillis(1), pendingIntentWakeUp);
    }
  }

  @Override
  public List<String> getExtraEmails() {
    return new ArrayList<String>();
  }

  @Override
  public boolean isProUnlocked() {
    // Pro features stay locked unless a subclass overrides this.
    return false;
  }

  @Override
  public String getPreferenceKey() {
    return "interstitial_last_time";
  }

  @Override
  public String getShareIconUrl() {
    return "http://www.vendor.example/appicons/icon-battery-color-2x.png";
  }

  @Override
  public String getAppSku() {
    return "battery";
  }

  @Override
  public String[] getPackageNames() {
    return new String[] { "Alex Sample", "Jordan Doe", "Casey Roe" };
  }

  @Override
  public int getDefaultIndex() {
    return 3;
  }
}
