package ch.garmevio.battery.core.graph;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.core.usage.UsageDatabase;
import ch.garmevio.battery.core.usage.UsageRecord;
import ch.garmevio.battery.core.usage.UsageTesting;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static ch.garmevio.battery.core.usage.UsageTesting.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryGraphActivityTest {
    private static final float HOUR = 3.6e6f;

    @Before
    public void setUp() throws Exception {
        UsageTesting.reset();
        Battery.send(57, 0, 28.5f, 3.9f);
    }

    /** A record every 5 minutes for the last two hours, Wi-Fi on in the last hour. */
    static void fillTwoHours() {
        long now = System.currentTimeMillis();
        List<UsageRecord> records = new ArrayList<>();
        for (int m = 120; m >= 0; m -= 5) {
            records.add(new UsageRecord(now - m * 60000L, 0.4f + m / 240f, 3.9f, 30f, 0, 3, false, m < 60, false, false));
        }
        UsageDatabase.getInstance(RuntimeEnvironment.getApplication()).insertAll(records);
    }

    private static int countColumn(Bitmap bitmap, int x, boolean blueFill) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            int c = bitmap.getPixel(x, y);
            count += blueFill ? (Color.blue(c) > Color.red(c) + 20 ? 1 : 0) : (c == 0xFF2196F3 ? 1 : 0);
        }
        return count;
    }

    @Test
    public void drawsTheRecordedChargeAndTheWifiBar() {
        fillTwoHours();
        BatteryGraphActivity activity = Robolectric.buildActivity(BatteryGraphActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.mNotEnoughDataWarning).getVisibility());
        View graph = activity.findViewById(R.id.mBatteryGraph);
        Bitmap chart = Tools.captureView(graph);
        int now = graph.getWidth() * 3 / 4; // the graph opens with the present at three quarters of its width
        assertTrue(countColumn(chart, now - 20, true) > 20);
        assertEquals(0, countColumn(chart, now + 20, true));

        activity.findViewById(R.id.mModeMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.svBatteryAdditionalData).getVisibility());
        View wifi = ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.batteryAdditionalDataContainer)).getChildAt(0)).getChildAt(1);
        Bitmap bar = Tools.captureView(wifi);
        assertTrue(countColumn(bar, now - 20, false) > 0);
        assertEquals(0, countColumn(bar, now - 130, false));
    }

    @Test
    public void oneSubChartStaysOnAndTheViewIsKeptAcrossRestarts() {
        ActivityController<BatteryGraphActivity> first = Robolectric.buildActivity(BatteryGraphActivity.class).setup();
        BatteryGraphActivity activity = first.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mNotEnoughDataWarning).getVisibility());
        BatteryGraph graph = activity.findViewById(R.id.mBatteryGraph);
        activity.findViewById(R.id.mModeVoltage).performClick();
        activity.findViewById(R.id.mModeCharge).performClick();
        assertEquals(List.of(1), graph.getSubChartModeList());
        assertFalse(activity.findViewById(R.id.mModeVoltage).isEnabled());
        activity.findViewById(R.id.mZoomOut).performClick();
        first.pause().stop().destroy();

        BatteryGraphActivity again = Robolectric.buildActivity(BatteryGraphActivity.class).setup().get();
        BatteryGraph graph2 = again.findViewById(R.id.mBatteryGraph);
        assertEquals(List.of(1), graph2.getSubChartModeList());
        assertFalse(again.findViewById(R.id.mModeVoltage).isEnabled());
        assertEquals(1.5f * HOUR, graph2.getScale(), 1);
        assertEquals(graph.getViewportCenter(), graph2.getViewportCenter());
    }

    @Test
    public void zoomStaysWithinOneTo24HoursAndCurrentMomentReturnsToNow() {
        fillTwoHours();
        BatteryGraphActivity activity = Robolectric.buildActivity(BatteryGraphActivity.class).setup().get();
        BatteryGraph graph = activity.findViewById(R.id.mBatteryGraph);
        View currentMoment = activity.findViewById(R.id.mCurrentMoment);
        for (int i = 0; i < 10; i++) activity.findViewById(R.id.mZoomOut).performClick();
        assertEquals(24 * HOUR, graph.getScale(), 1);
        for (int i = 0; i < 10; i++) activity.findViewById(R.id.mZoomIn).performClick();
        assertEquals(HOUR, graph.getScale(), 1);

        assertFalse(currentMoment.isEnabled());
        long t = SystemClock.uptimeMillis(), center = graph.getViewportCenter();
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 310, 100, 0));
        // one hour per 100 px, but the view stops 30 % of its 3.2 hours before the oldest record
        assertEquals(System.currentTimeMillis() - 7200000L - 3456000L, graph.getViewportCenter(), 1000);
        assertTrue(currentMoment.isEnabled()); // now is out of view
        currentMoment.performClick();
        assertEquals(center, graph.getViewportCenter(), 1000);
        assertFalse(currentMoment.isEnabled());
    }

    @Test
    public void extremumSwitchShowsPointsWithTooltips() {
        fillTwoHours();
        BatteryGraphActivity activity = Robolectric.buildActivity(BatteryGraphActivity.class).setup().get();
        View graph = activity.findViewById(R.id.mBatteryGraph);
        clickText(GraphOptionsDialogTest.optionsDialog(activity), "Show extremum points");
        Tools.captureView(graph);
        long t = SystemClock.uptimeMillis();
        PopupWindow popup = null;
        for (int y = 0; y < graph.getHeight() && popup == null; y += 10) { // tap down the column of the newest record
            graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, graph.getWidth() * 3 / 4f, y, 0));
            popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        }
        assertTrue(popup.isShowing());
        assertEquals("40%", ((TextView) popup.getContentView().findViewById(R.id.value)).getText().toString());
        clickText(GraphOptionsDialogTest.optionsDialog(activity), "Hide extremum points");
        assertFalse(Tools.getPreference("GraphMenuSharedPrefs", "ShowExtremumPointsKey", Boolean.class));
    }

    @Test
    public void temperatureUnitButtonSwitchesTheUnit() {
        Settings.setTemperatureUnit(RuntimeEnvironment.getApplication(), 0);
        BatteryGraphActivity activity = Robolectric.buildActivity(BatteryGraphActivity.class).setup().get();
        View unit = activity.findViewById(R.id.mButtonTemperatureUnit);
        assertEquals(View.INVISIBLE, unit.getVisibility());
        activity.findViewById(R.id.mModeTemperature).performClick();
        assertEquals(View.VISIBLE, unit.getVisibility());
        unit.performClick();
        assertEquals(1, Settings.getTemperatureUnit(activity));
        assertEquals(1, unit.getTag());
    }
}
