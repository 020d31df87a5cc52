package ch.garmevio.battery.core.graph;

import android.view.View;

import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.usage.UsageDatabase;
import ch.garmevio.battery.core.usage.UsageRecord;
import ch.garmevio.battery.core.usage.UsageTesting;

import com.bergamot.celltool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class BatteryGraphActivityTest {

    @Before
    public void setUp() throws Exception {
        UsageTesting.reset();
        Battery.send(57, 0, 28.5f, 3.9f);
    }

    static void fillHours(int hours) {
        long now = System.currentTimeMillis();
        List<UsageRecord> records = new ArrayList<>();
        for (int m = hours * 60; m >= 0; m -= 5) {
            records.add(new UsageRecord(now - m * 60000L, 0.9f - m / 1000f, 4f, 30f, 0, 3, m % 20 == 0, true, false, false));
        }
        UsageDatabase.getInstance(RuntimeEnvironment.getApplication()).insertAll(records);
    }

    @Test
    public void drawsTheRecordedCharge() {
        fillHours(2);
        BatteryGraphActivity activity = Robolectric.buildActivity(BatteryGraphActivity.class).setup().get();
        BatteryGraph graph = activity.findViewById(R.id.mBatteryGraph);
        assertEquals(View.GONE, activity.findViewById(R.id.mNotEnoughDataWarning).getVisibility());
        assertEquals(1, graph.getSubChartCount());
        assertFalse(activity.findViewById(R.id.mModeCharge).isEnabled());
    }
}
