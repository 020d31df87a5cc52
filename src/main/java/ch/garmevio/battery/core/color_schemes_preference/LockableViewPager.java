package ch.garmevio.battery.core.color_schemes_preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import ch.garmevio.common.heavy.ColorPicker;
import ch.garmevio.common.tools.Tools;

import java.util.List;

/**
 * 
 * LockableViewPager that leaves touch events to a color picker inside it
 *
 */
public class LockableViewPager extends ViewPager {

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        
        // By default the pager gets its normal chance to intercept. Only a ColorPicker under the
        // touch point turns this off.
        boolean touch = true;

        // Check if a color picker lies below the touch

        List<View> views = Tools.getViewsUnderTouch(this, ev);

        // Any ColorPicker among the views under the touch wins. Drags on the picker then reach the
        // picker instead of becoming page swipes. This check runs on every intercepted event.
        for (View childView : views) {
            if (childView instanceof ColorPicker) {

                // Don't let the pager intercept the touch event

                touch = false;
                break;
            }
        }

        if (touch) {
            return super.onInterceptTouchEvent(ev);
        }

        // Let the child view handle the touch event

        return false;
    }

}
