/*
 * Renders a battery widget into one bitmap. It picks density-specific background and fill images,
 * draws the fill up to the charge level with a tint from the color scheme, may rotate the picture,
 * then lays out text and a charger icon on top. infoUnitType decides the text: a percentage for 0,
 * none for 5, and a wrapped title plus a value for 2, 3 and 7. The layout helpers move the
 * measured Rects in place and the drawing step reuses those same Rects, so measuring must precede
 * layout and layout must precede drawing. Without a status it draws a preview at 80 % and not
 * charging.
 */
package ch.garmevio.battery.core.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import app.battery.format.BatteryReadings;
import app.battery.format.TimeFormat;
import app.battery.items.BatteryInfoItem;
import app.battery.items.BatteryUnitItem;
import app.chart.estimate.EstimateCalculator;
import app.theme.Theme;

import ch.garmevio.battery.core.settings.ColorSchemeSettings;
import ch.garmevio.battery.core.widgets.WidgetSettings;
import ch.garmevio.common.heavy.ColorFilters;
import ch.garmevio.common.tools.BatteryInfo;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WidgetBitmapRenderer {

    /**
     * scale sets the text size as a multiple of one column width. Returns null without drawing
     * when the fill image cannot be decoded.
     */
    public static Bitmap renderWidget(Context context, WidgetSettings widgetSettings, BatteryInfo status, Theme colorScheme, float scale) {

        Rect bounds;
        Canvas canvas;
        float percentage = (status != null) ? status.getLevel() : 0.8f;
        final boolean charging = status != null && (status.getPlugged() != 0);
        // Low and medium density have their own image sets and gap sizes; every other density,
        // higher ones included, uses the hdpi set.
        final int widgetDensity = Tools.getDensityDpi();
        final boolean shortWidget = widgetSettings.layout == 1;
        Bitmap bgPicture;
        Bitmap fillPicture;
        int bodyHeight;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the background is mutable because it is the drawing target and the returned bitmap;
        // the fill is only read.
        options.inMutable = true;
        if (widgetDensity == DisplayMetrics.DENSITY_LOW) {
            bgPicture = BitmapFactory.decodeResource(context.getResources(), (shortWidget) ? R.drawable.widget_ldpi_back_short : R.drawable.widget_ldpi_back_long, options);
            fillPicture = BitmapFactory.decodeResource(context.getResources(), (shortWidget) ? R.drawable.widget_ldpi_fill_short : R.drawable.widget_ldpi_fill_long);
            // bodyHeight is the pixel gap between the top of the background and the top of the
            // fill area.
            bodyHeight = 15;
        } else if (widgetDensity == DisplayMetrics.DENSITY_MEDIUM) {
            bgPicture = BitmapFactory.decodeResource(context.getResources(), (shortWidget) ? R.drawable.widget_mdpi_back_short : R.drawable.widget_mdpi_back_long, options);
            fillPicture = BitmapFactory.decodeResource(context.getResources(), (shortWidget) ? R.drawable.widget_mdpi_fill_short : R.drawable.widget_mdpi_fill_long);
            bodyHeight = 22;
        } else {
            bgPicture = BitmapFactory.decodeResource(context.getResources(), (shortWidget) ? R.drawable.widget_hdpi_back_short : R.drawable.widget_hdpi_back_long, options);
            fillPicture = BitmapFactory.decodeResource(context.getResources(), (shortWidget) ? R.drawable.widget_hdpi_fill_short : R.drawable.widget_hdpi_fill_long);
            bodyHeight = 30;
        }

        canvas = new Canvas(bgPicture);

        if (fillPicture == null)
            return null;

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        // Percentage-only layouts split the width into 5 columns, all others into 7. For example,
        // a 140 px background with type 0 gives a step of 28, a 28 px font at scale 1 and a base
        // size of 42.
        float colCnt = widgetSettings.infoUnitType == 0 ? 5 : 7;
        float step = bgPicture.getWidth() / colCnt;
        float baseFontSize = 1.5f * step;
        float fontSize = scale * step;

        // The space left below the fill area, e.g. 100 - 60 - 22 = 18 px.
        int pictureTop = bgPicture.getHeight() - fillPicture.getHeight() - bodyHeight;

        // Draw filling
        int fillHeight = Math.round(fillPicture.getHeight() * percentage);
        Rect sourceFillRect = new Rect(0,
                fillPicture.getHeight() - fillHeight,
                fillPicture.getWidth(),
                fillPicture.getHeight());
        Rect destFillRect = new Rect(sourceFillRect);
        // The destination keeps the source coordinates, shifted down by the top gap into the
        // background's fill area.
        destFillRect.offset(0, bodyHeight);
        if (colorScheme == null)
            colorScheme = ColorSchemeSettings.ColorSchemeHelper.getCachedScheme();
        // The tint follows the scheme's color for the current level. The filter is cleared
        // afterwards so the icon and text are drawn untinted.
        ColorFilter colorFilter = ColorFilters.createLightingFilter(colorScheme.getColor(percentage), true);
        paint.setColorFilter(colorFilter);
        canvas.drawBitmap(fillPicture, sourceFillRect, destFillRect, paint);
        fillPicture.recycle();
        paint.setColorFilter(null);

        // Style 1 turns the filled picture 90° clockwise about its center. Text is drawn only
        // after this, on a canvas over the rotated copy, so it stays upright.
        if (widgetSettings.style == 1) {
            Matrix matrix = new Matrix();
            matrix.setRotate(90.0f, bgPicture.getWidth() / 2, bgPicture.getHeight() / 2);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bgPicture, 0, 0, bgPicture.getWidth(), bgPicture.getHeight(), matrix, true);
            canvas = new Canvas(rotatedBitmap);
            bgPicture.recycle();
            bgPicture = rotatedBitmap;
        }


        paint.setColor(Color.WHITE);
        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        bounds = new Rect(0, 0, bgPicture.getWidth(), bgPicture.getHeight());
        // Limits the text area to the body. After the clockwise turn the top gap lies on the right
        // and the bottom gap on the left, so style 1 trims sideways and style 2 trims top and
        // bottom.
        if (widgetSettings.style == 1) {
            bounds.left += pictureTop;
            bounds.right -= bodyHeight;
        } else if (widgetSettings.style == 2) {
            bounds.top += bodyHeight;
            bounds.bottom -= pictureTop;
        }

        // Draw text
        String[] splitString = new String[3];
        Rect titleTextBound[] = new Rect[splitString.length];
        String text1 = null;
        String text2 = null;
        Rect textRect = null;
        Rect textRect2 = null;
        if (widgetSettings.infoUnitType == 0) {
            text1 = String.valueOf(Math.round(percentage * 100)) + "%";
            textRect = new Rect();
            // getTextBounds measures at the origin; the layout helpers move this rect to its final
            // place later.
            paint.getTextBounds(text1, 0, text1.length(), textRect);
        } else if (widgetSettings.infoUnitType == 5) {
        } else {
            // Rotated widgets allow 15 characters per title line, the others 12.
            int maxLength = (widgetSettings.style == 1) ? 15 : 12;

            if (widgetSettings.infoUnitType == 2) {
                BatteryUnitItem infoUnit = new BatteryUnitItem(widgetSettings.infoUnitCode, context, status);
                splitString = wrapText(infoUnit.getTitle(), maxLength);
                // For type 2 the value is an estimated duration for the unit's level, formatted as
                // time.
                text2 = TimeFormat.formatDuration(EstimateCalculator.estimate(context, infoUnit.getLevel(), status));
            } else {
                text2 = null;
            }
            if (widgetSettings.infoUnitType == 3) {
                splitString = wrapText(new BatteryInfoItem(widgetSettings.infoUnitCode, context).getTitle(), maxLength);
                text2 = BatteryReadings.getValueText(context, widgetSettings.infoUnitCode, status);
            } else if (widgetSettings.infoUnitType == 7) {
                // A single title line, so titleTextBound[1] and [2] stay null and are skipped by
                // layout and drawing.
                splitString = new String[]{"Device removed"};
                text2 = ".";
            }
            for (int i = 0; i < splitString.length; i++) {
                if (splitString[i] != null) {
                    titleTextBound[i] = new Rect();
                    paint.getTextBounds(splitString[i], 0, splitString[i].length(), titleTextBound[i]);
                }
            }
            // Always created for these types, even without text2. An empty rect still counts in
            // stackedHeight and layoutVertically, so it adds one spacing.
            textRect2 = new Rect();
            if (text2 != null) {
                paint.getTextBounds(text2, 0, text2.length(), textRect2);
            }
        }

        // Calculate bounds
        int titleMargin = (int) (fontSize / 3);
        int spacing = (int) (fontSize / 1.5);
        Rect charger = null;
        Bitmap chargerIcon = null;
        if (charging) {
            chargerIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.for_battery_outlet);
            // The height grows with the base font size, doubles when only the icon is shown (type
            // 5), and scales with area^0.6. For example, base 42 and area 4 give 42 × 2.297 ≈ 96
            // px. The width keeps the icon's aspect ratio.
            int chargerHeight = (int) (baseFontSize * ((widgetSettings.infoUnitType == 5) ? 2 : 1) * Math.pow(widgetSettings.getArea(), 0.6));
            int chargerWidth = chargerHeight * chargerIcon.getWidth() / chargerIcon.getHeight();
            charger = new Rect(0, 0, chargerWidth, chargerHeight);
        }




        // 1 = horizontal, 2 = vertical
        final int orient = widgetSettings.getOrientation();
        // Horizontal places the icon beside either the percentage or a block of stacked lines.
        // infoBounds is first centered within bounds, and its final position then becomes the area
        // the lines are stacked in.
        if (orient == 1) {
            if (widgetSettings.infoUnitType == 0 || widgetSettings.infoUnitType == 5) {
                layoutHorizontally(bounds, titleMargin, charger, textRect);
            } else {
                Rect infoBounds = new Rect(
                        0,
                        0,
                        maxRight(titleTextBound[0], titleTextBound[1], titleTextBound[2], textRect2),
                        stackedHeight(spacing, titleTextBound[0], titleTextBound[1], titleTextBound[2], textRect2));
                layoutHorizontally(bounds, 2 * titleMargin, charger, infoBounds);
                layoutVertically(infoBounds, spacing, titleTextBound[0], titleTextBound[1], titleTextBound[2], textRect2);
            }
        }
        // Vertical puts everything in one column; the entries not used by the current type are
        // null and skipped.
        if (orient == 2) {
            layoutVertically(bounds, spacing, new Rect[]{textRect, titleTextBound[0], titleTextBound[1], titleTextBound[2], textRect2, charger});
        }

        // The charger rect already holds the position assigned by the layout.
        if (chargerIcon != null && charger != null) {
            canvas.drawBitmap(chargerIcon, null, charger, paint);
        }
        if (text1 != null && textRect != null) {
            paint.setShadowLayer(4, 2, 2, Color.BLACK);
            // With centered alignment x is the rect's center, and the baseline sits on the rect's
            // bottom.
            canvas.drawText(text1, textRect.centerX(), textRect.bottom, paint);
        }
        for (int i = 0; i < splitString.length; i++) {
            if (splitString[i] != null && titleTextBound[i] != null) {
                paint.setShadowLayer(4, 2, 2, Color.BLACK);
                canvas.drawText(splitString[i], titleTextBound[i].centerX(), titleTextBound[i].bottom, paint);
            }
        }

        if (text2 != null && textRect2 != null) {
            paint.setShadowLayer(4, 2, 2, Color.BLACK);
            canvas.drawText(text2, textRect2.centerX(), textRect2.bottom, paint);
        }


        return bgPicture;
    }

    /**
     * Preview with no status, which gives 80 % and not charging, the cached color scheme and scale
     * 1.
     */
    public static Bitmap renderDefaultWidget(Context context, WidgetSettings widgetSettings) {
        return renderWidget(context, widgetSettings, null, null, 1);
    }

    /**
     * Measured text bounds start near x = 0, so the largest right edge serves as the block width.
     * Returns 0 if every rect is null.
     */
    private static int maxRight(Rect... rects) {
        int right = 0;
        for (int i = 0; i < rects.length; i++)
            if (rects[i] != null && rects[i].right > right)
                right = rects[i].right;
        return right;
    }

    /**
     * Centers the non-null rects as one row inside within, each centered vertically. Spacing is
     * added after each non-null rect except the one at index 0. For example, width 200 with rects
     * 40 and 60 and spacing 10 gives a total of 110, placing them at x = 45 and x = 95.
     */
    private static void layoutHorizontally(Rect within, int spacing, Rect... rects) {
        int totalWidth = 0;
        for (int i = 0; i < rects.length; i++)
            if (rects[i] != null) {
                totalWidth += rects[i].width();
                if (i != 0)
                    totalWidth += spacing;
            }

        // When the content is wider than within, the start is negative and the row overflows
        // equally on both sides.
        int currX = (within.width() - totalWidth) / 2;
        for (int i = 0; i < rects.length; i++)
            if (rects[i] != null) {
                rects[i].set(
                        within.left + currX,
                        within.top + (within.height() - rects[i].height()) / 2,
                        within.left + currX + rects[i].width(),
                        within.top + (within.height() + rects[i].height()) / 2);
                currX += rects[i].width() + spacing;
            }
    }

    /**
     * The column counterpart of layoutHorizontally. For example, height 100 with rects 20 and 20
     * and spacing 18 gives a total of 58, placing them at y = 21 and y = 59.
     */
    private static void layoutVertically(Rect within, int spacing, Rect... rects) {
        int totalHeight = 0;
        for (int i = 0; i < rects.length; i++)
            if (rects[i] != null) {
                totalHeight += rects[i].height();
                if (i != 0)
                    totalHeight += spacing;
            }

        int currY = (within.height() - totalHeight) / 2;
        for (int i = 0; i < rects.length; i++)
            if (rects[i] != null) {
                rects[i].set(
                        within.left + (within.width() - rects[i].width()) / 2,
                        within.top + currY,
                        within.left + (within.width() + rects[i].width()) / 2,
                        within.top + currY + rects[i].height());
                currY += rects[i].height() + spacing;
            }
    }

    /**
     * Returns exactly three lines, with nulls for unused slots. It splits on spaces, splits
     * overlong words at hyphens (dropping the hyphen), merges neighbours until three remain, then
     * cuts any line still too long.
     */
    private static String[] wrapText(String str, int maxLength) {
        List<String> lines = new ArrayList<String>(Arrays.asList(str.split(" ")));

        // Walks backwards so pieces inserted at i are not checked again and the indices still to
        // visit stay valid.
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).length() > maxLength) {
                List<String> replacement = Arrays.asList(lines.get(i).split("-"));
                lines.remove(i);
                lines.addAll(i, replacement);
            }
        }

        while (lines.size() > 3) {
            // Merges the adjacent pair with the smallest combined length, keeping the earliest
            // pair on ties. For example, "A bb ccc dddd" becomes "A bb", "ccc", "dddd".
            int minimumLength = lines.get(0).length() + lines.get(1).length();
            int bestCandidate = 0;

            for (int i = 0; i < lines.size() - 1; i++)
                if (lines.get(i).length() + lines.get(i + 1).length() < minimumLength) {
                    minimumLength = lines.get(i).length() + lines.get(i + 1).length();
                    bestCandidate = i;
                }

            String line1 = lines.get(bestCandidate);
            String line2 = lines.get(bestCandidate + 1);
            String combinedLine = line1 + " " + line2;

            lines.remove(bestCandidate + 1);
            lines.remove(bestCandidate);
            lines.add(bestCandidate, combinedLine);
        }

        // A cut line keeps maxLength characters plus an ellipsis, so it can show maxLength + 1
        // characters.
        for (int i = 0; i < lines.size(); i++)
            if (lines.get(i).length() > maxLength)
                lines.set(i, lines.get(i).substring(0, maxLength) + "\u2026");

        while (lines.size() < 3)
            lines.add(null);

        return lines.toArray(new String[lines.size()]);
    }

    /**
     * Sum of the non-null heights plus one spacing between each pair. For example, heights 20, 20
     * and 0 with spacing 18 give 76. With no non-null rects the result is minus one spacing.
     */
    private static int stackedHeight(int spacing, Rect... rects) {
        int height = 0;
        int nonNulls = 0;

        for (int i = 0; i < rects.length; i++)
            if (rects[i] != null) {
                height += rects[i].height();
                nonNulls++;
            }

        return height + (nonNulls - 1) * spacing;
    }
}
