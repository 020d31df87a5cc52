package ch.garmevio.battery.core.graph;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.core.testertools.UsageDBEditorActivity;
import ch.garmevio.battery.core.usage.UsageDatabase;
import ch.garmevio.battery.core.usage.UsageRecord;
import ch.garmevio.battery.core.usage.UsageTesting;
import ch.garmevio.common.tools.Tools;

import com.bergamot.celltool.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ch.garmevio.battery.core.usage.UsageTesting.clickText;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GraphOptionsDialogTest {
    private UsageDatabase db;

    @Before
    public void setUp() throws Exception {
        UsageTesting.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Battery.send(57, 0, 28.5f, 3.9f);
        db = UsageDatabase.getInstance(RuntimeEnvironment.getApplication());
        Settings.setTemperatureUnit(RuntimeEnvironment.getApplication(), 1); // the export writes °F
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    static View optionsDialog(BatteryGraphActivity activity) {
        clickText(activity.getWindow().getDecorView(), "Options");
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("graph_options");
        return dialog.getDialog().getWindow().getDecorView();
    }

    @Test
    public void savedCsvImportsBackTheSameRecords() {
        long now = System.currentTimeMillis() / 1000 * 1000;
        List<UsageRecord> records = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            records.add(new UsageRecord(now - i * 300000L, (50 + i) / 100f, 3.7f + i / 100f, 25.5f + i / 10f, i % 3, 2 + i % 2, i % 2 == 0, i % 3 == 0, i % 5 == 0, i % 7 == 0));
        }
        db.insertAll(records);

        BatteryGraphActivity graph = Robolectric.buildActivity(BatteryGraphActivity.class).setup().get();
        clickText(optionsDialog(graph), "Save to file");
        File[] saved = graph.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".csv"));
        assertEquals(1, saved.length);

        db.clearAll();
        UsageDBEditorActivity editor = Robolectric.buildActivity(UsageDBEditorActivity.class).setup().get();
        clickText(editor.getWindow().getDecorView(), "Import CSV");
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved[0])));
        shadowOf(Looper.getMainLooper()).idle();

        List<UsageRecord> back = db.getAllRecords();
        assertEquals(records.size(), back.size());
        for (UsageRecord r : back) {
            UsageRecord o = records.get((int) ((now - r.timestamp) / 300000L));
            assertEquals(o.toString(), r.toString());
            assertEquals(o.temperature, r.temperature, 1e-3);
            assertEquals(o.charge, r.charge, 1e-4);
        }
    }

    @Test
    public void sendAndShareHandTheCsvToAChooser() {
        db.insertAll(Collections.singletonList(new UsageRecord(1000000000000L, 0.5f, 3.9f, 25f, 0, 3, true, true, false, false)));
        BatteryGraphActivity graph = Robolectric.buildActivity(BatteryGraphActivity.class).setup().get();
        String[] items = {"Send by e-mail", "Share"}, types = {"message/rfc822", "text/plain"};
        for (int i = 0; i < 2; i++) {
            clickText(optionsDialog(graph), items[i]);
            Intent send = shadowOf(graph).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(types[i], send.getType());
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches(UsageRecord.getCsvHeader() + "\n2001/9/\\d+ [0-9:]+,50,3.9,77.0,Unplugged,Discharging,S on,W on,M off,B off\n"));
        }
    }

    @Test
    public void printPutsTheGraphInTheChosenTheme() {
        BatteryGraphActivity activity = Robolectric.buildActivity(BatteryGraphActivity.class).setup().get();
        clickText(optionsDialog(activity), "Print graph");
        Dialog themes = ShadowDialog.getLatestDialog();
        themes.findViewById(R.id.mLightPrintThemeImageButton).performClick();
        assertFalse(themes.isShowing());
        assertEquals(Color.WHITE, Tools.getBackgroundColor(activity.findViewById(R.id.mBatteryGraph)));
    }
}
