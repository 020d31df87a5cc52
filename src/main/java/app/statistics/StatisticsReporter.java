/*
 * Single-instance enum that copies each entry of the application's app settings into the analytics
 * logger as a user property, using the entry's key and its string value.
 */
package app.statistics;

import android.content.Context;

import app.analytics.AnalyticsLogger;
import app.base.application.AppBase;

public enum StatisticsReporter {
  INSTANCE;

  private void saveEntries(Context context) {
    for (ReportEntry item : AppBase.getInstance().getAppSettings())
      AnalyticsLogger.setUserProperty(context, item.key, item.value);
  }

  public void sendReports(Context context) {
    AppBase.getInstance().getSharedPreferences("STATISTICS_REPORT_MANAGER_PREFERENCES", Context.MODE_PRIVATE);

    saveEntries(context);
  }

}
