/*
 * A TextView that draws a dashed underline beneath each laid-out line of text and acts as its own
 * button. onDraw derives the dash length and stroke width from the text size. onTouchEvent shows
 * the highlight colour while the finger stays inside the view and calls the click listener on a
 * release inside it.
 */
package ch.garmevio.battery.core.notifications;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import ch.garmevio.common.tools.Tools;

public class DottedTextView extends TextView {

    private Paint paint;
    private Rect textBounds;

    public DottedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        textBounds = new Rect();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int lineCount = getLineCount();

        paint.setTextSize(getTextSize());
        paint.setColor(getCurrentTextColor());
        // The stroke is a tenth of the text size, and dashes and gaps are each twice the stroke.
        // For example, 40 px text gives a 4 px stroke with 8 px dashes and 8 px gaps.
        float strokeWidth = getTextSize() / 10;
        paint.setPathEffect(new DashPathEffect(new float[]{strokeWidth * 2, strokeWidth * 2}, 0));
        paint.setStrokeWidth(strokeWidth);


        // getLineBounds returns the baseline of line i. The underline runs from x 0 to 5% past the
        // measured right edge of that line's text, a quarter of the text size below the baseline.
        for (int i = 0; i < lineCount; ++i) {
            int baseline = getLineBounds(i, null);
            // The paint was given the text size above, so these bounds match the drawn text width.
            String line = getText().toString().substring(getLayout().getLineStart(i), getLayout().getLineEnd(i));
            paint.getTextBounds(line, 0, line.length(), textBounds);

            // Draw line
            float y = baseline + getTextSize() / 4;

            Path linePath = new Path();
            linePath.moveTo(0, y);
            linePath.lineTo(textBounds.right * 1.05f, y);

            canvas.drawPath(linePath, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view consumes every touch without highlighting or clicking.
        if (!this.isEnabled())
            return true;

        int color = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Color.GREEN : getHighlightColor();

        // Down, move, cancel and up all return true, so the view keeps receiving the whole
        // gesture. The click fires only on an up event that Tools.isEventInView places inside the
        // view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setBackgroundColor(color);
                return true;
            case MotionEvent.ACTION_MOVE:
                setBackgroundColor(Tools.isEventInView(event, this) ? color : Color.TRANSPARENT);
                return true;
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(Color.TRANSPARENT);
                return true;
            case MotionEvent.ACTION_UP:
                setBackgroundColor(Color.TRANSPARENT);
                if (Tools.isEventInView(event, this)) {
                    this.callOnClick();
                }
                return true;
        }
        return false;
    }
}
