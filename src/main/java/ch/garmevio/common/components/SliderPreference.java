/*
 * Keeps max and progress as fields and copies them into the SeekBar each time the preference view
 * is bound. While bound, the preference is the bar's listener: it stores each new progress and
 * forwards every event to the listener set from outside.
 */
package ch.garmevio.common.components;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import androidx.annotation.LayoutRes;

import com.bergamot.celltool.R;

/**
 * A preference with a slider (its layout holds a SeekBar with id "seekbar"); slider changes go to the listener.
 */
public class SliderPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private int max = 100;
    private int progress;
    private SeekBar.OnSeekBarChangeListener listener;

    public SliderPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getLayoutRes is called from the constructor, so a subclass override runs before the
        // subclass's own fields are set and must not depend on them.
        setLayoutResource(getLayoutRes());
    }

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(getLayoutRes());
    }

    protected @LayoutRes int getLayoutRes() {
        return R.layout.tools_slider_preference;
    }

    public void setMax(int max) {
        this.max = max;
        // notifyChanged makes the preference list rebind the view, which is how a new max or
        // progress reaches a SeekBar already on screen.
        notifyChanged();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        notifyChanged();
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // The listener is detached while max and progress are set, so restoring stored values is
        // not passed on as if the user had moved the bar.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is stored before forwarding, so the next bind restores the position the user
        // left.
        this.progress = progress;
        if (listener != null) {
            listener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onStopTrackingTouch(seekBar);
        }
    }
}
