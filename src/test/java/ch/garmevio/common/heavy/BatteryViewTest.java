package ch.garmevio.common.heavy;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import ch.garmevio.battery.core.color_schemes_preference.BatterySchemePreferenceActivity;

import com.bergamot.celltool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatteryViewTest {
    @Test
    public void draggingThePreviewPastTheTopReportsAFullBattery() {
        ActivityController<BatterySchemePreferenceActivity> schemes = Robolectric.buildActivity(BatterySchemePreferenceActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = schemes.get().findViewById(R.id.mViewPager);
        BatteryView battery = (BatteryView) pager.getChildAt(0).findViewById(R.id.mBatteryView);
        List<Float> heard = new ArrayList<>();
        battery.setOnChangeListener(heard::add);

        long now = SystemClock.uptimeMillis();
        battery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, battery.getWidth() / 2f, -battery.getHeight(), 0));
        assertEquals(List.of(1f), heard);
        schemes.pause().stop().destroy();
    }
}
