/*
 * Dialog that offers a light and a dark print theme as two image buttons. Tapping either button
 * records the theme, asks PrintHelper to print the graph with it, then closes the dialog. The
 * activity and graph are held weakly, and printing is skipped if either has been collected.
 */
package ch.garmevio.battery.core.graph.print;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import ch.garmevio.battery.core.graph.BatteryGraph;

import com.bergamot.celltool.R;

import java.lang.ref.WeakReference;

public class PrintThemeDialog
  extends Dialog
{
  private PrintTheme selectedTheme;
  private ImageButton mLightPrintThemeImageButton;
  private ImageButton mDarkPrintThemeImageButton;
  private WeakReference<Activity> activityRef;
  private WeakReference<BatteryGraph> graphRef;
  
  public PrintThemeDialog(Activity activity, BatteryGraph graph)
  {
    super(activity);
    activityRef = new WeakReference(activity);
    graphRef = new WeakReference(graph);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.battery_graph_print_color_theme_dialog);
    
    // The buttons can only be found after setContentView, and they must exist before their
    // listeners are attached.
    findViews();
    bindButtons();
  }
  
  private void bindButtons()
  {
    this.mLightPrintThemeImageButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Set before printWithTheme, which reads it.
        selectedTheme = PrintTheme.LIGHT;
        printWithTheme();
        PrintThemeDialog.this.dismiss();
      }
    });
    this.mDarkPrintThemeImageButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        selectedTheme = PrintTheme.DARK;
        printWithTheme();
        PrintThemeDialog.this.dismiss();
      }
    });
  }
  
  private void findViews()
  {
    this.mLightPrintThemeImageButton = ((ImageButton)findViewById(R.id.mLightPrintThemeImageButton));
    this.mDarkPrintThemeImageButton = ((ImageButton)findViewById(R.id.mDarkPrintThemeImageButton));
  }
  
  private void printWithTheme()
  {
    BatteryGraph batteryGraph = graphRef.get();
    Activity activity = activityRef.get();
    // Either reference may have been cleared while the dialog was open; the dialog still closes
    // without printing.
    if ((batteryGraph == null) || (activity == null)) {
      return;
    }
    PrintHelper.INSTANCE.printGraph(batteryGraph, activity, selectedTheme);
  }
}
