/*
 * Draws the box itself: a square outline two thirds the size of the shorter side, with a check
 * mark or a horizontal bar inside depending on the state. Every touch is consumed and only the
 * finger lifting counts as a click. performClick switches between checked and unchecked, so the
 * partly checked state is reached only through setState.
 */
package ch.garmevio.common.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A check box with a third, "partly checked" state. A tap checks an unchecked or partly checked box and unchecks a
 * checked one; every change of state goes to the listener.
 */
public class TriStateCheckBox extends View {
    public enum State {
        CHECKED, UNCHECKED, INDETERMINATE
    }

    public interface OnStateChangeListener {
        void onStateChanged(TriStateCheckBox checkBox, State state);
    }

    private State state = State.UNCHECKED;
    private OnStateChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TriStateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF33B5E5);
        setClickable(true);
    }

    public void setState(State state) {
        // Setting the current state again does nothing: no redraw and no listener call. A real
        // change redraws first and then notifies, also when it is made from code.
        if (this.state != state) {
            this.state = state;
            invalidate();
            if (listener != null) {
                listener.onStateChanged(this, state);
            }
        }
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        // Returning true for every action keeps the later events of the gesture coming, including
        // the ACTION_UP that clicks; a lift outside the view still counts.
        return true;
    }

    @Override
    public boolean performClick() {
        setState(state == State.CHECKED ? State.UNCHECKED : State.CHECKED);
        // super.performClick runs any OnClickListener after the new state is already set.
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 32 dp in both directions; resolveSize lets an exact or smaller size from the
        // parent win.
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = Math.min(getWidth(), getHeight());
        // Example: a 96 by 120 view gives side 96, box 64, left 0 + 16 = 16 and top 12 + 16 = 28,
        // so the box is centred with a sixth of the side as margin.
        float left = (getWidth() - side) / 2 + side / 6, top = (getHeight() - side) / 2 + side / 6, box = side * 2 / 3;
        canvas.drawRect(left, top, left + box, top + box, paint);
        if (state == State.CHECKED) {
            Path check = new Path();
            // The check points, as fractions of the box, are (1/5, 1/2), (2/5, 3/4) and (4/5,
            // 1/4). Since y grows downwards, the middle point is the low vertex.
            check.moveTo(left + box / 5, top + box / 2);
            check.lineTo(left + box * 2 / 5, top + box * 3 / 4);
            check.lineTo(left + box * 4 / 5, top + box / 4);
            canvas.drawPath(check, paint);
        } else if (state == State.INDETERMINATE) {
            canvas.drawLine(left + box / 4, top + box / 2, left + box * 3 / 4, top + box / 2, paint);
        }
    }
}
