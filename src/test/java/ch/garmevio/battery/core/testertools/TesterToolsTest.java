package ch.garmevio.battery.core.testertools;

import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.graph.BatteryGraphActivity;
import ch.garmevio.battery.core.usage.UsageDatabase;
import ch.garmevio.battery.core.usage.UsageRecord;
import ch.garmevio.battery.core.usage.UsageTesting;

import com.bergamot.celltool.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import static ch.garmevio.battery.core.usage.UsageTesting.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TesterToolsTest {

    @Before
    public void setUp() throws Exception {
        UsageTesting.reset();
        Battery.send(57, 0, 28.5f, 3.9f);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void twelveCornerTapsShowTheToolsUntilTheyAreHidden() {
        ActivityController<BatteryGraphActivity> controller = Robolectric.buildActivity(BatteryGraphActivity.class).setup();
        BatteryGraphActivity graph = controller.get();
        View button = graph.findViewById(R.id.mButtonTesterTools);
        float[][] corners = {{10, 10}, {310, 10}, {10, 460}, {310, 460}};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 24; i++) { // clockwise first, then the corner order
            assertEquals(View.GONE, button.getVisibility());
            float[] p = corners[i < 12 && i % 4 > 1 ? 5 - i % 4 : i % 4];
            graph.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        }
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        Intent intent = shadowOf(graph).getNextStartedActivity();
        UsageDBEditorActivity editor = Robolectric.buildActivity(UsageDBEditorActivity.class, intent).setup().get();
        controller.pause();
        clickText(editor.getWindow().getDecorView(), "Hide tester tools");
        assertTrue(editor.isFinishing());
        controller.resume();
        assertEquals(View.GONE, button.getVisibility());
    }

    private static void pick(View root, int buttonId, int dayOffset) {
        root.findViewById(buttonId).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, dayOffset);
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int inRange(UsageDatabase db, long from, long to) {
        int count = 0;
        for (UsageRecord r : db.getAllRecords()) {
            count += r.timestamp >= from && r.timestamp <= to ? 1 : 0;
        }
        return count;
    }

    @Test
    public void generatorFillsTheDateRangeAndDeleteEmptiesIt() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        View root = Robolectric.buildActivity(UsageDBEditorActivity.class).setup().get().getWindow().getDecorView();
        UsageDatabase db = UsageDatabase.getInstance(RuntimeEnvironment.getApplication());
        pick(root, R.id.mStartDateDatePickerButton, -3);
        pick(root, R.id.mEndDateDatePickerButton, -1);
        root.findViewById(R.id.mGenerateBatteryGraphDataButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        long day = 86400000L, start = System.currentTimeMillis() - 3 * day, end = start + 2 * day;
        assertEquals(0, inRange(db, 0, start - 60000));
        assertTrue(inRange(db, start, end) > 20);
        for (UsageRecord r : db.getAllRecords()) { // Bluetooth above 80 %, mobile between 40 and 60 %
            assertEquals(r.charge > 0.8f, r.bluetoothOn);
            assertEquals(r.charge > 0.4f && r.charge < 0.6f, r.mobileOn);
        }

        root.findViewById(R.id.mDeleteBatteryGraphDataButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, inRange(db, 0, end - 60000));
    }

    @Test
    public void deletionLogOpensInAViewerAndClears() throws Exception {
        UsageDBEditorActivity editor = Robolectric.buildActivity(UsageDBEditorActivity.class).setup().get();
        UsageDatabase.getInstance(editor).deleteBetween(0, 1);
        File log = new File(editor.getExternalFilesDir(null), "battery_usage_db_deletion_log.txt");
        assertTrue(log.length() > 0);
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Text");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("text/plain");
        shadowOf(editor.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(editor.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        clickText(editor.getWindow().getDecorView(), "Open deletion log");
        Intent view = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(log), view.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags());
        clickText(editor.getWindow().getDecorView(), "Clear deletion log");
        assertEquals(0, log.length());
    }
}
