/*
 * Shows a small tooltip for a selected graph point, with the value for its sub-chart and the time
 * of the record. All instances share one static PopupWindow, which is rebuilt only when the
 * context changes. Each instance inflates fresh content, fills it and swaps it in, and show places
 * the popup next to the point.
 */
package ch.garmevio.battery.core.graph.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.ui.TemperatureUtils;

import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.core.usage.UsageRecord;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TooltipPopup
{
  /**
   * Because it is static, a new tooltip replaces the previous one's content instead of opening a
   * second window.
   */
  private static PopupWindow popupWindow;
  private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
  private final String percentFormat = "%.0f%%";
  private final String voltageFormat = "%.2f V";
  private GraphPoint point;
  /**
   * Used only when a new PopupWindow is created; e.g. 60 dp at density 2 gives 120 px.
   */
  private int width = (int)Tools.dpToPx(60.0F);
  private int height = (int)Tools.dpToPx(40.0F);
  
  public TooltipPopup(Context context, GraphPoint point)
  {
    this.point = point;
    // Returning here stores only the point, so show works with whatever popup already exists and
    // does nothing if none was ever made.
    if (context == null) {
      return;
    }
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (inflater == null) {
      return;
    }
    // Compared by identity: a popup whose content belongs to any other context is replaced.
    if ((popupWindow == null) || (popupWindow.getContentView().getContext() != context))
    {
      View emptyView = new View(context);
      popupWindow = new PopupWindow(emptyView, width, height, false);
      popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      popupWindow.setOutsideTouchable(true);
    }
    View view = inflater.inflate(R.layout.graph_tooltip, null);
    bindValues(context, view, point.getRecord(), point.getSubChartMode());
    popupWindow.setContentView(view);
  }
  
  private void bindValues(Context context, View view, UsageRecord record, int subChartMode)
  {
    TextView valueView = (TextView)view.findViewById(R.id.value);
    TextView timeView = (TextView)view.findViewById(R.id.time);
    
    int temperatureUnit = Settings.getTemperatureUnit(context);
    // Unit code 1 means Fahrenheit; any other value keeps Celsius.
    boolean useFahrenheit = temperatureUnit == 1;
    String valueFormat = "";
    float value = 0.0F;
    // E.g. mode 0 with charge 0.734 gives 73.4, formatted as "73%"; mode 1 with 4.186 gives "4.19
    // V".
    switch (subChartMode)
    {
    case 0: 
      valueFormat = percentFormat;
      value = record.charge * 100.0F;
      break;
    case 1: 
      valueFormat = voltageFormat;
      value = record.voltage;
      break;
    case 2: 
      valueFormat = "%.0f " + (useFahrenheit ? "℉" : "℃");
      value = record.temperature;
      value = useFahrenheit ? TemperatureUtils.celsiusToFahrenheit(value) : value;
    }
    // An unknown mode leaves the format empty, and a value of exactly zero also counts as missing;
    // both show " - ". String.format uses the default locale, so the decimal separator follows it.
    String valueText = valueFormat.isEmpty() ? " - " : 
      value == 0.0F ? " - " : 
      String.format(valueFormat, value);
    valueView.setText(valueText);
    // The millisecond timestamp is shown as 24-hour HH:mm in the formatter's default time zone.
    timeView.setText(timeFormat.format(record.timestamp));
  }
  
  public void show(View parent)
  {
    if (popupWindow == null) {
      return;
    }
    if ((point == null) || (point.getRecord() == null)) {
      return;
    }
    // Centres the popup on the point: x 200 with a 120-px popup gives 140.
    int x = (int)(point.getX() - popupWindow.getWidth() / 2);
    // For charge above 0.5 the popup goes one popup height below the point's y; otherwise it goes
    // one height above.
    int y = (int)(point.getRecord().charge > 0.5D ? point.getY() + popupWindow.getHeight() : point.getY() - popupWindow.getHeight());
    // Dismissing first lets showAtLocation place the shared window again, even when it is already
    // showing.
    popupWindow.dismiss();
    popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
  }
}
