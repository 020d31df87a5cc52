/*
 * Prints a snapshot of the battery graph as one A4 page. printGraph applies the chosen theme to
 * the graph, then builds a WebView and loads an HTML asset template whose placeholder is replaced
 * by a data URI of the captured graph. When the page finishes loading, the WebView's print adapter
 * goes to the system print service and the WebView reference is dropped. The single enum instance
 * holds the activity and graph weakly, so a later printGraph call replaces an earlier call's
 * references.
 */
package ch.garmevio.battery.core.graph.print;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.garmevio.battery.core.graph.BatteryGraph;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.KITKAT)
public enum PrintHelper
{
  INSTANCE;
  
  /**
   * Computed once, when the enum class is initialised, so every job in the process carries that
   * same date-time suffix.
   */
  private static final String jobName = "battery_graph-" + 
    Tools.formatCalendarDateTime(Tools.newCalendar(), "-", "_");
  private final String templatePath = "print/battery-graph-print-template.html";
  private final String imagePlaceholder = "{IMAGE_PLACEHOLDER}";
  private final String encoding = "UTF-8";
  private final String mimeType = "text/html";
  private WeakReference<Activity> activityRef;
  private WeakReference<BatteryGraph> graphRef;
  // held until the print job has its adapter, so the page is not collected while it loads
  private WebView webView;
  
  private PrintHelper() {}
  
  private void print(WebView webView)
  {
    // Runs from onPageFinished, so the activity has to still be reachable when the page finishes
    // loading.
    PrintManager printManager = (PrintManager)activityRef.get().getSystemService(Context.PRINT_SERVICE);
    PrintDocumentAdapter printAdapter = createAdapter(webView);
    
    // The job name is the app name followed by jobName; output is monochrome A4 with no minimum
    // margins.
    printManager.print(activityRef.get().getString(R.string.app_name) + jobName, printAdapter, new PrintAttributes.Builder().setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).setMediaSize(PrintAttributes.MediaSize.ISO_A4).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
  }
  
  private void createWebView()
  {
    webView = new WebView(activityRef.get());
    webView.setWebViewClient(new WebViewClient()
    {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        // Returning false lets the WebView load any requested URL itself instead of passing it to
        // another app.
        return false;
      }
      
      @Override
      public void onPageFinished(WebView view, String url)
      {
        // Printing waits for this callback, so the adapter is built from a fully loaded page.
        PrintHelper.this.print(view);
        PrintHelper.this.webView = null;
      }
    });
    loadTemplate(webView);
  }
  
  /**
   * Runs before the template is read, so the graph already has the theme when it is captured into
   * the image.
   */
  private void applyTheme(PrintTheme theme)
  {
    switch (theme)
    {
    case LIGHT: 
      graphRef.get().applyLightTheme();
      break;
    case DARK: 
      graphRef.get().applyDarkTheme();
    }
  }
  
  private String readTemplate(Activity activity, BatteryGraph batteryGraph)
  {
    try
    {
      InputStream templateStream = activity.getAssets().open(templatePath);
      String template = Tools.readStream(templateStream);
      return injectImage(template, batteryGraph);
    }
    catch (IOException e)
    {
      // An unreadable template reaches the caller of printGraph as an unchecked exception.
      throw new RuntimeException(e);
    }
  }
  
  private String injectImage(String template, BatteryGraph batteryGraph)
  {
    Bitmap bitmap = Tools.captureView(batteryGraph);
    String uri = Tools.toDataUri(bitmap);
    
    // Every occurrence of the placeholder is replaced with the image's data URI.
    return template.replace(imagePlaceholder, uri);
  }
  
  private PrintDocumentAdapter createAdapter(WebView webView)
  {
    // KitKat offers only the no-argument adapter, Lollipop and later take the job name, and any
    // other level gets null.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
      return webView.createPrintDocumentAdapter();
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return webView.createPrintDocumentAdapter(jobName);
    }
    return null;
  }
  
  private void loadTemplate(WebView webView)
  {
    String template = readTemplate(activityRef.get(), graphRef.get());
    
    // The image is carried inside the HTML as a data URI, so nothing is fetched for it.
    webView.loadDataWithBaseURL("", template, mimeType, encoding, "");
  }
  
  /**
   * Stores the references, themes the graph and starts the page load; printing itself happens
   * later, in onPageFinished.
   */
  public void printGraph(BatteryGraph graph, Activity activity, PrintTheme theme)
  {
    graphRef = new WeakReference(graph);
    activityRef = new WeakReference(activity);
    
    applyTheme(theme);
    createWebView();
  }
}
