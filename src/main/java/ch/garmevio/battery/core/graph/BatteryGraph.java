/*
 * Draws a scrollable, zoomable history of battery readings as one or more sub-charts stacked
 * vertically, with a shared time axis and date labels underneath. The visible time window is set
 * by a centre time and a scale in milliseconds per 100 dp. Changing either one, through touch
 * drags, pinch gestures, zoom calls or the setters, recomputes the window, reloads usage records
 * when they no longer cover it, and redraws. Per-sub-chart layout and value ranges are cached in a
 * RenderData object that is built lazily in onDraw and dropped whenever the size, the sub-chart
 * list or the temperature-unit preference changes. Drawing also fills a list of extremum markers
 * that later touch-ups are tested against.
 */
package ch.garmevio.battery.core.graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.ui.TemperatureUtils;

import ch.garmevio.battery.core.graph.additional_data.AdditionalDataHolder;
import ch.garmevio.battery.core.graph.additional_data.RefreshDataListener;
import ch.garmevio.battery.core.graph.additional_data.RefreshListener;
import ch.garmevio.battery.core.graph.additional_data.TimeWindow;
import ch.garmevio.battery.core.graph.tooltip.GraphPoint;
import ch.garmevio.battery.core.graph.tooltip.GraphPointListener;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.core.usage.UsageDatabase;
import ch.garmevio.battery.core.usage.UsageHistory;
import ch.garmevio.battery.core.usage.UsageRecord;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BatteryGraph extends View
{
    /**
     * Per-frame layout cache; its three lists are indexed like subChartModes, so entry i of each
     * describes the sub-chart at position i from the top.
     */
    class RenderData
    {
        boolean fahrenheit;
        List<RectF> valueRects;
        List<ValueRange> subCharts;
        List<Integer> decimalDigits;
    }

    /**
     * Receiver for cursor-visibility changes; onCursorVisibilityChanged fires only when the "now"
     * cursor enters or leaves the visible window, and once immediately on registration.
     */
    public interface GraphCallback
    {
        void toggleTemperatureUnit();

        void onCursorVisibilityChanged(boolean visible);
    }

    private static final SimpleDateFormat timeFormat12h = new SimpleDateFormat("hh:mm aa"),
            timeFormat24h = new SimpleDateFormat("HH:mm");

    /**
     * Colour pairs for the vertical fill gradients, chosen by sub-chart mode and plug state in
     * getGradientColors; element 1 of each pair is also used as the solid print-mode colour.
     */
    private static final int
            GRADIENT_BLUE[] = {-11113351, -14602440},
            GRADIENT_PURPLE[] = {-9191821, -14395621},
            GRADIENT_GREEN[] = {-15944524, -16755113},
            GRADIENT_TEAL[] = {-12474921, -15255736},
            GRADIENT_BLUE_ALT[] = {-11113351, -14602440},
            GRADIENT_PINK[] = {-8896006, -12517256},
            GRADIENT_CYAN[] = {-5954651, -12189626},
            GRADIENT_RED[] = {-48686, -6291346},
            GRADIENT_BLUE_DARK[] = {-11113351, -14602440},
            GRADIENT_ORANGE[] = {-42416, -8912896},
            GRADIENT_BROWN[] = {-25856, -4962816},
            GRADIENT_YELLOW[] = {-1655196, -2974976},
            GRADIENT_FADE[] = {0x00000000, 0x40FFFFFF};

    private static final float
            ONE_DP = Tools.dpToPx(1),
            SHADOW_WIDTH = Tools.dpToPx(35),
            BOTTOM_MARGIN = Tools.dpToPx(20);

    /**
     * Candidate spacings between vertical time-grid lines, from one to 48 hours; computeGridStep
     * picks the one nearest the current scale.
     */
    private static final long[] GRID_STEPS_MILLIS = {
            60 * 60 * 1000,
            2 * 60 * 60 * 1000,
            3 * 60 * 60 * 1000,
            4 * 60 * 60 * 1000,
            6 * 60 * 60 * 1000,
            12 * 60 * 60 * 1000,
            24 * 60 * 60 * 1000,
            48 * 60 * 60 * 1000
    };

    private UsageHistory usageData;
    private Paint timeGridPaint, cursorPaint, gridLinePaint, axisPaint, backgroundPaint, dateLabelPaint, valueLabelPaint;
    private Paint seriesPaint, hatchPaint, overlayPaint, bandPaint, markerPaint;
    private List<List<LinearGradient>> gradientShaders;
    private LinearGradient cursorShader;

    private final float MAX_PERCENT = 100;

    private RectF viewport;
    private float leftMargin, timeLabelY, dateLabelY, labelStartX, labelMaxWidth;
    private long visibleStartMillis, visibleEndMillis;
    private boolean isCursorVisible;
    private float lastTouchX;
    private GraphCallback callback;
    /**
     * Milliseconds shown per 100 dp of width; the default 3.6e6 is one hour per 100 dp, and
     * setScale keeps it between one and 24 hours.
     */
    private float scale = 3.6e6f, scaleMillisPerGrid;
    private boolean printMode;
    private ScaleGestureDetector scaleDetector;
    /**
     * Kept sorted in ascending mode order, which fixes the top-to-bottom stacking order of the
     * sub-charts.
     */
    private List<Integer> subChartModes = new ArrayList<>();
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");

    private ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener()
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Spreading two fingers makes the current span larger than the previous one, so the
            // scale shrinks and fewer milliseconds fit on screen, which zooms in.
            setScale(scale * detector.getPreviousSpan() / detector.getCurrentSpan());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
        }
    };

    private RenderData cachedRenderData;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences p, String key)
        {
            // Only the temperature unit affects cached ranges and labels, so other preference keys
            // are ignored.
            if ("KEY_TEMPERATURE_UNIT".equals(key))
            {
                resetCachedRenderData();
                invalidate();
            }
        }
    };

    /**
     * Scratch objects reused on every frame so drawing does not allocate them again.
     */
    private Date tempDate = new Date();
    private Calendar startCalendar = new GregorianCalendar(), endCalendar = new GregorianCalendar();
    private Path fillPath = new Path(), linePath = new Path(), highlightPath = new Path();
    private Point tmpPoint = new Point();
    private Path hatchPath = new Path();
    /**
     * Rebuilt each frame from the points drawn; selectExtremumAt hit-tests against whatever the
     * last draw put here.
     */
    private List<GraphPoint> extremumMarkers = new ArrayList<>(20);
    private float markerRadius = Tools.dpToPx(2.5f);
    private Set<GraphPointListener> pointListeners = new HashSet<>();
    private List<RefreshListener> renderRefreshers = new ArrayList<>();
    private List<RefreshDataListener> dataListeners = new ArrayList<>();
    /**
     * Centre of the visible window in epoch milliseconds; zero means the view has not been centred
     * yet, and onSizeChanged then centres it on the present.
     */
    private long viewportCenterMillis;
    private GregorianCalendar gridCalendar = new GregorianCalendar();

    public BatteryGraph(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);

        setBackgroundColor(Color.BLACK);

        initPaints();
        // setScale runs before layout, so viewport is still null and setViewPortCenter only stores
        // the centre without computing a window.
        viewportCenterMillis = 0;
        setScale(3.6e6f);

        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    /**
     * Draws one sub-chart's data: the hatched gap bands first, then the per-plug-state series,
     * then the optional extremum markers on top.
     */
    private void drawSeries(Canvas canvas, int subChartMode, RectF valueRect, ValueRange valueRange, boolean fahrenheit)
    {
        // The live segment extends the newest session to the current time, so the line reaches the
        // cursor even before a new record arrives.
        List<UsageRecord> liveSession = createLiveSegment(
                usageData.getSessions());

        drawHatchedRanges(canvas, usageData.getGaps(), valueRect);
        drawSeriesGroups(canvas, usageData.getSessionsByPlugged(), liveSession, subChartMode,
                valueRect, valueRange, fahrenheit);

        if (Tools.getPreference("GraphMenuSharedPrefs", "ShowExtremumPointsKey", Boolean.class))
        {
            drawExtremumPoints(canvas, usageData.getSelectedPoints(), subChartMode, valueRect,
                    valueRange, fahrenheit);
        }
    }

    /**
     * Converts each selected record to screen coordinates, stores it as a GraphPoint for later
     * touch hit-testing, and draws all stored markers.
     */
    private void drawExtremumPoints(Canvas canvas, List<UsageRecord> selectedPoints, int subChartMode, RectF valueRect, ValueRange valueRange, boolean fahrenheit)
    {
        for (UsageRecord p : selectedPoints)
        {
            extremumMarkers.add(new GraphPoint(timeToX(p.timestamp),
                    valueOfPointToY(p, subChartMode, valueRect, valueRange, fahrenheit), p,
                    subChartMode));
        }
        // extremumMarkers holds markers from earlier sub-charts of the same frame too, so those
        // are drawn again here.
        drawMarkers(canvas, extremumMarkers);
    }

    private void drawBarSegment(RectF valueRect, Canvas canvas, float bandTop, float left, float right, int plugged)
    {
        ChartMath chartMath = ChartMath.INSTANCE;
        RectF barRect = chartMath.barRect(left, right, bandTop, valueRect.bottom);
        chartMath.drawBar(canvas, barRect, bandPaint, plugged);
    }

    /**
     * Draws the bottom band for each plug-state segment that ChartMath derives from the groups and
     * gaps inside the visible window.
     */
    private void drawBarFills(RectF valueRect, Canvas canvas, float bandTop,
                              HashMap<Integer, List<List<UsageRecord>>> groups)
    {
        ChartMath chartMath = ChartMath.INSTANCE;

        for (ChartMath.Segment segment : chartMath.splitSegments(groups, usageData.getGaps(),
                visibleStartMillis, visibleEndMillis))
        {
            float left = timeToX(segment.getRange().start),
                    right = timeToX(segment.getRange().end);
            int plugged = segment.getPlugged();
            float barWidth = right - left;
            // Each segment is split into equal parts no wider than the chart; for example, a 2500
            // px segment in a 1000 px chart gives ceil(2.5) = 3 parts of about 833 px each.
            long barSegments = Math.round(Math.ceil(barWidth / valueRect.width()));
            float partWidth = barWidth / barSegments;

            float markerLeft = left;
            for (int i = 0; i < barSegments; i++)
            {
                float markerRight = markerLeft + partWidth;
                drawBarSegment(valueRect, canvas, bandTop, markerLeft, markerRight, plugged);
                markerLeft = markerRight;
            }
        }
    }

    // Hatched band along the bottom of the chart for every visible gap range
    private void drawHatchedRanges(Canvas canvas, List<UsageHistory.TimeSpan> ranges,
                                   RectF valueRect)
    {
        // Only gaps that overlap the visible window are drawn; a gap that touches an edge only at
        // a single instant is skipped because both comparisons are strict.
        for (UsageHistory.TimeSpan r : ranges)
        {
            if (r.start < visibleEndMillis && r.end > visibleStartMillis)
            {
                // The band is BOTTOM_MARGIN tall and sits on the bottom of the value rectangle,
                // the same strip drawSeriesGroups reserves as bandTop.
                float bottom = valueRect.bottom,
                        top = bottom - BOTTOM_MARGIN,
                        left = timeToX(r.start),
                        right = timeToX(r.end),
                        gap = bottom - top;

                // The same paint is used for the stripes and for the outline, so its style is
                // switched before each use.
                hatchPaint.setStyle(Paint.Style.FILL);
                canvas.save();
                canvas.clipRect(left, top, right, bottom);
                // Each stripe is a parallelogram one band-height wide, and stripes repeat every
                // two band-heights; starting one width left of the gap lets the first slanted
                // stripe cover the left corner, and the clip trims whatever spills outside.
                for (float x = left - gap; x < right; x += 2 * gap)
                {
                    hatchPath.reset();
                    hatchPath.moveTo(x, bottom);
                    hatchPath.lineTo(x + gap, top);
                    hatchPath.lineTo(x + 2 * gap, top);
                    hatchPath.lineTo(x + gap, bottom);
                    canvas.drawPath(hatchPath, hatchPaint);
                }
                canvas.restore();

                hatchPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(left, top, right, bottom, hatchPaint);
            }
        }
    }

    /**
     * Paints one plug state's accumulated paths: the filled area under the curve, then a thin
     * outline of the curve, then the optional highlight overlay.
     */
    private void drawSeriesPaths(Canvas canvas, int metricType, int pluggedState,
                                 boolean hasExtremumPoints, Path linePath, Path fillPath,
                                 Path highlightPath)
    {
        // Print mode fills with the solid second colour of the gradient pair; otherwise the
        // pre-built vertical gradient for this sub-chart and plug state is used.
        if (printMode)
            seriesPaint.setColor(
                    printMode ? getGradientBaseColor(metricType, pluggedState) :
                            Color.TRANSPARENT);
        else
            seriesPaint.setShader(getGradientShader(metricType, pluggedState));
        // On a white background the fill is drawn partly transparent at alpha 190 instead of fully
        // opaque.
        if (Tools.getBackgroundColor(this) == Color.WHITE)
            seriesPaint.setAlpha(190);
        else
            seriesPaint.setAlpha(255);
        seriesPaint.setStrokeWidth(0);
        seriesPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(fillPath, seriesPaint);

        // The shader is cleared first, because a shader set on the paint would take the place of
        // the plain white outline colour.
        seriesPaint.setShader(null);
        seriesPaint.setColor(Color.WHITE);
        seriesPaint.setAlpha(150);
        seriesPaint.setStrokeWidth(2);
        seriesPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(linePath, seriesPaint);

        if (hasExtremumPoints)
            canvas.drawPath(highlightPath, overlayPaint);
    }

    /**
     * Draws each sub-chart in turn. The value grid comes after the series so its translucent left
     * band covers any data under the label column, and the cursor comes last so it sits on top.
     */
    private void drawSubCharts(Canvas canvas, RenderData cache)
    {
        int subChartCount = subChartModes.size();

        for (int i = 0; i < subChartCount; ++i)
        {
            RectF valueRect = cache.valueRects.get(i);
            Integer chartMode = subChartModes.get(i);
            ValueRange valueRange = cache.subCharts.get(i);
            int decimals = cache.decimalDigits.get(i);

            drawSeries(canvas, chartMode, valueRect, valueRange, cache.fahrenheit);
            drawValueGrid(canvas, chartMode, valueRect, valueRange, cache.fahrenheit, decimals);
            drawTimeGridLines(canvas, valueRect);
            drawCursor(canvas, valueRect);
        }
    }

    /**
     * Walks backwards from the first grid tick after the window end and stops once a tick is more
     * than one grid step before the window start; lines are drawn only between the label column
     * and the right edge.
     */
    private void drawTimeGridLines(Canvas canvas, RectF valueRect)
    {
        alignCalendarToGrid();
        long tick = gridCalendar.getTimeInMillis();
        while (tick >= visibleStartMillis - getScaleMlsPerGrid())
        {
            float x = timeToX(tick);
            if (x >= valueRect.left + leftMargin && x < valueRect.right)
                canvas.drawLine(x, valueRect.top, x, valueRect.bottom, gridLinePaint);
            tick -= getScaleMlsPerGrid();
        }
    }

    /**
     * Uses the same backward tick walk as drawTimeGridLines but draws every tick's time text under
     * the viewport without clipping to it, choosing 24-hour or 12-hour text from the system
     * setting.
     */
    private void drawTimeLabels(Canvas canvas)
    {
        alignCalendarToGrid();
        long tick = gridCalendar.getTimeInMillis();
        SimpleDateFormat fmt = Tools.is24HourFormat() ? timeFormat24h : timeFormat12h;
        while (tick >= visibleStartMillis - getScaleMlsPerGrid())
        {
            float x = timeToX(tick);
            tempDate.setTime(tick);
            canvas.drawText(fmt.format(tempDate), x, timeLabelY, timeGridPaint);
            tick -= getScaleMlsPerGrid();
        }
    }

    /**
     * Draws one horizontal grid line with a short tick left of the axis; only major values also
     * get a text label.
     */
    private void drawValueLabel(Canvas canvas, int subChartMode, RectF valueRect, float value,
                                boolean major, ValueRange valueRange, boolean fahrenheit,
                                int decimals, float labelWidth)
    {
        float y = valueToY(value, valueRect, valueRange);
        float leftX = valueRect.left + leftMargin;
        String text = formatValue(value, subChartMode, fahrenheit, decimals);
        int textHeight = measureTextHeight(text, valueLabelPaint);
        float margin = Tools.spToPx(1),
                rightX = valueRect.right;

        canvas.drawLine(leftX, y, rightX, y, gridLinePaint);
        canvas.drawLine(leftX - Tools.spToPx(5), y, leftX, y, axisPaint);

        // The label paint is right-aligned, so this x is the text's right edge. With labelStartX 0
        // and a 45 sp column, the widest label of width w spans (45sp - w)/2 to (45sp + w)/2 and
        // is centred in the column; narrower labels share that right edge.
        float xText = (labelStartX + labelMaxWidth + labelWidth) / 2;
        if (major)
        {
            // The top label is moved below its line and the bottom label above its line, so both
            // stay inside the rectangle; labels in between are centred vertically on their lines.
            if (Tools.isFloatEqual(value, valueRange.getMax()))
                canvas.drawText(text, xText, y + textHeight + margin, valueLabelPaint);
            else if (Tools.isFloatEqual(value, valueRange.getMin()))
                canvas.drawText(formatValue(value, subChartMode, fahrenheit, decimals), xText,
                        y - margin, valueLabelPaint);
            else
                canvas.drawText(formatValue(value, subChartMode, fahrenheit, decimals), xText,
                        y + textHeight / 2, valueLabelPaint);
        }
    }

    private void drawValueAxisLine(Canvas canvas, RectF valueRect)
    {
        float x = valueRect.left + leftMargin;
        canvas.drawLine(x, valueRect.top, x, valueRect.bottom, axisPaint);
    }

    /**
     * Darkens the label column at the left of the sub-chart with the translucent background paint.
     */
    private void drawLeftBand(Canvas canvas, RectF valueRect)
    {
        RectF labelSeparationRect = new RectF(valueRect.left, valueRect.top,
                valueRect.left + leftMargin, valueRect.bottom);
        canvas.drawRect(labelSeparationRect, backgroundPaint);
    }

    /**
     * Draws value grid lines and labels from max down to min in step increments, plus the axis
     * line and the label column band.
     */
    private void drawValueGrid(Canvas canvas, int subChartMode, RectF valueRect,
                               ValueRange valueRange, boolean fahrenheit, int decimals)
    {
        float value;
        if (printMode)
            valueLabelPaint.setStyle(Paint.Style.FILL);

        float minVal = valueRange.getMin(),
                maxVal = valueRange.getMax(),
                step = valueRange.getStep();

        // A zero or near-zero step would make the downward loops below never finish, so the grid
        // is skipped.
        if (step < 1e-4f)
            return;

        // First pass measures the widest label so that every label can be placed against the same
        // right edge in drawValueLabel.
        float maxLabelWidth = 0;
        for (value = maxVal; value >= minVal - 1e-4f; value -= step)
        {
            float labelWidth = valueLabelPaint.measureText(
                    formatValue(value, subChartMode, fahrenheit, decimals));
            if (labelWidth > maxLabelWidth)
                maxLabelWidth = labelWidth;
        }

        // The 1e-4 tolerance lets the loop reach min even when repeated float subtraction lands
        // slightly below it.
        for (value = maxVal; value >= minVal - 1e-4f; value -= step)
        {
            drawValueLabel(canvas, subChartMode, valueRect, value, true, valueRange, fahrenheit,
                    decimals, maxLabelWidth);
            // With half steps on, an unlabelled minor line is drawn halfway above each major value
            // except the top one, where it would fall above max.
            if (valueRange.isHalfSteps() && !Tools.isFloatEqual(value, maxVal))
                drawValueLabel(canvas, subChartMode, valueRect, value + step / 2, false, valueRange,
                        fahrenheit, decimals, maxLabelWidth);
        }

        drawValueAxisLine(canvas, valueRect);
        drawLeftBand(canvas, valueRect);
    }

    // Picks the grid step closest to the current scale
    private float computeGridStep()
    {
        // Each delta is how far, in percent, a candidate step lies from the scale. The first time
        // a delta grows, the previous candidate is returned. With scale 1e7 ms, for example, the
        // 1, 2, 3 and 4 hour steps give deltas of 64, 28, 8 and 44, so the three-hour step is
        // chosen.
        float lastDelta = -1;
        for (int i = 0; i < GRID_STEPS_MILLIS.length; ++i)
        {
            float delta = Math.abs(GRID_STEPS_MILLIS[i] / scale * 100 - 100);

            if (delta > lastDelta && lastDelta >= 0)
                return GRID_STEPS_MILLIS[i - 1];
            lastDelta = delta;
        }
        return GRID_STEPS_MILLIS[GRID_STEPS_MILLIS.length - 1];
    }

    /**
     * Returns the raw min and max for a sub-chart before padding and step rounding; ValueRange
     * turns these into the grid.
     */
    private Pair<Float, Float> getValueRange(int subChartMode, boolean fahrenheit)
    {
        float valueMin = 0, valueMax = 0;
        switch (subChartMode)
        {
            // Charge is kept as a fraction from 0 to 1; formatValue multiplies it by 100 for
            // display.
            case 0:
                valueMin = 0;
                valueMax = 1;
                break;
            case 1:
                valueMin = UsageDatabase.getInstance(getContext()).getMinVoltage();
                valueMax = UsageDatabase.getInstance(getContext()).getMaxVoltage();
                // If the database reports no spread (max not greater than min), a fixed 3 to 5
                // range is used so the axis still has a height.
                if (valueMax <= valueMin)
                {
                    valueMin = 3;
                    valueMax = 5;
                }
                break;
            case 2:
                valueMin = UsageDatabase.getInstance(getContext()).getMinTemperature();
                valueMax = UsageDatabase.getInstance(getContext()).getMaxTemperature();
                if (valueMax <= valueMin)
                {
                    valueMin = 0;
                    valueMax = 50;
                }
                // The conversion is applied after the fallback, so the default 0 to 50 range is
                // converted as well.
                if (fahrenheit)
                {
                    valueMin = TemperatureUtils.celsiusToFahrenheit(valueMin);
                    valueMax = TemperatureUtils.celsiusToFahrenheit(valueMax);
                }
                break;
        }
        return new Pair<>(valueMin, valueMax);
    }

    private float getPaddingRatio(int subChartMode)
    {
        switch (subChartMode)
        {
            case 0:
            case 1:
            case 2:
                return 0.1f;
            default:
                return 0;
        }
    }

    /**
     * Counts how many times the number must be multiplied by ten before it is whole within
     * isFloatEqual; for example, 0.25 becomes 2.5 and then 25, which gives 2.
     */
    private int countDecimalDigits(float number)
    {
        int tries = 0;
        float rounded = Math.round(number);
        while (!Tools.isFloatEqual(number, rounded))
        {
            number *= 10;
            rounded = Math.round(number);
            ++tries;
        }
        return tries;
    }

    /**
     * Sets x to the last index whose timestamp is before the window start (0 if none) and y to one
     * past the first index after the window end (the list size if none). One point beyond each
     * edge is kept, so the line can be interpolated to the viewport border.
     */
    private void findVisibleIndexRange(List<UsageRecord> sessionGroup, Point outRange)
    {
        int startIdx = 0, endIdx = sessionGroup.size();
        for (int i = 0; i < sessionGroup.size(); ++i)
        {
            if (sessionGroup.get(i).timestamp < visibleStartMillis)
                startIdx = i;
            if (sessionGroup.get(i).timestamp > visibleEndMillis)
            {
                endIdx = i + 1;
                break;
            }
        }
        outRange.x = startIdx;
        outRange.y = endIdx;
    }

    private String formatDate(Calendar c)
    {
        return SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(c.getTime());
    }

    /**
     * The shader list index follows the sub-chart's position in subChartModes, the same order
     * buildGradients used; plug states other than the four handled give a null shader.
     */
    private Shader getGradientShader(int metricType, int pluggedState)
    {
        int graphIndex = subChartModes.indexOf(metricType);

        switch (pluggedState)
        {
            case 0:
                return gradientShaders.get(graphIndex).get(0);
            case BatteryManager.BATTERY_PLUGGED_AC:
                return gradientShaders.get(graphIndex).get(1);
            case BatteryManager.BATTERY_PLUGGED_USB:
                return gradientShaders.get(graphIndex).get(2);
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                return gradientShaders.get(graphIndex).get(3);
            default:
                return null;
        }
    }

    /**
     * Chooses a gradient pair by sub-chart mode and then by plug state, in the order none, AC,
     * USB, wireless.
     */
    private static int[] getGradientColors(int subChartMode, int pluggedState)
    {
        switch (subChartMode)
        {
            case 0:
                switch (pluggedState)
                {
                    case 0:
                        return GRADIENT_BLUE;
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        return GRADIENT_PURPLE;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        return GRADIENT_GREEN;
                    case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                        return GRADIENT_TEAL;
                    default:
                        break;
                }
            case 1:
                switch (pluggedState)
                {
                    case 0:
                        return GRADIENT_BLUE_ALT;
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        return GRADIENT_PINK;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        return GRADIENT_CYAN;
                    case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                        return GRADIENT_RED;
                    default:
                        break;
                }
            case 2:
                switch (pluggedState)
                {
                    case 0:
                        return GRADIENT_BLUE_DARK;
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        return GRADIENT_ORANGE;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        return GRADIENT_BROWN;
                    case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                        return GRADIENT_YELLOW;
                    default:
                        break;
                }
        }
        return null;
    }

    /**
     * Builds a DecimalFormat pattern with exactly fractionDigits decimals. For example, charge
     * 0.45 with one digit becomes 45.0 and is shown as "45.0 %".
     */
    private String formatValue(float value, int subChartMode, boolean fahrenheit, int fractionDigits)
    {
        float absValue = Math.abs(value);
        // Tiny values are replaced by their absolute value, so a value just under zero, left by
        // float steps, is not shown with a minus sign.
        if (absValue < 1e-4f)
            value = absValue;
        if (subChartMode == 0)
            value *= 100;

        StringBuilder sbPattern = new StringBuilder();
        sbPattern.append("####");
        if (fractionDigits > 0)
            sbPattern.append(".");
        for (int i = 0; i < fractionDigits; ++i)
            sbPattern.append("0");
        DecimalFormat digitFormat = new DecimalFormat(sbPattern.toString());

        String postfix = getUnitSymbol(subChartMode, fahrenheit);
        return digitFormat.format(value) + " " + postfix;
    }

    /**
     * The weekday goes after the date in left-to-right languages and before it otherwise.
     */
    private String formatDateRange(Calendar c)
    {
        if (Tools.isLtrLanguage())
            return formatDateTime(c) + " - " + dayFormat.format(c.getTime());
        else
            return dayFormat.format(c.getTime()) + " - " + formatDateTime(c);
    }

    private int getGradientBaseColor(int metricType, int pluggedState)
    {
        return getGradientColors(metricType, pluggedState)[1];
    }

    private String formatDateTime(Calendar c)
    {
        return DateUtils.formatDateTime(getContext(), c.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
    }

    /**
     * Measures the tight bounds of the actual glyphs, used to offset top-of-range labels below
     * their grid line.
     */
    private int measureTextHeight(String text, Paint paint)
    {
        Rect measureRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), measureRect);
        return Math.abs(measureRect.height());
    }

    private String getUnitSymbol(int subChartMode, boolean fahrenheit)
    {
        switch (subChartMode)
        {
            case 0:
                return "%";
            case 1:
                return getContext().getString(R.string.volt_short);
            case 2:
                return fahrenheit ? "\u2109" : "\u2103";
            default:
                return "";
        }
    }

    /**
     * Anchors visibleEndMillis at the viewport's right edge. For example, at 12000 ms per pixel, a
     * time 30 minutes before the end lands 150 px left of that edge; times after the end give x
     * past the right edge.
     */
    private float timeToX(long time)
    {
        return viewport.right - (visibleEndMillis - time) / getScaleMlsPerPixel();
    }

    /**
     * Appends one session's visible points to the shared line, fill and highlight paths; the
     * callers reset these paths once per plug state, not per session.
     */
    private void drawLinePath(List<UsageRecord> sessionGroup, int subChartMode, RectF valueRect, ValueRange valueRange, boolean fahrenheit, float bandTop, boolean hasExtremumPoints, Path linePath, Path fillPath, Path highlightPath)
    {
        // Sessions that lie entirely before or after the window add nothing.
        if (sessionGroup.get(0).timestamp > visibleEndMillis ||
                sessionGroup.get(sessionGroup.size() - 1).timestamp < visibleStartMillis)
            return;

        findVisibleIndexRange(sessionGroup, tmpPoint);
        int startIdx = tmpPoint.x,
                endIdx = tmpPoint.y;

        for (int i = startIdx; i < endIdx; ++i)
        {
            UsageRecord p = sessionGroup.get(i);
            float x = timeToX(p.timestamp);
            // Points are kept from dropping below the rectangle bottom; valueToY only caps values
            // above max.
            float y = Math.min(valueOfPointToY(p, subChartMode, valueRect, valueRange, fahrenheit), valueRect.bottom);

            // The highlight follows the curve where ChartMath reports the point above the band
            // top, and otherwise runs along the band top.
            float pointY = ChartMath.INSTANCE.isAbove(y, bandTop) ? y : bandTop;

            // A point left of the viewport is moved onto the left edge, and y is interpolated
            // along the segment to the next point, so the line enters exactly at the border.
            if (x < viewport.left)
            {
                if (i + 1 < sessionGroup.size())
                {
                    UsageRecord nextPoint = sessionGroup.get(i + 1);
                    float nextX = timeToX(nextPoint.timestamp),
                            nextY = Math.min(valueOfPointToY(nextPoint, subChartMode, valueRect,
                                    valueRange, fahrenheit), valueRect.bottom);
                    y = interpolateY(x, y, nextX, nextY, viewport.left);
                }
                x = viewport.left;
            }
            // Points right of the viewport are handled the same way, interpolating back towards
            // the previous point.
            if (x > viewport.right)
            {
                if (i - 1 >= 0)
                {
                    UsageRecord lastPoint = sessionGroup.get(i - 1);
                    float lastX = timeToX(lastPoint.timestamp),
                            lastY = Math.min(valueOfPointToY(lastPoint, subChartMode, valueRect,
                                    valueRange, fahrenheit), valueRect.bottom);
                    y = interpolateY(lastX, lastY, x, y, viewport.right);
                }
                x = viewport.right;
            }

            // The fill and highlight shapes start on the rectangle bottom and rise to the first
            // point, and the last point drops back to the bottom, so each session closes into an
            // area under its curve.
            if (i == startIdx)
            {
                linePath.moveTo(x, y);
                fillPath.moveTo(x, valueRect.bottom);

                if (hasExtremumPoints)
                    highlightPath.moveTo(x, valueRect.bottom);
            } else
                linePath.lineTo(x, y);

            fillPath.lineTo(x, y);
            if (hasExtremumPoints)
                highlightPath.lineTo(x, pointY);

            if (i == endIdx - 1)
            {
                fillPath.lineTo(x, valueRect.bottom);
                if (hasExtremumPoints)
                    highlightPath.lineTo(x, valueRect.bottom);
            }
        }
    }

    /**
     * Maps a value linearly to y, with min on the bottom edge. For example, with range 0 to 1,
     * bottom 500 and height 400, a value of 0.25 gives 500 - 0.25 * 400 = 400.
     */
    private float valueToY(float value, RectF valueRect, ValueRange valueRange)
    {
        float valueMin = valueRange.getMin(),
                valueMax = valueRange.getMax(),
                clampedValue = value > valueMax ? valueMax : value;

        return valueRect.bottom -
                (clampedValue - valueMin) / (valueMax - valueMin) * valueRect.height();
    }

    /**
     * Picks the record field that matches the sub-chart mode, converting temperature when
     * Fahrenheit is on; unknown modes map to y 0.
     */
    private float valueOfPointToY(UsageRecord p, int subChartMode, RectF valueRect, ValueRange valueRange, boolean fahrenheit)
    {
        switch (subChartMode)
        {
            case 0:
                return valueToY(p.charge, valueRect, valueRange);
            case 1:
                return valueToY(p.voltage, valueRect, valueRange);
            case 2:
                float t = p.temperature;
                return valueToY(fahrenheit ? TemperatureUtils.celsiusToFahrenheit(t) : t,
                        valueRect, valueRange);
            default:
                return 0;
        }
    }

    private long getScaleMlsPerGrid()
    {
        return (long) scaleMillisPerGrid;
    }

    public float getScale()
    {
        return scale;
    }

    /**
     * scale covers 100 dp, so dividing by 100 dp in pixels gives milliseconds per pixel; for
     * example, 3.6e6 at 300 px per 100 dp gives 12000 ms per pixel.
     */
    private float getScaleMlsPerPixel()
    {
        return scale / Tools.dpToPx(100);
    }

    private float getTimeGridTextSize()
    {
        return Tools.spToPx(printMode ? 9 : 13);
    }

    private float getValueGridTextSize()
    {
        return Tools.spToPx(printMode ? 15 : 13);
    }

    /**
     * Sets gridCalendar to the first grid tick at or after one step past the window end. For
     * example, with a 3-hour grid and an end of 14:37, it starts at 17:37, truncates to 17:00, and
     * rounds the hour down to a multiple of 3, giving 15:00.
     */
    private void alignCalendarToGrid()
    {
        gridCalendar.setTimeInMillis(
                visibleEndMillis + getScaleMlsPerGrid());
        gridCalendar.set(Calendar.MILLISECOND, 0);
        gridCalendar.set(Calendar.SECOND, 0);
        gridCalendar.set(Calendar.MINUTE, 0);

        // For 24 and 48 hour grids the integer division makes the hour 0, so ticks fall on local
        // midnight.
        int hours = gridCalendar.get(Calendar.HOUR_OF_DAY),
                hourGrid = (int) (getScaleMlsPerGrid() / (3600 * 1000));

        hours = (hours / hourGrid) * hourGrid;
        gridCalendar.set(Calendar.HOUR_OF_DAY, hours);
    }

    /**
     * A touch-up within ten marker radii of a marker reports it; when several markers are that
     * close, each one is reported.
     */
    private void selectExtremumAt(MotionEvent event)
    {
        for (GraphPoint marker : extremumMarkers)
            if (Math.sqrt(Math.pow(event.getX() - marker.getX(), 2) + Math.pow(event.getY() - marker.getY(), 2)) < markerRadius * 10)
                notifyPointSelected(marker);
    }

    /**
     * Straight-line interpolation between two points; when both share an x the slope is treated as
     * zero, and yA is returned.
     */
    private float interpolateY(float xA, float yA, float xB, float yB, float x)
    {
        float slope = (xB - xA != 0 ? (yB - yA) / (xB - xA) : 0);
        return yA + slope * (x - xA);
    }

    /**
     * Builds four vertical gradients per sub-chart, in the order none, AC, USB, wireless, which
     * getGradientShader relies on. They span each rectangle's own height, so they must be rebuilt
     * whenever the rectangles change.
     */
    private void buildGradients(List<Integer> subChartModes, List<RectF> valueRects)
    {
        gradientShaders = new ArrayList<>(3);
        for (int i = 0; i < subChartModes.size() && i < valueRects.size(); ++i)
        {
            List<LinearGradient> shaders = new ArrayList<>(4);
            shaders.add(createVerticalGradient(valueRects.get(i),
                    getGradientColors(subChartModes.get(i), 0)));
            shaders.add(createVerticalGradient(valueRects.get(i),
                    getGradientColors(subChartModes.get(i), BatteryManager.BATTERY_PLUGGED_AC)));
            shaders.add(createVerticalGradient(valueRects.get(i),
                    getGradientColors(subChartModes.get(i), BatteryManager.BATTERY_PLUGGED_USB)));
            shaders.add(createVerticalGradient(valueRects.get(i),
                    getGradientColors(subChartModes.get(i), BatteryManager.BATTERY_PLUGGED_WIRELESS)));
            gradientShaders.add(shaders);
        }
    }

    /**
     * Reloads only when the loaded records no longer reach 17 hours beyond both edges of the
     * window. A new load covers twice the window span plus 17 hours on each side; a 6-hour window,
     * for example, loads 29 hours either side.
     */
    private void reloadUsageData()
    {
        long paddedWindow = (visibleEndMillis - visibleStartMillis) * 2 +
                17 * 60 * 60 * 1000;
        if (usageData == null ||
                visibleStartMillis - 17 * 60 * 60 * 1000 < usageData.getStart() ||
                visibleEndMillis + 17 * 60 * 60 * 1000 >
                        usageData.getEnd())
        {
            usageData = UsageDatabase.getInstance(getContext()).getRecordsBetween(
                    visibleStartMillis - paddedWindow,
                    visibleEndMillis + paddedWindow
            );
            updateCursorVisibility();
        }
    }

    /**
     * The shadow gradient spans SHADOW_WIDTH to the left of x 0; drawCursor translates the canvas
     * to the cursor's x before using it.
     */
    private void updateCursorGradient(RectF viewPortRect)
    {
        cursorShader = new LinearGradient(-SHADOW_WIDTH, viewPortRect.top, 0, viewPortRect.top,
                GRADIENT_FADE, null, Shader.TileMode.MIRROR);
    }

    private void notifyPointSelected(GraphPoint selectedPoint)
    {
        for (GraphPointListener l : pointListeners)
            l.onPointSelected(selectedPoint);
    }

    private void notifyAdditionalDataChanged()
    {
        for (RefreshDataListener l : dataListeners)
            l.refreshData();
    }

    private void notifyAdditionalDataRefresh()
    {
        for (RefreshListener l : renderRefreshers)
            l.refresh();
    }

    /**
     * Thicker strokes used by the two print themes; applyNormalTheme sets its own widths instead.
     */
    private void setStrokeWidths()
    {
        valueLabelPaint.setStrokeWidth(4);
        axisPaint.setStrokeWidth(4);
        timeGridPaint.setStrokeWidth(2);
        gridLinePaint.setStrokeWidth(4);
    }

    private RectF makeRect(Point topLeft, Point bottomRight)
    {
        RectF rect = new RectF();
        rect.top = topLeft.y;
        rect.left = topLeft.x;
        rect.right = bottomRight.x;
        rect.bottom = bottomRight.y;
        return rect;
    }

    /**
     * Splits the rounded viewport height evenly among the sub-charts, then pulls in each shared
     * edge by half the margin, leaving a full margin gap between neighbours. For example, a height
     * of 900 with three charts gives 300 px slices before the gaps.
     */
    private List<RectF> createValueRects(int numberOfRects, float bottomMargin)
    {
        List<RectF> rects = new ArrayList<>();
        Rect bounds = new Rect();
        viewport.round(bounds);

        // The right edge uses the bounds width, which equals the right coordinate because
        // layoutChart always starts the viewport at x 0.
        int height = (bounds.bottom - bounds.top) / numberOfRects;
        addStackedRects(rects, numberOfRects,
                new Point(bounds.left, bounds.top),
                new Point(Math.round(bounds.width()), bounds.top + height), height);

        float halfBottomMargin = bottomMargin / 2;
        for (int i = 0; i < rects.size() - 1; ++i)
        {
            RectF aux = rects.get(i);
            aux.bottom -= halfBottomMargin;
            aux = rects.get(i + 1);
            aux.top += halfBottomMargin;
        }
        return rects;
    }

    /**
     * Recursively adds one rectangle and then the next one directly below it, until the requested
     * count has been added.
     */
    private void addStackedRects(List<RectF> rects, int remaining, Point start, Point end, int height)
    {
        if (remaining > 0)
        {
            rects.add(makeRect(start, end));
            addStackedRects(rects, remaining - 1,
                    new Point(start.x, end.y),
                    new Point(end.x, end.y + height), height);
        }
    }

    /**
     * Computes the viewport and the label positions from the view size. Print mode uses the whole
     * view; otherwise space is left above it and 50 sp below it for the time and date rows.
     */
    private void layoutChart(int width, int height)
    {
        // A zero height is replaced by the parent's height.
        if (height == 0)
            height = ((View) getParent()).getHeight();
        final float heightSp = Tools.pxToSp(height);
        // Top offset in sp for landscape layouts; for example, a height of 260 sp gives (260 - 50)
        // * 5 / 105 = 10 sp.
        float labelHeight = (heightSp - 50f) * 5f / 105f;
        boolean useSlimLayout = height > width || Tools.isLargeScreen() || Tools.isXLargeScreen();

        if (printMode)
            viewport = new RectF(0, 0, width, height);
        else
            viewport = new RectF(0, useSlimLayout ? Tools.dpToPx(47) : Tools.spToPx(labelHeight),
                    width, height - Tools.spToPx(50));

        updateCursorGradient(viewport);
        leftMargin = Tools.spToPx(50);
        labelStartX = 0;
        labelMaxWidth = Tools.spToPx(45);

        // Time labels sit 20 sp and date labels 40 sp below the plot, inside the 50 sp reserved
        // under it.
        timeLabelY = viewport.bottom + Tools.spToPx(20);
        dateLabelY = viewport.bottom + Tools.spToPx(40);
    }

    public static LinearGradient createVerticalGradient(RectF rect, int[] intArray)
    {
        return new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, intArray, null,
                Shader.TileMode.MIRROR);
    }

    /**
     * Dropping the cache makes the next onDraw rebuild the rectangles, ranges and gradients.
     */
    private void resetCachedRenderData()
    {
        cachedRenderData = null;
        invalidate();
    }

    private RenderData buildRenderData()
    {
        RenderData cache = new RenderData();
        // Settings value 1 means Fahrenheit; every other value draws Celsius.
        cache.fahrenheit = Settings.getTemperatureUnit(getContext()) == 1;
        // The gap between stacked sub-charts is 1.5 times the value label text size.
        cache.valueRects = createValueRects(subChartModes.size(), getValueGridTextSize() * 1.5f);
        cache.subCharts = new ArrayList<>(subChartModes.size());
        cache.decimalDigits = new ArrayList<>(subChartModes.size());

        for (int i = 0, size = subChartModes.size(); i < size; ++i)
        {
            ValueRange valueRange = createSubChart(subChartModes.get(i), cache.fahrenheit, cache.valueRects.get(i));
            cache.subCharts.add(valueRange);
            // The label decimals are the larger of those needed for min and for step, both scaled
            // by 100 for charge percentages. For example, min 0.05 and step 0.125 give 5 and 12.5,
            // so one decimal.
            cache.decimalDigits.add(Math.max(
                    countDecimalDigits(
                            subChartModes.get(i) != 0 ? valueRange.getMin() : valueRange.getMin() * 100
                    ),
                    countDecimalDigits(
                            subChartModes.get(i) != 0 ? valueRange.getStep() : valueRange.getStep() * 100
                    )
            ));
        }
        return cache;
    }

    /**
     * The number of grid steps is the rectangle height divided by a multiple of the label text
     * size, with at least one. For example, 600 px with a 39 px text size and factor 4 gives
     * floor(3.8) = 3.
     */
    private ValueRange createSubChart(int subChartMode, boolean fahrenheit, RectF valueRect)
    {
        Pair<Float, Float> chartRange = getValueRange(subChartMode, fahrenheit);
        float min = chartRange.first,
                max = chartRange.second;

        float padding = getPaddingRatio(subChartMode);
        int factor = printMode ? 8 : 4,
                size = (int) Math.round(Math.floor(valueRect.height() / (getValueGridTextSize() * factor)));

        if (size < 1)
            size = 1;

        return new ValueRange(min, max, padding, size, subChartMode == 0);
    }

    /**
     * Places the present time three quarters of the way across: the centre is set a quarter of the
     * visible range before now, so now lies a quarter range right of centre.
     */
    private void centerViewportOnNow()
    {
        long visibleRange = (long) (viewport.width() * getScaleMlsPerPixel()),
                offset = 25 * visibleRange / 100;
        viewportCenterMillis = System.currentTimeMillis() - offset;
    }

    private void drawMarker(Canvas canvas, GraphPoint p)
    {
        canvas.drawCircle(p.getX(), p.getY(), markerRadius, markerPaint);
    }

    private void drawMarkers(Canvas canvas, List<GraphPoint> points)
    {
        for (GraphPoint p : points)
            drawMarker(canvas, p);
    }

    /**
     * Moves the centre by a time delta but keeps it between 30% of the window span before the
     * first loaded record and 30% after the last one, so panning cannot leave the data far behind.
     */
    private void shiftViewport(long timeDelta)
    {
        final int MARGIN_PERCENT = 30;
        long desiredCenter = viewportCenterMillis + timeDelta,
                visibleRange = visibleEndMillis - visibleStartMillis,
                margin = visibleRange * MARGIN_PERCENT / 100;
        if (usageData != null && !usageData.isEmpty())
        {
            desiredCenter = Tools.clampLong(desiredCenter,
                    usageData.getDataStart() - margin,
                    usageData.getDataEnd() + margin);
        }
        setViewPortCenter(desiredCenter);
    }

    /**
     * Stores the centre and, once layout has produced a viewport, derives the window start and end
     * from its width and the scale, reloads data if needed, redraws, updates the cursor state and
     * publishes the window.
     */
    private void setViewPortCenter(long centerMillis)
    {
        viewportCenterMillis = centerMillis;
        if (viewport != null)
        {
            long halfRange = (long) (viewport.width() / 2 * getScaleMlsPerPixel());
            visibleStartMillis = centerMillis - halfRange;
            visibleEndMillis = centerMillis + halfRange;
            reloadUsageData();
            invalidate();
            updateCursorVisibility();
            publishViewportState();
        }
    }

    /**
     * Returns a two-point segment from the newest record to a copy of it stamped with the current
     * time, or null when there are no records or the newest one is not in the past.
     */
    private List<UsageRecord> createLiveSegment(List<List<UsageRecord>> series)
    {
        final int LIVE_LINE_COUNT = 2;
        if (series.size() > 0 &&
                series.get(series.size() - 1).size() > 0)
        {
            UsageRecord lastPt = series.get(series.size() - 1).get(series.get(series.size() - 1).size() - 1);
            if (lastPt.timestamp < System.currentTimeMillis())
            {
                UsageRecord currentPt = new UsageRecord(lastPt);
                currentPt.timestamp = System.currentTimeMillis();
                List<UsageRecord> live = new ArrayList<>(LIVE_LINE_COUNT);
                live.add(lastPt);
                live.add(currentPt);
                return live;
            }
        }
        return null;
    }

    /**
     * Draws a 1 dp line at the current time and a fading shadow to its left, only while the
     * present lies inside the window.
     */
    private void drawCursor(Canvas canvas, RectF valueRect)
    {
        gridCalendar.setTimeInMillis(System.currentTimeMillis());
        long now = gridCalendar.getTimeInMillis();

        if (isCursorVisible)
        {
            float currentX = timeToX(now),
                    currentY = valueRect.top,
                    bottomY = valueRect.bottom;

            canvas.drawRect(currentX, currentY, currentX + ONE_DP, bottomY, cursorPaint);
            int cursorColor = cursorPaint.getColor();

            // In print mode the shadow is drawn in a transparent colour, which leaves only the
            // cursor line visible.
            if (printMode)
                cursorPaint.setColor(Color.TRANSPARENT);
            else
                cursorPaint.setShader(cursorShader);

            // The canvas is translated so the shader, defined around x 0, lines up with the
            // cursor; afterwards the shader and colour are restored for the next sub-chart.
            canvas.save();
            canvas.translate(currentX, 0);
            canvas.drawRect(-SHADOW_WIDTH, currentY, 0, bottomY, cursorPaint);
            canvas.restore();

            cursorPaint.setShader(null);
            cursorPaint.setColor(cursorColor);
        }
    }

    /**
     * For each plug state, gathers the paths of all its sessions, and of the live segment when its
     * plug state matches, into one set of paths and paints them together; the bottom bars are
     * drawn afterwards.
     */
    private void drawSeriesGroups(Canvas canvas, HashMap<Integer, List<List<UsageRecord>>> groups,
                                  List<UsageRecord> liveSession, int subChartMode, RectF valueRect,
                                  ValueRange valueRange, boolean fahrenheit)
    {
        float bandTop = valueRect.bottom - BOTTOM_MARGIN;
        for (Integer plugged : groups.keySet())
        {
            linePath.reset();
            fillPath.reset();
            highlightPath.reset();
            List<List<UsageRecord>> sessionGroups = groups.get(plugged);
            boolean hasExtremumPoints = ChartMath.INSTANCE.hasExtremumPoints(sessionGroups);
            for (List<UsageRecord> sessionGroup : sessionGroups)
                drawLinePath(sessionGroup, subChartMode, valueRect, valueRange, fahrenheit, bandTop,
                        hasExtremumPoints, linePath, fillPath, highlightPath);
            // The live segment is attached only to the group whose plug state matches its first
            // point.
            if (liveSession != null && liveSession.size() > 0 && liveSession.get(0).plugged == plugged.intValue())
                drawLinePath(liveSession, subChartMode, valueRect, valueRange, fahrenheit, bandTop,
                        hasExtremumPoints, linePath, fillPath, highlightPath);
            drawSeriesPaths(canvas, subChartMode, plugged, hasExtremumPoints, linePath, fillPath, highlightPath);
        }
        drawBarFills(valueRect, canvas, bandTop, groups);
    }

    /**
     * The cursor counts as visible only when now lies strictly inside the window; the callback
     * fires only when that state changes.
     */
    private void updateCursorVisibility()
    {
        long currentTimeMillis = System.currentTimeMillis();
        boolean visible = currentTimeMillis > visibleStartMillis && currentTimeMillis < visibleEndMillis;
        if (visible != isCursorVisible)
        {
            isCursorVisible = visible;
            if (callback != null)
                callback.onCursorVisibilityChanged(visible);
        }
    }

    /**
     * Clearing usageData makes reloadUsageData fetch again regardless of the range already loaded.
     */
    public void reloadData()
    {
        usageData = null;
        reloadUsageData();
        resetCachedRenderData();
    }

    public void addSubChart(int chartType)
    {
        subChartModes.add(chartType);
        // Sorting keeps the stacking order by mode value no matter what order sub-charts were
        // added in.
        Collections.sort(subChartModes);
        resetCachedRenderData();
    }

    public void addPointListener(GraphPointListener l)
    {
        pointListeners.add(l);
    }

    public void addRenderRefresher(RefreshListener listener)
    {
        renderRefreshers.add(listener);
    }

    public void addDataListener(RefreshDataListener listener)
    {
        dataListeners.add(listener);
    }

    public void refreshViewport()
    {
        centerViewportOnNow();
        setViewPortCenter(viewportCenterMillis);
        notifyAdditionalDataRefresh();
    }

    public int getSubChartCount()
    {
        return subChartModes.size();
    }

    /**
     * Returns the same list the view draws from, not a copy.
     */
    public List<Integer> getSubChartModeList()
    {
        return subChartModes;
    }

    public long getViewportCenter()
    {
        return viewportCenterMillis;
    }

    public boolean hasSubChart(int subChart)
    {
        return subChartModes.contains(subChart);
    }

    /**
     * Dark print theme: sets print mode, white strokes and labels on black, and the thicker print
     * stroke widths.
     */
    public void applyDarkTheme()
    {
        printMode = true;
        timeGridPaint.setColor(Color.WHITE);
        cursorPaint.setColor(Color.WHITE);
        gridLinePaint.setColor(Color.WHITE);
        gridLinePaint.setAlpha(64);
        axisPaint.setColor(Color.WHITE);
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setAlpha(128);
        valueLabelPaint.setColor(Color.WHITE);
        setStrokeWidths();
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Restores the on-screen theme: leaves print mode and resets colours, stroke widths and text
     * sizes for the screen.
     */
    public void applyNormalTheme()
    {
        printMode = false;
        timeGridPaint.setColor(Color.WHITE);
        timeGridPaint.setStrokeWidth(0);
        timeGridPaint.setTextSize(getTimeGridTextSize());
        cursorPaint.setColor(Color.WHITE);
        cursorPaint.setStrokeWidth(0);
        cursorPaint.setTextSize(getTimeGridTextSize());
        gridLinePaint.setColor(Color.WHITE);
        gridLinePaint.setAlpha(64);
        gridLinePaint.setStrokeWidth(0);
        axisPaint.setColor(Color.WHITE);
        axisPaint.setStrokeWidth(2);
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setAlpha(128);
        backgroundPaint.setStrokeWidth(0);
        dateLabelPaint.setColor(Color.GRAY);
        dateLabelPaint.setStrokeWidth(0);
        dateLabelPaint.setTextSize(getTimeGridTextSize());
        valueLabelPaint.setColor(Color.WHITE);
        valueLabelPaint.setStrokeWidth(0);
        valueLabelPaint.setTextSize(getValueGridTextSize());
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Light print theme: the same as the dark theme but with black strokes on a white background
     * and a lighter label band.
     */
    public void applyLightTheme()
    {
        printMode = true;
        timeGridPaint.setColor(Color.BLACK);
        cursorPaint.setColor(Color.BLACK);
        gridLinePaint.setColor(Color.BLACK);
        gridLinePaint.setAlpha(64);
        axisPaint.setColor(Color.BLACK);
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setAlpha(70);
        valueLabelPaint.setColor(Color.BLACK);
        setStrokeWidths();
        setBackgroundColor(Color.WHITE);
    }

    /**
     * The Integer parameter makes List.remove remove by value, not by index.
     */
    public void removeSubChart(Integer subChartMode)
    {
        subChartModes.remove(subChartMode);
        resetCachedRenderData();
    }

    /**
     * The preference listener is registered only while attached and is removed on detach.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Gradients depend on the rectangle positions, so they are rebuilt together with the
        // cache.
        if (cachedRenderData == null)
        {
            cachedRenderData = buildRenderData();
            buildGradients(subChartModes, cachedRenderData.valueRects);
        }
        // Markers are collected afresh while drawing the sub-charts, so hit-testing only sees the
        // current frame.
        extremumMarkers.clear();

        drawSubCharts(canvas, cachedRenderData);
        drawTimeLabels(canvas);
        drawDateAxis(canvas);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        layoutChart(width, height);
        resetCachedRenderData();
        // The first layout centres on now; later size changes keep the current centre, which is
        // then reapplied with the new width.
        if (viewportCenterMillis == 0)
            centerViewportOnNow();
        setViewPortCenter(viewportCenterMillis);
        notifyAdditionalDataChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                break;

            // Dragging right moves the view to earlier times: the finger delta in pixels is turned
            // into milliseconds and negated.
            case MotionEvent.ACTION_MOVE:
                shiftViewport((long) (-(event.getX() - lastTouchX) * getScaleMlsPerPixel()));
                lastTouchX = event.getX();
                notifyAdditionalDataRefresh();
                break;

            case MotionEvent.ACTION_UP:
                selectExtremumAt(event);
                break;
        }

        // Every event also goes to the scale detector, so pinch zooming works alongside drags.
        scaleDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Shares the current window and milliseconds-per-pixel scale through AdditionalDataHolder for
     * the other views that read it.
     */
    public void publishViewportState()
    {
        TimeWindow timeWindow = new TimeWindow();
        timeWindow.setStart(visibleStartMillis);
        timeWindow.setEnd(visibleEndMillis);
        timeWindow.setScale(getScaleMlsPerPixel());
        AdditionalDataHolder.INSTANCE.setTimeWindow(timeWindow);
    }

    /**
     * Reports the current cursor state right away, so the listener does not wait for the next
     * change.
     */
    public void setCallbackListener(GraphCallback l)
    {
        this.callback = l;
        l.onCursorVisibilityChanged(isCursorVisible);
    }

    public void setPrintMode(boolean printMode)
    {
        this.printMode = printMode;
    }

    /**
     * The scale is clamped to one to 24 hours per 100 dp, the grid step is recomputed, and the
     * window is rebuilt around the same centre, because its width in time depends on the scale.
     */
    public void setScale(float newScale)
    {
        final float HOUR_MILLIS = 60 * 60 * 1000;
        scale = (float) Tools.clampDouble(newScale, HOUR_MILLIS, 24 * HOUR_MILLIS);
        scaleMillisPerGrid = computeGridStep();
        setViewPortCenter(viewportCenterMillis);
    }

    public void resetScale()
    {
        setScale(3.6e6f);
    }

    /**
     * The centre is stored first, so the window setScale computes is already built around the new
     * centre.
     */
    public void setScaleAndCenter(float newScale, long center)
    {
        viewportCenterMillis = center;
        setScale(newScale);
    }

    /**
     * Dividing the milliseconds per 100 dp by 1.5 shows less time; the result is still clamped by
     * setScale.
     */
    public boolean zoomIn()
    {
        setScale(scale / 1.5f);
        notifyAdditionalDataChanged();
        return true;
    }

    public boolean zoomOut()
    {
        setScale(scale * 1.5f);
        notifyAdditionalDataChanged();
        return true;
    }

    /**
     * Windows longer than a day get one label per day; shorter windows get labels for the start
     * and end days only.
     */
    private void drawDateAxis(Canvas canvas)
    {
        if (visibleEndMillis - visibleStartMillis > 24 * 60 * 60 * 1000)
        {
            // Labels are placed at local noon, starting the day before the window start, so each
            // label is centred on its day and a partly visible first day is covered.
            gridCalendar.setTimeInMillis(Tools.startOfDay(visibleStartMillis));
            gridCalendar.add(Calendar.HOUR_OF_DAY, 12);
            gridCalendar.add(Calendar.DATE, -1);

            do
            {
                // A label may use at most 90% of a day's width in pixels; when it is too wide, it
                // falls back to the date alone and then to the short date.
                float maxItemWidth = 86400000F / getScaleMlsPerPixel() * 0.9f;
                String item = formatDateRange(gridCalendar);
                if (dateLabelPaint.measureText(item) > maxItemWidth)
                {
                    item = formatDateTime(gridCalendar);
                    if (dateLabelPaint.measureText(item) > maxItemWidth)
                        item = formatDate(gridCalendar);
                }
                canvas.drawText(item, timeToX(gridCalendar.getTimeInMillis()), dateLabelY, dateLabelPaint);
                gridCalendar.add(Calendar.DATE, 1);
            }
            while (gridCalendar.getTimeInMillis() <= visibleEndMillis + 24 * 60 * 60 * 1000 / 2);
        }
        else
        {
            // With a window of one day or less, only the start and end days can be visible.
            startCalendar.setTimeInMillis(Tools.startOfDay(visibleStartMillis));
            endCalendar.setTimeInMillis(Tools.startOfDay(visibleEndMillis));

            String visibleStart = formatDateRange(startCalendar);
            String visibleEnd = formatDateRange(endCalendar);

            float startWidth = dateLabelPaint.measureText(visibleStart),
                    endWidth = dateLabelPaint.measureText(visibleEnd),
                    centerX = viewport.centerX();

            // Each label is placed as close to the viewport centre as its own day allows, keeping
            // 50 sp of padding from the day's edges; when the centre lies within that span, the
            // label goes at the centre.
            float paddingPx = Tools.spToPx(50);
            float startTextLeft = timeToX(startCalendar.getTimeInMillis()) + paddingPx + startWidth / 2,
                    startTextRight = timeToX(startCalendar.getTimeInMillis() + 24 * 60 * 60 * 1000) - paddingPx - startWidth / 2,
                    endTextLeft = timeToX(endCalendar.getTimeInMillis()) + paddingPx + endWidth / 2,
                    endTextRight = timeToX(endCalendar.getTimeInMillis() + 24 * 60 * 60 * 1000) - paddingPx - endWidth / 2;

            if (startTextLeft > centerX)
                canvas.drawText(visibleStart, startTextLeft, dateLabelY, dateLabelPaint);
            else if (startTextRight < centerX)
                canvas.drawText(visibleStart, startTextRight, dateLabelY, dateLabelPaint);
            else
                canvas.drawText(visibleStart, centerX, dateLabelY, dateLabelPaint);

            if (endTextLeft > centerX)
                canvas.drawText(visibleEnd, endTextLeft, dateLabelY, dateLabelPaint);
            else if (endTextRight < centerX)
                canvas.drawText(visibleEnd, endTextRight, dateLabelY, dateLabelPaint);
            else
                canvas.drawText(visibleEnd, centerX, dateLabelY, dateLabelPaint);
        }
    }

    /**
     * All paints copy an anti-aliased base paint; the theme methods later change some of their
     * colours and widths.
     */
    private void initPaints()
    {
        Paint.Style style = Paint.Style.FILL_AND_STROKE;

        Paint basePaint = new Paint();
        basePaint.setFilterBitmap(true);
        basePaint.setAntiAlias(true);

        timeGridPaint = new Paint(basePaint);
        timeGridPaint.setColor(Color.WHITE);
        timeGridPaint.setAlpha(255);
        timeGridPaint.setStrokeWidth(0);
        timeGridPaint.setStyle(style);
        timeGridPaint.setTextAlign(Paint.Align.CENTER);
        timeGridPaint.setTextSize(getTimeGridTextSize());

        cursorPaint = new Paint(basePaint);
        cursorPaint.setColor(Color.WHITE);
        cursorPaint.setAlpha(255);
        cursorPaint.setStrokeWidth(0);
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setTextAlign(Paint.Align.CENTER);
        cursorPaint.setTextSize(getTimeGridTextSize());

        gridLinePaint = new Paint(basePaint);
        gridLinePaint.setColor(Color.WHITE);
        gridLinePaint.setAlpha(64);
        gridLinePaint.setStrokeWidth(0);
        gridLinePaint.setStyle(style);

        axisPaint = new Paint(basePaint);
        axisPaint.setColor(Color.WHITE);
        axisPaint.setAlpha(255);
        axisPaint.setStrokeWidth(2);
        axisPaint.setStyle(style);

        backgroundPaint = new Paint(basePaint);
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setAlpha(128);
        backgroundPaint.setStrokeWidth(0);
        backgroundPaint.setStyle(style);

        dateLabelPaint = new Paint(basePaint);
        dateLabelPaint.setColor(Color.GRAY);
        dateLabelPaint.setAlpha(255);
        dateLabelPaint.setStrokeWidth(0);
        dateLabelPaint.setStyle(style);
        dateLabelPaint.setTextSize(getTimeGridTextSize());
        dateLabelPaint.setTextAlign(Paint.Align.CENTER);

        valueLabelPaint = new Paint(basePaint);
        valueLabelPaint.setColor(Color.WHITE);
        valueLabelPaint.setAlpha(255);
        valueLabelPaint.setStrokeWidth(0);
        // Right alignment is what drawValueLabel's x placement assumes.
        valueLabelPaint.setTextAlign(Paint.Align.RIGHT);
        valueLabelPaint.setTextSize(getValueGridTextSize());

        seriesPaint = new Paint(basePaint);

        hatchPaint = new Paint(basePaint);
        hatchPaint.setColor(Color.GRAY);
        hatchPaint.setStrokeWidth(0);

        overlayPaint = new Paint(basePaint);
        overlayPaint.setColor(Color.WHITE);
        overlayPaint.setAlpha(50);
        overlayPaint.setStrokeWidth(0);
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setTextAlign(Paint.Align.RIGHT);
        overlayPaint.setTextSize(getValueGridTextSize());

        bandPaint = new Paint(basePaint);
        bandPaint.setColor(Color.WHITE);
        bandPaint.setAlpha(255);
        bandPaint.setStrokeWidth(0);
        bandPaint.setStyle(Paint.Style.FILL);
        bandPaint.setAntiAlias(true);
        bandPaint.setTextAlign(Paint.Align.LEFT);
        bandPaint.setTextSize(Tools.spToPx(8));
        bandPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        markerPaint = new Paint(basePaint);
        markerPaint.setColor(Color.WHITE);
        markerPaint.setAlpha(255);
        markerPaint.setStrokeWidth(0);
        markerPaint.setStyle(Paint.Style.FILL);
    }

}
