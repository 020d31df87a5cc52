package ch.garmevio.common.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

import ch.garmevio.common.tools.Tools;

/**
 * An image button that also writes its content description at its foot, over the lower edge of its image, for
 * buttons whose image alone would not say what they do.
 */
public class LabeledImageButton extends ImageButton {
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabeledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(Tools.spToPx(10));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // The black shadow keeps the white label readable where the image under it is light.
        labelPaint.setShadowLayer(Tools.dpToPx(2), 0, 0, Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a content description the button draws as a plain ImageButton.
        if (getContentDescription() != null) {
            // With Align.CENTER, x is the middle. The baseline sits one descent above the bottom
            // padding, so descenders stay inside it.
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
                    getHeight() - getPaddingBottom() - labelPaint.descent(), labelPaint);
        }
    }
}
