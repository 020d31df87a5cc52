/*
 * Robolectric tests of the battery graph screen against the usage database, with native graphics
 * so that chart pixels can be counted. Each test resets usage state, takes the database singleton,
 * optionally inserts records and opens the activity through open(). open() also stores the
 * activity and graph view in the fields that view() and option() read. The tests cover the charge
 * fill, the Wi-Fi bar, extremum tooltips, sub-chart and zoom state across a restart, the
 * additional data panel across a pause, zoom limits and panning, CSV save and re-import, and the
 * print theme. tearDown resets the AsyncTask shadow because one test replaces its executor.
 */
package ch.garmevio.battery.core.graph;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.DialogFragment;

import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.core.testertools.UsageDBEditorActivity;
import ch.garmevio.battery.core.usage.*;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

import static ch.garmevio.battery.core.usage.UsageTesting.clickText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryGraphActivityTest {
    /**
     * One hour in milliseconds, used for the scale and viewport-centre checks.
     */
    private static final long HOUR = 3600000L;
    private UsageDatabase db;
    private BatteryGraphActivity activity;
    private BatteryGraph graph;

    @Before
    public void setUp() throws Exception {
        UsageTesting.reset();
        db = UsageDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Must run before view(), option() or any use of graph, since they read the fields set here; a
     * second call replaces them with the new activity.
     */
    private ActivityController<BatteryGraphActivity> open() {
        ActivityController<BatteryGraphActivity> controller = Robolectric.buildActivity(BatteryGraphActivity.class).setup();
        activity = controller.get();
        graph = activity.findViewById(R.id.mBatteryGraph);
        return controller;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Opens the options dialog through its "Options" text, then finds it by the tag
     * "graph_options". If the dialog is not attached by then, the lookup returns null and
     * getDialog throws NullPointerException.
     */
    private void option(String text) {
        clickText(view(R.id.graph_content), "Options");
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("graph_options");
        clickText(dialog.getDialog().getWindow().getDecorView(), text);
    }

    /** A record every 5 minutes for the last two hours, Wi-Fi on in the last hour. */
    private void fillTwoHours() {
        List<UsageRecord> records = new ArrayList<>();
        // m runs 120, 115, …, 0, giving 25 records. Charge is 0.4 + m/240, so it is 0.9 two hours
        // ago and 0.4 now. The Wi-Fi flag (m < 60) is set on the 12 records from m = 55 down to 0.
        for (int m = 120; m >= 0; m -= 5) {
            records.add(new UsageRecord(System.currentTimeMillis() - m * 60000L, 0.4f + m / 240f, 3.9f, 30f, 0, 3, false, m < 60, false, false));
        }
        db.insertAll(records);
    }

    /** Blue-grey pixels (the charge fill) or Wi-Fi coloured ones (the bar) in a column. */
    private static int count(Bitmap bitmap, int x, boolean fill) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            int c = bitmap.getPixel(x, y);
            // In fill mode a pixel counts when blue exceeds red by more than 20; otherwise only
            // the exact opaque 0xFF2196F3 counts. That colour has red 33 and blue 243, so it also
            // passes the fill test.
            count += (fill ? Color.blue(c) > Color.red(c) + 20 : c == 0xFF2196F3) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void drawsTheRecordedChargeWifiBarAndExtremumTooltips() {
        fillTwoHours();
        open();
        assertEquals(View.GONE, view(R.id.mNotEnoughDataWarning).getVisibility());
        // Columns 20 px either side of now are sampled: the past side must hold more than 20 fill
        // pixels and the future side none.
        int now = graph.getWidth() * 3 / 4; // the graph opens with the present at three quarters of its width
        Bitmap chart = Tools.captureView(graph);
        assertTrue(count(chart, now - 20, true) > 20);
        assertEquals(0, count(chart, now + 20, true));

        view(R.id.mModeMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.svBatteryAdditionalData).getVisibility());
        // The bar rows sit inside the first child of the container, and the Wi-Fi bar is that
        // group's second child; both are positional lookups.
        ViewGroup bars = (ViewGroup) ((ViewGroup) view(R.id.batteryAdditionalDataContainer)).getChildAt(0);
        Bitmap wifi = Tools.captureView(bars.getChildAt(1));
        assertTrue(count(wifi, now - 20, false) > 0);
        assertEquals(0, count(wifi, now - 130, false));

        option("Show extremum points");
        // The capture forces a draw after the option change, before any touches are dispatched.
        Tools.captureView(graph);
        long t = SystemClock.uptimeMillis();
        PopupWindow popup = null;
        // Scans the present column top to bottom in 10 px steps with ACTION_UP events until a
        // popup appears. If none appears, popup stays null and isShowing throws. The expected
        // "40%" matches the newest record's charge of 0.4.
        for (int y = 0; y < graph.getHeight() && popup == null; y += 10) {
            graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, now, y, 0));
            popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        }
        assertTrue(popup.isShowing());
        assertEquals("40%", ((TextView) popup.getContentView().findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void oneSubChartStaysOnAndTheViewIsKeptAcrossRestarts() {
        // Starting from unit 0 lets the button click at the end be checked as a switch to 1.
        Settings.setTemperatureUnit(RuntimeEnvironment.getApplication(), 0);
        ActivityController<BatteryGraphActivity> first = open();
        // No records were inserted in this test, so the warning shows.
        assertEquals(View.VISIBLE, view(R.id.mNotEnoughDataWarning).getVisibility());
        view(R.id.mModeTemperature).performClick();
        view(R.id.mModeCharge).performClick();
        // Temperature is turned on and charge off, leaving only mode 2. The temperature button is
        // then disabled, so the last sub-chart cannot be switched off.
        assertEquals(List.of(2), graph.getSubChartModeList());
        assertFalse(view(R.id.mModeTemperature).isEnabled());
        view(R.id.mZoomOut).performClick();
        long center = graph.getViewportCenter();
        // Full teardown, so the second open() must restore the modes, scale and centre from saved
        // state.
        first.pause().stop().destroy();

        open();
        assertEquals(List.of(2), graph.getSubChartModeList());
        assertFalse(view(R.id.mModeTemperature).isEnabled());
        // After one zoom-out, the restored scale reads 1.5 hours, within 1 ms.
        assertEquals(1.5f * HOUR, graph.getScale(), 1);
        assertEquals(center, graph.getViewportCenter());

        view(R.id.mButtonTemperatureUnit).performClick();
        assertEquals(1, Settings.getTemperatureUnit(activity));
    }

    @Test
    public void theAdditionalDataPanelStaysOpenAcrossAPause() {
        ActivityController<BatteryGraphActivity> controller = open();
        view(R.id.mModeMore).performClick();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.svBatteryAdditionalData).getVisibility());
        assertTrue(view(R.id.mModeMore).isSelected());
    }

    @Test
    public void zoomStaysWithinOneTo24HoursAndCurrentMomentReturnsToNow() {
        fillTwoHours();
        open();
        // Ten clicks each way reach both limits, which clamp at 24 hours and 1 hour.
        for (int i = 0; i < 10; i++) view(R.id.mZoomOut).performClick();
        assertEquals(24 * HOUR, graph.getScale(), 1);
        for (int i = 0; i < 10; i++) view(R.id.mZoomIn).performClick();
        assertEquals(HOUR, graph.getScale(), 1);

        // Right after opening, now is in view, so Current moment is disabled.
        assertFalse(view(R.id.mCurrentMoment).isEnabled());
        long t = SystemClock.uptimeMillis(), center = graph.getViewportCenter();
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        // Unclamped, a 300 px drag at 100 px per hour would move the centre three hours back. The
        // expected centre is instead 3456000 ms (0.3 × 3.2 h) before the record from two hours
        // ago, within one second.
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 310, 100, 0));
        // one hour per 100 px, but the view stops 30 % of its 3.2 hours before the oldest record
        assertEquals(System.currentTimeMillis() - 2 * HOUR - 3456000L, graph.getViewportCenter(), 1000);
        assertTrue(view(R.id.mCurrentMoment).isEnabled()); // now is out of view
        view(R.id.mCurrentMoment).performClick();
        // Current moment restores the original centre within one second and disables itself again.
        assertEquals(center, graph.getViewportCenter(), 1000);
        assertFalse(view(R.id.mCurrentMoment).isEnabled());
    }

    @Test
    public void savedCsvImportsBackTheSameRecords() {
        // AsyncTask work runs inline, so saving and importing finish inside the click calls;
        // tearDown undoes this.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Settings.setTemperatureUnit(RuntimeEnvironment.getApplication(), 1); // the export writes °F
        // Truncated to whole seconds. The 40 records are 5 minutes apart, and their values and
        // flags vary with the index.
        long now = System.currentTimeMillis() / 1000 * 1000;
        List<UsageRecord> records = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            records.add(new UsageRecord(now - i * 300000L, (50 + i) / 100f, 3.7f + i / 100f, 25.5f + i / 10f, i % 3, 2 + i % 2, i % 2 == 0, i % 3 == 0, i % 5 == 0, i % 7 == 0));
        }
        db.insertAll(records);
        open();
        option("Save to file");
        // Exactly one .csv file must exist in the app's external files directory.
        File[] saved = activity.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".csv"));
        assertEquals(1, saved.length);

        // Emptying the database makes the import the only source of the records read back.
        db.clearAll();
        UsageDBEditorActivity editor = Robolectric.buildActivity(UsageDBEditorActivity.class).setup().get();
        clickText(editor.getWindow().getDecorView(), "Import CSV");
        // Import CSV starts an activity for a result; the test answers it with the saved file's
        // URI, as if that file had been chosen.
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved[0])));
        shadowOf(Looper.getMainLooper()).idle();

        List<UsageRecord> back = db.getAllRecords();
        assertEquals(records.size(), back.size());
        for (UsageRecord r : back) {
            // The original index comes from the timestamp: a record 15 minutes old gives 900000 /
            // 300000 = 3. toString then compares the other fields, and charge is checked to 1e-4.
            UsageRecord o = records.get((int) ((now - r.timestamp) / 300000L));
            assertEquals(o.toString(), r.toString());
            assertEquals(o.charge, r.charge, 1e-4);
        }
    }

    @Test
    public void printPutsTheGraphInTheChosenTheme() {
        open();
        option("Print graph");
        // Picking the light print theme is expected to turn the graph's background white.
        ShadowDialog.getLatestDialog().findViewById(R.id.mLightPrintThemeImageButton).performClick();
        assertEquals(Color.WHITE, Tools.getBackgroundColor(graph));
    }
}
