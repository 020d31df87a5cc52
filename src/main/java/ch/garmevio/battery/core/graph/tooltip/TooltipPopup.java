package ch.garmevio.battery.core.graph.tooltip;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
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
  private static PopupWindow popupWindow;
  private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
  private final String percentFormat = "%.0f%%";
  private final String voltageFormat = "%.2f V";
  private GraphPoint point;
  private int width = (int)Tools.dpToPx(60.0F);
  private int height = (int)Tools.dpToPx(40.0F);
  
  public TooltipPopup(Context context, GraphPoint point)
  {
    this.point = point;
    if (context == null) {
      return;
    }
    LayoutInflater inflater = (LayoutInflater)context.getSystemService("layout_inflater");
    if (inflater == null) {
      return;
    }
    if ((popupWindow == null) || (popupWindow.getContentView().getContext() != context))
    {
      View emptyView = new View(context);
      popupWindow = new PopupWindow(emptyView, width, height, false);
      popupWindow.setBackgroundDrawable(new ColorDrawable(0));
      popupWindow.setOutsideTouchable(true);
    }
    View view = inflater.inflate(R.layout.graph_tooltip, null);
    bindValues(context, view, point.getType(), point.getIndex());
    popupWindow.setContentView(view);
  }
  
  private void bindValues(Context context, View view, UsageRecord type, int index)
  {
    TextView valueView = (TextView)view.findViewById(R.id.value);
    TextView timeView = (TextView)view.findViewById(R.id.time);
    
    int temperatureUnit = Settings.getTemperatureUnit(context);
    boolean useFahrenheit = temperatureUnit == 1;
    String valueFormat = "";
    float value = 0.0F;
    switch (index)
    {
    case 0: 
      valueFormat = "%.0f%%";
      value = type.charge * 100.0F;
      break;
    case 1: 
      valueFormat = "%.2f V";
      value = type.voltage;
      break;
    case 2: 
      valueFormat = "%.0f " + (useFahrenheit ? "℉" : "℃");
      value = type.temperature;
      value = useFahrenheit ? TemperatureUtils.celsiusToFahrenheit(value) : value;
    }
    String v = valueFormat.isEmpty() ? " - " : 
      value == 0.0F ? " - " : 
      String.format(valueFormat, new Object[] { Float.valueOf(value) });
    valueView.setText(v);
    timeView.setText(timeFormat.format(Long.valueOf(type.timestamp)));
  }
  
  public void show(View parent)
  {
    if (popupWindow == null) {
      return;
    }
    if ((point == null) || (point.getType() == null)) {
      return;
    }
    int x = (int)(point.getX() - popupWindow.getWidth() / 2);
    int y = (int)(point.getType().charge > 0.5D ? point.getY() + popupWindow.getHeight() : point.getY() - popupWindow.getHeight());
    popupWindow.dismiss();
    popupWindow.showAtLocation(parent, 0, x, y);
  }
}
