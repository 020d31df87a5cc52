package ch.garmevio.common.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The slider preference that subclasses give their own layout (getLayoutRes()).
 */
public class SeekBarPreference extends SliderPreference {
    /**
     * Subclasses override getLayoutRes(), which the SliderPreference constructors call to choose
     * the layout.
     */
    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
