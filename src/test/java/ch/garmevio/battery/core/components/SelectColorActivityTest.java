package ch.garmevio.battery.core.components;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import ch.garmevio.common.heavy.ColorPicker;

import com.bergamot.celltool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectColorActivityTest {
    @Test
    public void returnsTheColourPicked() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectColorActivity.class)
                .putExtra("EXTRA_BOOLEAN_CUSTOM", true).putExtra("EXTRA_INT_CUSTOM_COLOR", Color.WHITE);
        SelectColorActivity activity = Robolectric.buildActivity(SelectColorActivity.class, intent).setup().get();
        ColorPicker picker = activity.findViewById(R.id.mColorPicker);
        for (int i = 0; i < 250 && picker.getColor() == Color.WHITE; i++) { // once Glide has loaded the palette
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            long now = SystemClock.uptimeMillis();
            picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 120, 0));
        }
        int picked = picker.getColor();
        assertNotEquals(Color.WHITE, picked);
        assertEquals(picked, ((ColorDrawable) activity.findViewById(R.id.mColorPreview).getBackground()).getColor());

        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.mTopLevelView)).getChildAt(2);
        buttons.getChildAt(1).performClick(); // OK
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(picked, shadowOf(activity).getResultIntent().getIntExtra("EXTRA_INT_CUSTOM_COLOR", 0));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("EXTRA_BOOLEAN_CUSTOM", false));
    }
}
