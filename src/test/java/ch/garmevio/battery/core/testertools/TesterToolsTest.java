/*
 * Covers the hidden tester tools. One test checks the tap pattern on the graph screen that reveals
 * their button. The others check the usage database editor the button opens, which generates and
 * deletes records over a chosen date range, keeps and opens a deletion log, and imports CSV while
 * the usage service stays stopped. setUp resets the usage statics and the database singleton, and
 * tests that run the editor's background work switch AsyncTask to run inline, which tearDown
 * undoes.
 */
package ch.garmevio.battery.core.testertools;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.view.*;

import ch.garmevio.battery.core.graph.BatteryGraphActivity;
import ch.garmevio.battery.core.usage.*;

import com.bergamot.celltool.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import static ch.garmevio.battery.core.usage.UsageTesting.clickText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TesterToolsTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    /**
     * Set by open() or by the import test; inRange reads the database through it.
     */
    private UsageDBEditorActivity editor;

    @Before
    public void setUp() throws Exception {
        UsageTesting.reset();
    }

    @After
    public void tearDown() {
        // Undoes overrideExecutor, so inline AsyncTasks do not leak into later tests.
        ShadowPausedAsyncTask.reset();
    }

    private View open(Intent intent) {
        // A null intent builds the editor as if started plainly; the decor view is returned so
        // that helpers can search its text.
        editor = Robolectric.buildActivity(UsageDBEditorActivity.class, intent).setup().get();
        return editor.getWindow().getDecorView();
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
            // For i below 12 the index maps 0, 1, 2, 3 to 0, 1, 3, 2, that is top-left, top-right,
            // bottom-right, bottom-left; from 12 on the array order top-left, top-right,
            // bottom-left, bottom-right is used as is.
            float[] p = corners[i < 12 && i % 4 > 1 ? 5 - i % 4 : i % 4];
            // Each tap comes 100 ms after the previous one, and the button must stay gone until
            // all 24 taps have landed.
            graph.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        }
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        View root = open(shadowOf(graph).getNextStartedActivity());
        // The graph is paused while the editor is in front and resumed afterwards, which is when
        // it is expected to re-read whether the tools are hidden.
        controller.pause();
        clickText(root, "Hide tester tools");
        assertTrue(editor.isFinishing());
        controller.resume();
        assertEquals(View.GONE, button.getVisibility());
    }

    private static void pick(View root, int buttonId, int dayOffset) {
        root.findViewById(buttonId).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // dayOffset counts days from today, negative for the past; for example, -3 is three days
        // ago.
        day.add(Calendar.DATE, dayOffset);
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int inRange(long from, long to) {
        int count = 0;
        for (UsageRecord r : UsageDatabase.getInstance(editor).getAllRecords()) {
            // Both bounds are inclusive.
            count += r.timestamp >= from && r.timestamp <= to ? 1 : 0;
        }
        return count;
    }

    @Test
    public void generatorFillsARangeDeleteEmptiesItAndTheLogOpensAndClears() throws Exception {
        // Runs AsyncTasks on the calling thread, so generation, deletion and the log actions
        // finish inside each click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        View root = open(null);
        pick(root, R.id.mStartDateDatePickerButton, -3);
        pick(root, R.id.mEndDateDatePickerButton, -1);
        clickText(root, "Generate data");

        // Bounds are computed from the current time: start is three days back and end is two days
        // after start, matching the picked dates.
        long start = System.currentTimeMillis() - 3 * DAY, end = start + 2 * DAY;
        assertEquals(0, inRange(0, start - 60000));
        // More than 20 records are expected across the two days.
        assertTrue(inRange(start, end) > 20);
        for (UsageRecord r : UsageDatabase.getInstance(editor).getAllRecords()) { // Bluetooth above 80 %, mobile 40 to 60 %
            assertEquals(r.charge > 0.8f, r.bluetoothOn);
            assertEquals(r.charge > 0.4f && r.charge < 0.6f, r.mobileOn);
        }
        clickText(root, "Delete data");
        // Deleting over the same range is expected to leave nothing up to a minute before end.
        assertEquals(0, inRange(0, end - 60000));

        File log = new File(editor.getExternalFilesDir(null), "battery_usage_db_deletion_log.txt");
        assertTrue(log.length() > 0);
        // Registers a placeholder activity that accepts text/plain file views, so the editor has
        // something that can open the log.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Text");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        shadowOf(editor.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(editor.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        clickText(root, "Open deletion log");
        // The editor is expected to start a chooser that wraps the view intent in EXTRA_INTENT.
        Intent view = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(log), view.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags());
        clickText(root, "Clear deletion log");
        assertEquals(0, log.length());
    }

    @Test
    public void theUsageServiceStaysStoppedWhileEditingAndTheImportSkipsBadCsvLines() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // Keeps whole seconds only; for example, 123456789 becomes 123456000.
        long now = System.currentTimeMillis() / 1000 * 1000;
        UsageRecord first = new UsageRecord(now - 600000L, 0.5f, 3.9f, 30f, 0, 3, true, false, false, false),
                second = new UsageRecord(now, 0.49f, 3.8f, 31f, 0, 3, false, true, false, false);
        File csv = new File(app.getCacheDir(), "usage.csv");
        // Between the header and the two good lines sit an empty line, a line cut to 25 characters
        // and a copy of second with one field replaced by n/a. The import must skip all three and
        // keep the rest in order.
        Files.write(csv.toPath(), List.of(UsageRecord.getCsvHeader(), first.toCsv(), "", first.toCsv().substring(0, 25),
                second.toCsv().replace(",49,", ",n/a,"), second.toCsv()));
        // Clears earlier starts, so the check below sees only what building the editor starts.
        shadowOf(app).clearStartedServices();

        ActivityController<UsageDBEditorActivity> controller = Robolectric.buildActivity(UsageDBEditorActivity.class).setup();
        editor = controller.get();
        // Opening the editor must not start the usage service.
        assertNull(shadowOf(app).getNextStartedService());
        clickText(editor.getWindow().getDecorView(), "Import CSV");
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Answers the file chooser with the CSV's file URI.
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> imported = new ArrayList<>();
        for (UsageRecord r : UsageDatabase.getInstance(editor).getAllRecords()) {
            imported.add(r.toString());
        }
        // Compared by toString, so every field of both records must survive the round trip, and
        // the broken copy of second must not add a third record.
        assertEquals(List.of(first.toString(), second.toString()), imported);

        controller.pause().stop().destroy();
        // Destroying the editor is what starts the usage service again.
        assertEquals(BatteryUsageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
