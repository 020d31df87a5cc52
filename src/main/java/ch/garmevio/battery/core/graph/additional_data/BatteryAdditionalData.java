/*
 * Draws an overlay for the battery graph: filled bars where one usage flag (screen, WiFi,
 * Bluetooth or mobile data) was on, and black rectangles over gaps in the history. The flag and
 * fill colour come from XML attributes at construction, and the time window comes from
 * AdditionalDataHolder. Each refresh or refreshData call queries UsageDatabase around that window
 * and invalidates. onDraw then maps timestamps to x positions measured back from the right edge.
 */
package ch.garmevio.battery.core.graph.additional_data;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bergamot.celltool.R;

import ch.garmevio.battery.core.usage.UsageDatabase;
import ch.garmevio.battery.core.usage.UsageHistory;
import ch.garmevio.battery.core.usage.UsageRecord;

import java.util.List;

public class BatteryAdditionalData
  extends View
  implements RefreshListener, RefreshDataListener
{
  private Paint fillPaint = new Paint();
  private AdditionalDataType dataType;
  /**
   * Sessions of records and the gaps between them, both replaced on every load; they keep their
   * old values when no window is set.
   */
  private List<List<UsageRecord>> records;
  private List<UsageHistory.TimeSpan> ranges;
  private TimeWindow timeWindow;
  /**
   * Created in the constructor before init, because initPaints sets its colour; fillPaint already
   * exists as a field initializer.
   */
  private Paint strokePaint;
  
  public BatteryAdditionalData(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    strokePaint = new Paint();
    init(context, attrs);
  }
  
  private void init(Context context, AttributeSet attrs)
  {
    initPaints(context, attrs);
    readDataType(context, attrs);
    reload();
  }
  
  private void readDataType(Context context, AttributeSet attrs)
  {
    // With no context or attributes, dataType stays null.
    if ((context == null) || (attrs == null)) {
      return;
    }
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BatteryAdditionalData);
    if ((a == null) || (a.getString(R.styleable.BatteryAdditionalData_additionalDataType) == null)) {
      if (a != null) {
        a.recycle();
      }
      return;
    }
    // An unrecognised label leaves dataType null, because fromLabel returns null for it.
    dataType = AdditionalDataType.fromLabel(a.getString(R.styleable.BatteryAdditionalData_additionalDataType));
    a.recycle();
  }
  
  private void initPaints(Context context, AttributeSet attrs)
  {
    if ((context == null) || (attrs == null)) {
      return;
    }
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BatteryAdditionalData);
    int color = Color.WHITE;
    // The colour is read only when the data-type attribute is also present; otherwise the fill
    // stays white. The array is recycled on both paths.
    if ((a != null) && (a.getString(R.styleable.BatteryAdditionalData_additionalDataType) != null))
    {
      color = a.getColor(R.styleable.BatteryAdditionalData_additionalDataColor, Color.WHITE);
      a.recycle();
    }
    else if (a != null)
    {
      a.recycle();
    }
    fillPaint.setColor(color);
    fillPaint.setStrokeWidth(2.0F);
    strokePaint.setColor(Color.BLACK);
    strokePaint.setStrokeWidth(2.0F);
  }
  
  private void loadData()
  {
    timeWindow = AdditionalDataHolder.INSTANCE.getTimeWindow();
    if (timeWindow == null) {
      return;
    }
    long windowStart = timeWindow.getStart();
    long windowEnd = timeWindow.getEnd();
    // widen the query on each side by twice the window length plus 17 hours
    long margin = (windowEnd - windowStart) * 2L + 61200000L;
    // For a one-hour window (3,600,000 ms), the margin is 7,200,000 + 61,200,000 = 68,400,000 ms,
    // so the query runs from 19 hours before the start to 19 hours after the end.
    long start = windowStart - margin;
    long end = windowEnd + margin;
    
    UsageHistory loaded = 
      UsageDatabase.getInstance(getContext()).getRecordsBetween(start, end);
    
    records = loaded.getSessions();
    ranges = loaded.getGaps();
  }
  
  private void reload()
  {
    loadData();
  }
  
  @Override
  public void refresh()
  {
    reload();
    invalidate();
  }
  
  @Override
  public void refreshData()
  {
    reload();
    invalidate();
  }
  
  /**
   * Picks the record's flag for the configured type; onDraw treats a null result as not active.
   */
  private Boolean isActive(UsageRecord record)
  {
    switch (dataType)
    {
    case SCREEN_ON: 
      return record.screenOn;
    case WIFI: 
      return record.wifiOn;
    case BLUETOOTH: 
      return record.bluetoothOn;
    case MOBILE_INTERNET: 
      return record.mobileOn;
    }
    return null;
  }
  
  /**
   * Scale is milliseconds per pixel, counted leftward from the right edge, which stands for the
   * window end. E.g. width 500, end 10,000,000 and scale 1000: timestamp 9,800,000 is 200,000 ms
   * before the end, which is 200 px, so x = 300. Returns -1 when there is no window.
   */
  private float toX(long timestamp)
  {
    if (timeWindow == null) {
      return -1.0F;
    }
    long millisBeforeEnd = timeWindow.getEnd() - timestamp;
    return getWidth() - millisBeforeEnd / timeWindow.getScale();
  }
  
  @Override
  public void onDraw(Canvas canvas)
  {
    if (records != null)
    {
      for (List<UsageRecord> segment : records)
      {
        int count = segment.size();
        for (int i = 0; i < count; i++)
        {
          Boolean active = isActive(segment.get(i));
          if ((active != null) && (active.booleanValue()))
          {
            float left = toX(segment.get(i).timestamp);
            int j = i + 1;
            float right = 0.0F;
            for (; j < count; j++)
            {
              Boolean nextActive = isActive(segment.get(j));
              if ((nextActive == null) || (!nextActive.booleanValue())) {
                break;
              }
              right = toX(segment.get(j).timestamp);
            }
            // A lone active record leaves right at 0, so it gets a 1-pixel bar instead.
            if (right == 0.0F) {
              right = left + 1.0F;
            }
            canvas.drawRect(left, 0.0F, right, getHeight(), fillPaint);
            // Jumps to j, the first record that was not active (or count); the loop's own
            // increment then moves past it.
            if (j != 0) {
              i = j;
            }
          }
        }
      }
    }
    if (ranges != null)
    {
      for (UsageHistory.TimeSpan range : ranges)
      {
        float left = toX(range.start);
        float right = toX(range.end);
        // The same 1-pixel fallback applies when a gap's end maps to exactly 0.
        if (right == 0.0F) {
          right = left + 1.0F;
        }
        canvas.drawRect(left, 0.0F, right, getHeight(), strokePaint);
      }
    }
  }
}
