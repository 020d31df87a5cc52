/*
 * Robolectric tests for the colour selection screen, run with native graphics so that the picker
 * draws real bitmaps. The first test starts with a custom white colour and taps the picker until
 * its colour changes. It then checks the preview, the OK button and the result intent. The second
 * test starts with a stored selector position, records where the selector bitmap is drawn, halves
 * the picker's size and checks that the selector keeps the same offset from the centre.
 */
package ch.garmevio.battery.core.components;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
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

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectColorActivityTest {
    @Test
    public void returnsTheColourPicked() throws Exception {
        // White is the starting colour so that any other colour read back proves the tap changed
        // the selection; the result intent is later read under these same extra keys.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectColorActivity.class)
                .putExtra("EXTRA_BOOLEAN_CUSTOM", true).putExtra("EXTRA_INT_CUSTOM_COLOR", Color.WHITE);
        SelectColorActivity activity = Robolectric.buildActivity(SelectColorActivity.class, intent).setup().get();
        ColorPicker picker = activity.findViewById(R.id.mColorPicker);
        // Polls up to 250 times, 20 ms apart (about 5 s). Each pass runs the queued main-looper
        // work and taps at (150, 120), and the loop ends as soon as the colour is no longer white.
        // If it never changes, the assertNotEquals below fails.
        for (int i = 0; i < 250 && picker.getColor() == Color.WHITE; i++) { // once Glide has loaded the palette
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            long now = SystemClock.uptimeMillis();
            // Only a down event is sent, with equal down and event times; the checks below rely on
            // that alone changing the colour.
            picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 120, 0));
        }
        int picked = picker.getColor();
        assertNotEquals(Color.WHITE, picked);
        // The preview's background must be a ColorDrawable, otherwise the cast throws
        // ClassCastException.
        assertEquals(picked, ((ColorDrawable) activity.findViewById(R.id.mColorPreview).getBackground()).getColor());

        // The button row is found by position, as the third child of the top-level view, and OK is
        // its second child, so reordering the layout breaks these indexes.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.mTopLevelView)).getChildAt(2);
        buttons.getChildAt(1).performClick(); // OK
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(picked, shadowOf(activity).getResultIntent().getIntExtra("EXTRA_INT_CUSTOM_COLOR", 0));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("EXTRA_BOOLEAN_CUSTOM", false));
    }

    /** Where the picker draws its selector, once Glide has loaded the palette and the selector. */
    private static Rect drawnSelector(ColorPicker picker) throws InterruptedException {
        // The Canvas subclass only records the destination rectangle of each four-argument
        // drawBitmap call; other draw calls still go to the backing bitmap.
        List<Rect> drawn = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn.add(new Rect(dst));
            }
        };
        // The list is cleared before every draw, so the count is per frame, and redrawing
        // continues until one frame draws at least two bitmaps or 250 passes run out.
        for (int i = 0; i < 250 && drawn.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            drawn.clear();
            picker.draw(canvas);
        }
        // The second bitmap drawn in a frame is taken as the selector; if no frame drew two,
        // get(1) throws IndexOutOfBoundsException.
        return drawn.get(1);
    }

    @Test
    public void drawsTheSelectorAtTheStoredPointAlsoAfterAResize() throws Exception {
        // The final assertion expects getSelectorPosition().x to read back 0.5 after the resize.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectColorActivity.class)
                .putExtra("EXTRA_FLOAT_PICKER_POS_X", 0.5f).putExtra("EXTRA_FLOAT_PICKER_POS_Y", 0.5f);
        ColorPicker picker = Robolectric.buildActivity(SelectColorActivity.class, intent).setup().get().findViewById(R.id.mColorPicker);
        Rect selector = drawnSelector(picker);
        assertTrue(selector.left > 0 && selector.top > 0); // not in the top-left corner
        // Example: with a 400 px wide picker and a selector right edge of 230, tipX is 30. After
        // the width is halved to 200, the right edge must be 130 to keep the same tipX.
        int tipX = selector.right - picker.getWidth() / 2, tipY = selector.bottom - picker.getHeight() / 2; // the finger's offset

        // Width and height are both set to half the current width; requestLayout plus idling
        // applies this before the next draw.
        picker.getLayoutParams().width = picker.getLayoutParams().height = picker.getWidth() / 2;
        picker.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        selector = drawnSelector(picker);
        assertEquals(tipX, selector.right - picker.getWidth() / 2);
        assertEquals(tipY, selector.bottom - picker.getHeight() / 2);
        assertEquals(0.5f, picker.getSelectorPosition().x, 0.01f);
    }
}
