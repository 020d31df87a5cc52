/*
 * Holds stateless geometry helpers for the graph behind one shared instance. splitSegments turns
 * plug-state groups of session records into visible time segments with the gaps cut out, and
 * drawBar paints one such segment as a coloured rectangle with an optional charger label. barRect
 * builds that rectangle from its edges, isAbove compares screen y values, and hasExtremumPoints
 * checks sessions for a turn in charge.
 */
package ch.garmevio.battery.core.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.BatteryManager;

import ch.garmevio.battery.core.usage.UsageHistory;
import ch.garmevio.battery.core.usage.UsageRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Geometry helpers of BatteryGraph: the plug-state band along the bottom of each sub chart.
 */
class ChartMath
{
    /**
     * ChartMath has no fields of its own, so this one shared instance serves every caller, and the
     * private constructor keeps it the only one.
     */
    static final ChartMath INSTANCE = new ChartMath();

    /** A time range of the band drawn in the colour of one plug state. */
    static class Segment
    {
        private final UsageHistory.TimeSpan range;
        private final int plugged;

        Segment(UsageHistory.TimeSpan range, int plugged)
        {
            this.range = range;
            this.plugged = plugged;
        }

        UsageHistory.TimeSpan getRange()
        {
            return range;
        }

        int getPlugged()
        {
            return plugged;
        }
    }

    private ChartMath()
    {
    }

    RectF barRect(float left, float right, float top, float bottom)
    {
        // RectF takes left, top, right, bottom, so the parameters are passed in a different order
        // from this method's own.
        return new RectF(left, top, right, bottom);
    }

    // Fills the band part in the colour of the plug state and labels the charger type
    void drawBar(Canvas canvas, RectF rect, Paint paint, int plugged)
    {
        // The paint arrives holding the text colour. It is saved here and restored after the fill,
        // so the caller's paint leaves with the colour it came in with.
        int textColor = paint.getColor();
        String label;
        switch (plugged)
        {
            case BatteryManager.BATTERY_PLUGGED_AC:
                paint.setColor(0x80A040C0);
                label = "AC";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                paint.setColor(0x8000A050);
                label = "USB";
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                paint.setColor(0x8000A0A0);
                label = "Wireless";
                break;
            default:
                // Any other value, including 0 for running on battery, gets the default fill and
                // no label.
                paint.setColor(0x40000000);
                label = null;
                break;
        }
        canvas.drawRect(rect, paint);
        paint.setColor(textColor);
        // The label is drawn only if its measured width fits inside the rectangle. The x value
        // centres it horizontally, and subtracting half of ascent plus descent puts the middle of
        // the text on centerY.
        if (label != null && paint.measureText(label) < rect.width())
            canvas.drawText(label, rect.left + (rect.width() - paint.measureText(label)) / 2,
                    rect.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    // The visible time ranges of the sessions of each plug state, without the gaps
    Iterable<Segment> splitSegments(HashMap<Integer, List<List<UsageRecord>>> groups,
                                    List<UsageHistory.TimeSpan> gaps, long visibleStart, long visibleEnd)
    {
        List<Segment> segments = new ArrayList<>();
        for (Map.Entry<Integer, List<List<UsageRecord>>> group : groups.entrySet())
        {
            for (List<UsageRecord> session : group.getValue())
            {
                if (session.isEmpty())
                    continue;
                List<UsageHistory.TimeSpan> parts = new ArrayList<>();
                // Starts with the session's first-to-last timestamp range, clipped to the visible
                // window. A session wholly outside the window gives end <= start here and is
                // dropped at the end.
                parts.add(new UsageHistory.TimeSpan(Math.max(session.get(0).timestamp, visibleStart),
                        Math.min(session.get(session.size() - 1).timestamp, visibleEnd)));
                // Each gap is cut out of every part in turn, so a part can split in two. Example:
                // part 100–200 and gap 130–150 give 100–130 and 150–200. A gap 50–120 leaves only
                // 120–200, because gap.start is not after part.start. A gap 300–400 leaves 100–200
                // whole, and a gap 50–250 removes the part.
                for (UsageHistory.TimeSpan gap : gaps)
                {
                    List<UsageHistory.TimeSpan> remaining = new ArrayList<>();
                    for (UsageHistory.TimeSpan part : parts)
                    {
                        if (gap.start > part.start)
                            remaining.add(new UsageHistory.TimeSpan(part.start, Math.min(part.end, gap.start)));
                        if (gap.end < part.end)
                            remaining.add(new UsageHistory.TimeSpan(Math.max(part.start, gap.end), part.end));
                    }
                    parts = remaining;
                }
                // Pieces with no positive length, such as those of a session outside the visible
                // window, are dropped. Each kept piece carries its group's plug-state key.
                for (UsageHistory.TimeSpan part : parts)
                    if (part.end > part.start)
                        segments.add(new Segment(part, group.getKey()));
            }
        }
        return segments;
    }

    // Screen coordinates grow downwards
    boolean isAbove(float y, float limitY)
    {
        return y < limitY;
    }

    // True if a session of the group turns (a local charge minimum or maximum)
    boolean hasExtremumPoints(List<List<UsageRecord>> sessionGroups)
    {
        // Looks for a sign change between consecutive charge differences. Charges 0.50, 0.48, 0.52
        // give −0.02 × 0.04 < 0, a minimum. A flat step gives a zero product and does not count,
        // and sessions with fewer than three records are never checked.
        for (List<UsageRecord> session : sessionGroups)
            for (int i = 1; i < session.size() - 1; ++i)
                if ((session.get(i).charge - session.get(i - 1).charge)
                        * (session.get(i + 1).charge - session.get(i).charge) < 0)
                    return true;
        return false;
    }
}
