/*
 * A custom view that stretches a waveform image over its whole area and draws a white vertical
 * marker at a fractional horizontal position.
 */
package ch.garmevio.battery.core.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.bergamot.celltool.R;

public class WaveformView extends View {

    private Context context;
    /**
     * Fraction of the width: 0 is the left edge and 1 the right. For example, 0.25 on a 400 px
     * wide view puts the line at x = 100. The value is not clamped.
     */
    private float position;
    private Paint paint;
    private Bitmap waveform;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setFocusable(true);
        setFocusableInTouchMode(true);

        // init drawing tools
        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        // Decoded once and reused for every draw.
        waveform = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.waveform);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.drawBitmap(waveform, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
        canvas.drawLine(position * getWidth(), 0, position * getWidth(), getHeight(), paint);
    }

    /**
     * invalidate schedules a redraw, so the marker moves on the next onDraw.
     */
    public void setPosition(float position) {
        this.position = position;
        invalidate();
    }
}
