/*
 * Checks the estimates EstimateCalculator returns for a battery snapshot built with
 * Battery.changed, under Robolectric. The first test layers three sources for one estimate, and
 * each later one overrides the earlier: the built-in default, community data saved through
 * Settings, then the device's own stored tests. The second test fills UsageDatabase with a falling
 * history and checks the projection made from it. Records in both stores last between tests, so
 * the After hook empties them.
 */
package app.chart.estimate;

import android.app.Application;
import android.provider.Settings.Secure;

import app.storage.TestRecord;
import app.storage.TestStore;
import app.sync.StoredChargeTimes;
import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.settings.Settings;
import ch.garmevio.battery.core.usage.UsageDatabase;
import ch.garmevio.battery.core.usage.UsageRecord;
import ch.garmevio.common.tools.BatteryInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EstimateCalculatorTest {
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearStores() {
        // both stores outlive the test (process-wide singletons)
        TestStore store = TestStore.getInstance(app);
        for (TestRecord test : store.getAll()) {
            store.deleteById(test.recordId);
        }
        UsageDatabase.getInstance(app).clearAll();
    }

    /**
     * The result scales with the level. At 80 % the default gives 0.8 × 28.5 h = 22.8 h. The 0
     * passed as the second snapshot value keeps the battery unplugged.
     */
    private long music(int percent) {
        return EstimateCalculator.estimate(app, 2, new BatteryInfo(Battery.changed(percent, 0, 28f, 3.9f)));
    }

    @Test
    public void musicTimeFollowsTheLevelTheCommunityDataAndTheOwnTests() {
        // Sets the device id to the same string the records below carry as their last field.
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "estimate-test");
        assertEquals(0.8 * 28.5 * HOUR, music(80), 1000); // built-in default: 28.5 h on a full battery
        assertEquals(0.4 * 28.5 * HOUR, music(40), 1000);

        StoredChargeTimes community = new StoredChargeTimes();
        community.music = 20 * HOUR;
        Settings.setCommunityData(app, community);
        assertEquals(0.8 * 20 * HOUR, music(80), 1000);

        TestStore store = TestStore.getInstance(app);
        store.insert(new TestRecord(1, HOUR / 2, 0.05f, 1, false, 0, "estimate-test")); // 10 h a full battery
        store.insert(new TestRecord(1, HOUR / 2, 0.10f, 2, false, 1, "estimate-test")); // fake: plugged in
        // Own tests win over the community's 20 h. A drop of 0.05 in half an hour gives 10 h on a
        // full battery, so 80 % gives 8 h. The record flagged as plugged in does not change that.
        assertEquals(0.8 * 10 * HOUR, music(80), 1000);
    }

    @Test
    public void timeLeftAtCurrentUsageFollowsTheLastHourOfHistory() {
        UsageDatabase usage = UsageDatabase.getInstance(app);
        usage.clearAll();
        long now = System.currentTimeMillis();
        List<UsageRecord> records = new ArrayList<>();
        for (int i = 9; i >= 0; i--) { // 1 % every 5 minutes: 0.90 three quarters of an hour ago, 0.81 now
            records.add(new UsageRecord(now - i * HOUR / 12, 0.81f + i / 100f, 3.9f, 28f, 0, 3, false, false, false, false));
        }
        usage.insertAll(records);
        // The drop is 9 % in 45 minutes, which is 12 % an hour, so the 81 % left lasts 81 × 5 min
        // = 6 h 45 min. The one-minute tolerance covers the clock moving between building the
        // records and this call.
        long left = EstimateCalculator.estimate(app, 24, new BatteryInfo(Battery.changed(81, 0, 28f, 3.9f)));
        assertEquals(81 * HOUR / 12, left, 60000);
    }
}
