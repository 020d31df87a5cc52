/*
 * Draws a filled round bullet in the leading margin of the first line covered by this span, and
 * reserves room for it. The bullet sits halfway between the line's top and bottom, one radius away
 * from the margin edge x in the paragraph direction dir. getLeadingMargin reports the bullet's
 * diameter plus the margin given to the constructor.
 */
package ch.garmevio.common.aboutbox;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import ch.garmevio.common.tools.Tools;

public class BulletSpan implements LeadingMarginSpan {
    public BulletSpan(int margin) {
        this.margin = margin;
        this.useColor = false;
        this.bulletColor = 0x0;
    }
    
    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                  int top, int baseline, int bottom,
                                  CharSequence text, int start, int end,
                                  boolean first, Layout layout) {
        // Only the line where this span starts gets a bullet; later lines of the same paragraph
        // keep the indent but draw nothing.
        if (((Spanned) text).getSpanStart(this) == start) {
            final Paint.Style   style = p.getStyle();
            int          oldcolor = 0;

            if (useColor) {
                oldcolor = p.getColor();
                p.setColor(bulletColor);
            }
            p.setStyle(Paint.Style.FILL);
            // With hardware acceleration, a cached path is moved into place instead of calling
            // drawCircle. The static path is shared by all instances, built once, and uses 1.2
            // times the radius of the software circle.
            if (c.isHardwareAccelerated()) {
                if (bulletPath == null) {
                    bulletPath = new Path();
                    bulletPath.addCircle(0.0f, 0.0f, 1.2f * bulletRadius, Path.Direction.CW);
                }
                c.save();
                c.translate(x + dir * bulletRadius, (top + bottom) / 2.0f);
                c.drawPath(bulletPath, p);
                c.restore();
            } else {
                c.drawCircle(x + dir * bulletRadius, (top + bottom) / 2.0f,
                        bulletRadius, p);
            }
            if (useColor)
                p.setColor(oldcolor);
            // The paint is shared with text drawing, so its style, and its color when useColor is
            // set, are put back before returning.
            p.setStyle(style);
        }
    }
    
    @Override
    public int getLeadingMargin(boolean first) {
        // Twice the bullet radius plus the constructor margin: with a radius of 4 px and a margin
        // of 20 px, 28 px are reserved.
        return 2 * bulletRadius + margin;
    }
    
    private final int margin;
    private final int bulletColor;
    private final boolean useColor;
    private static Path bulletPath = null;
    private static final int bulletRadius = (int)Tools.dpToPx(2);
    public static final int bulletGap = (int)Tools.dpToPx(1);
}
