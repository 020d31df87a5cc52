/*
 * Runs the battery usage service against Robolectric's system services and checks what it writes
 * to the usage database. It expects a record for each battery, Wi-Fi and Bluetooth change, and the
 * removal of records older than 90 days. It also expects home to launch when a charger is
 * connected while the app is in the background. setUp resets the usage statics, which also sends a
 * 57 % battery state, then takes the database singleton.
 */
package ch.garmevio.battery.core.usage;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.net.*;
import android.os.Looper;

import ch.garmevio.battery.Battery;
import ch.garmevio.battery.free.HomeFree;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatteryUsageServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private UsageDatabase db;

    @Before
    public void setUp() throws Exception {
        UsageTesting.reset();
        db = UsageDatabase.getInstance(app);
    }

    @Test
    public void recordsEachBatteryChangeAndPrunesWhatIsOlderThan90Days() {
        // A record 91 days old, one day past the limit, which the service is expected to prune.
        db.insertAll(List.of(new UsageRecord(System.currentTimeMillis() - 91 * 86400000L, 0.9f, 4.1f, 25f, 0, 3, false, false, false, false)));
        BatteryUsageService service = Robolectric.buildService(BatteryUsageService.class).create().get();
        // The service runs in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Battery.send(60, 2, 30f, 4.2f);

        List<UsageRecord> records = db.getAllRecords();
        // Two records remain: the one written on creation from the setUp state and one for the
        // plug change, while the old record is gone.
        assertEquals(2, records.size());
        // Charge is stored as a fraction, so 57 % becomes 0.57.
        assertEquals(0.57f, records.get(0).charge, 1e-4);
        assertEquals(3.9f, records.get(0).voltage, 1e-4);
        assertEquals(28.5f, records.get(0).temperature, 1e-4);
        assertEquals(2, records.get(1).plugged);
    }

    @Test
    public void wifiAndBluetoothChangesAddRecords() {
        Robolectric.buildService(BatteryUsageService.class).create();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast makes the service read the Wi-Fi network set just above.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothAdapter.getDefaultAdapter().enable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        List<UsageRecord> records = db.getAllRecords();
        // One record is written on creation, then one per broadcast, and the Wi-Fi state carries
        // over into the Bluetooth record.
        assertEquals(3, records.size());
        assertTrue(records.get(1).wifiOn && !records.get(1).bluetoothOn);
        assertTrue(records.get(2).wifiOn && records.get(2).bluetoothOn);
    }

    @Test
    public void pluggingInAcOpensHomeWhenTheAppIsInTheBackground() {
        // With no running processes, the app counts as being in the background.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        Robolectric.buildService(BatteryUsageService.class).create();
        Battery.send(57, 2, 28.5f, 3.9f);
        assertNull(shadowOf(app).getNextStartedActivity()); // USB is off by default

        Battery.send(58, 1, 28.5f, 3.9f);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeFree.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("EXTRA_BOOLEAN_LAUNCHED_WHEN_PLUGGED", false));
    }
}
