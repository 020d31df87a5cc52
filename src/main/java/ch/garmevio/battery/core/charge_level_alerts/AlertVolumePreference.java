/*
 * Seek-bar preference for the alert volume that differs from SeekBarPreference only in the layout
 * it returns from getLayoutRes. Both constructors pass straight through.
 */
package ch.garmevio.battery.core.charge_level_alerts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.LayoutRes;

import ch.garmevio.common.components.SeekBarPreference;

import com.bergamot.celltool.R;

/**
 * Alert volume preference with its own layout.
 */
public class AlertVolumePreference extends SeekBarPreference {
    public AlertVolumePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AlertVolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Supplies alert_volume_preference in place of the base layout.
     */
    @Override
    protected @LayoutRes int getLayoutRes() {
        return R.layout.alert_volume_preference;
    }
}
