/*
 * A dialog-style activity that lets the user turn a custom color on or off and pick it, then hands
 * the choice back as result extras. The incoming intent seeds the checkbox, color and selector
 * position under the same extra keys it returns, so callers can round-trip the state. Both
 * listeners end in colorChangedListener, which keeps the preview in step: it shows the picked
 * color when the box is checked and gray otherwise. OK and a touch outside the top-level view both
 * return RESULT_OK with the current values; Cancel finishes without setting a result.
 */
package ch.garmevio.battery.core.components;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ch.garmevio.common.heavy.ColorPicker;

import com.bergamot.celltool.R;

public class SelectColorActivity extends Activity {
    private CheckBox checkBox;
    private View colorPreview;
    private ColorPicker colorPicker;
    private View topLevelView;

    /**
     * The picker is usable only while custom color is on, and the preview is refreshed from the
     * picker's current color after every toggle.
     */
    private CompoundButton.OnCheckedChangeListener customCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            colorPicker.setEnabled(isChecked);
            colorChangedListener.onColorChanged(colorPicker.getColor());
        }
    };
    /**
     * Ignores the given color when unchecked, so the preview stays gray even though the picker
     * still holds a color.
     */
    private ColorPicker.OnColorChangedListener colorChangedListener = new ColorPicker.OnColorChangedListener() {
        @Override
        public void onColorChanged(int color) {
            if (checkBox.isChecked()) {
                colorPreview.setBackgroundColor(color);
            } else {
                colorPreview.setBackgroundColor(Color.GRAY);
            }
        }
    };

    private void bindViews() {
        checkBox = (CheckBox) findViewById(R.id.mCustomColor);
        colorPreview = findViewById(R.id.mColorPreview);
        colorPicker = (ColorPicker) findViewById(R.id.mColorPicker);
        topLevelView = findViewById(R.id.mTopLevelView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {

        // In an activity's dispatchTouchEvent the event coordinates are relative to the window, so
        // the view's window position makes the two comparable.
        int location[] = new int[2];
        topLevelView.getLocationInWindow(location);

        final int y = location[1];
        final int x = location[0];

        int bottom = topLevelView.getHeight() + y;
        int right = topLevelView.getWidth() + x;


        int touchX = (int) motionEvent.getX();
        int touchY = (int) motionEvent.getY();


        // Edges count as inside, so a touch exactly on the right or bottom edge does not close the
        // activity.
        boolean touchOutsideView = (touchX < x || touchX > right || touchY < y || touchY > bottom);

        // Only the first down of a gesture outside the card closes the activity, and it saves the
        // selection exactly like OK. The event is still passed on afterwards.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && touchOutsideView) {
            Intent data = new Intent();
            data.putExtra("EXTRA_BOOLEAN_CUSTOM", checkBox.isChecked());
            data.putExtra("EXTRA_INT_CUSTOM_COLOR", colorPicker.getColor());
            data.putExtra("EXTRA_FLOAT_PICKER_POS_X", colorPicker.getSelectorPosition().x);
            data.putExtra("EXTRA_FLOAT_PICKER_POS_Y", colorPicker.getSelectorPosition().y);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * The result is left at its default, so the caller receives RESULT_CANCELED.
     */
    public void onClickCancel(View view) {
        finish();
    }

    /**
     * Same extras as the outside-touch path, and the same keys onCreate reads.
     */
    public void onClickOk(View view) {
        Intent data = new Intent();
        data.putExtra("EXTRA_BOOLEAN_CUSTOM", checkBox.isChecked());
        data.putExtra("EXTRA_INT_CUSTOM_COLOR", colorPicker.getColor());
        data.putExtra("EXTRA_FLOAT_PICKER_POS_X", colorPicker.getSelectorPosition().x);
        data.putExtra("EXTRA_FLOAT_PICKER_POS_Y", colorPicker.getSelectorPosition().y);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_color_activity);
        bindViews();

        // Without extras, custom color defaults to on, the color to white and the selector to (0,
        // 0).
        checkBox.setChecked(getIntent().getBooleanExtra("EXTRA_BOOLEAN_CUSTOM", true));
        // Attached after the initial setChecked, so seeding the checkbox does not run the
        // listener.
        checkBox.setOnCheckedChangeListener(customCheckListener);
        colorPicker.setOnColorChangedListener(colorChangedListener);
        colorPicker.setForceLighterColor(false);

        colorPicker.setColor(getIntent().getIntExtra("EXTRA_INT_CUSTOM_COLOR", Color.WHITE));
        colorPicker.setSelectorPosition(new PointF(
                getIntent().getFloatExtra("EXTRA_FLOAT_PICKER_POS_X", 0),
                getIntent().getFloatExtra("EXTRA_FLOAT_PICKER_POS_Y", 0)));

        // Run once by hand so that the picker's enabled state and the preview match the seeded
        // checkbox.
        customCheckListener.onCheckedChanged(checkBox, checkBox.isChecked());
    }
}
