package ch.garmevio.battery.core.usage;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import ch.garmevio.battery.Battery;
import ch.garmevio.battery.free.HomeFree;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatteryUsageServiceTest {

    @Before
    public void freshDatabase() throws Exception {
        UsageTesting.reset();
    }

    @Test
    public void recordsEachBatteryChangeAndPrunesWhatIsOlderThan90Days() {
        Application app = RuntimeEnvironment.getApplication();
        UsageDatabase db = UsageDatabase.getInstance(app);
        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(91);
        db.insertAll(Collections.singletonList(new UsageRecord(old, 0.9f, 4.1f, 25f, 0, 3, false, false, false, false)));

        Battery.send(57, 0, 28.5f, 3.9f);
        Robolectric.buildService(BatteryUsageService.class).create();
        Battery.send(60, 2, 30f, 4.2f);

        List<UsageRecord> records = db.getAllRecords();
        assertEquals(2, records.size());
        assertEquals(0.57f, records.get(0).charge, 1e-4);
        assertEquals(3.9f, records.get(0).voltage, 1e-4);
        assertEquals(28.5f, records.get(0).temperature, 1e-4);
        assertEquals(2, records.get(1).plugged);
    }

    @Test
    public void pruningKeepsOldRecordsWhenFewerThan500WouldRemain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(100);
        List<UsageRecord> records = new ArrayList<>();
        for (int i = 0; i < 600; i++) {
            records.add(new UsageRecord(old + i * 60000L, 0.5f, 3.9f, 25f, 0, 3, false, false, false, false));
        }
        UsageDatabase.getInstance(app).insertAll(records);
        Battery.send(57, 0, 28.5f, 3.9f);
        Robolectric.buildService(BatteryUsageService.class).create();

        assertEquals(601, UsageDatabase.getInstance(app).countRecords());
        String log = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "battery_usage_db_deletion_log.txt").toPath()));
        assertTrue(log, log.contains("old/future data NOT cleaned - 600 points (because 1 remained after deletion)"));
    }

    @Test
    public void pluggingInAcOpensHomeWhenTheAppIsInTheBackground() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        Battery.send(57, 0, 28.5f, 3.9f);
        Robolectric.buildService(BatteryUsageService.class).create();
        Battery.send(57, 2, 28.5f, 3.9f);
        assertNull(shadowOf(app).getNextStartedActivity()); // USB is off by default

        Battery.send(58, 1, 28.5f, 3.9f);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeFree.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("EXTRA_BOOLEAN_LAUNCHED_WHEN_PLUGGED", false));
    }

    @Test
    public void wifiAndBluetoothChangesAddRecords() {
        Application app = RuntimeEnvironment.getApplication();
        Battery.send(57, 0, 28.5f, 3.9f);
        Robolectric.buildService(BatteryUsageService.class).create();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothAdapter.getDefaultAdapter().enable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        List<UsageRecord> records = UsageDatabase.getInstance(app).getAllRecords();
        assertEquals(3, records.size());
        assertTrue(records.get(1).wifiOn && !records.get(1).bluetoothOn);
        assertTrue(records.get(2).wifiOn && records.get(2).bluetoothOn);
    }
}
