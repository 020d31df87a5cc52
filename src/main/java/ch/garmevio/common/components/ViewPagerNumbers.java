/*
 * Lays the numbers out in equal cells, derived from the text size and the view width. The same
 * cells are used for drawing and for mapping taps back to an index, so the two always agree.
 * Labels are one-based while indices are zero-based; the current index is drawn opaque and bold,
 * the rest half transparent. The setters only store and redraw, with no range check.
 */
package ch.garmevio.common.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of page numbers under a ViewPager, the current one highlighted; tapping a number goes to the listener.
 */
public class ViewPagerNumbers extends View {
    public interface OnPageClickedListener {
        void onPageClicked(int pageIndex);
    }

    private int pageCount;
    private int pageIndex;
    private OnPageClickedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewPagerNumbers(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        invalidate();
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
        invalidate();
    }

    public void setOnPageClickedListener(OnPageClickedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height defaults to twice the text size; width takes what the parent offers.
        int height = (int) (paint.getTextSize() * 2);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /** Each number is centred in its own cell; the cells are as wide as the text allows, centred in the view. */
    private float getCellWidth() {
        // A cell is at most 2.5 text sizes wide and shrinks so all pages fit. Example: text 40 px,
        // width 1000 px, 5 pages gives min(100, 200) = 100, and the cells start at (1000 − 500) /
        // 2 = 250. Zero pages give a width of 0 instead of a division by zero.
        return Math.min(paint.getTextSize() * 2.5f, pageCount > 0 ? (float) getWidth() / pageCount : 0);
    }

    private float getCellsLeft() {
        return (getWidth() - getCellWidth() * pageCount) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getCellWidth(), left = getCellsLeft();
        // Subtracting half of descent plus ascent puts the middle of the glyphs on the view's
        // vertical centre.
        float baseline = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(i == pageIndex ? 0xFFFFFFFF : 0x80FFFFFF);
            paint.setFakeBoldText(i == pageIndex);
            canvas.drawText(String.valueOf(i + 1), left + cell * i + cell / 2, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && pageCount > 0) {
            // Continuing the example, a tap at x = 430 gives floor(180 / 100) = 1, which is page
            // 2. Taps left of 250 or right of the last cell give an index out of range and are
            // ignored.
            int index = (int) Math.floor((event.getX() - getCellsLeft()) / getCellWidth());
            if (index >= 0 && index < pageCount && listener != null) {
                listener.onPageClicked(index);
            }
        }
        return true;
    }
}
