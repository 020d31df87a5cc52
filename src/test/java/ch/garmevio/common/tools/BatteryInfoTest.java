package ch.garmevio.common.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryInfoTest {
    private static Intent batteryChanged(int level, int scale, int plugged, int voltageMv, int tenthsCelsius) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltageMv)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsCelsius);
    }

    @Test
    public void readsLevelOverScaleVoltsAndDegreesCelsius() {
        BatteryInfo info = new BatteryInfo(batteryChanged(45, 50, 0, 3925, 273));

        assertEquals(0.9f, info.getLevel(), 0.0001f);
        assertEquals(90, info.getPercent());
        assertEquals(3.925f, info.getVoltage(), 0.0001f);
        assertEquals(27.3f, info.getTemperature(), 0.0001f);
    }

    @Test
    public void mapsThePlugToAcUsbWirelessOrNone() {
        assertEquals(BatteryManager.BATTERY_PLUGGED_AC,
                new BatteryInfo(batteryChanged(50, 100, BatteryManager.BATTERY_PLUGGED_AC, 0, 0)).getPluggedType());
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB,
                new BatteryInfo(batteryChanged(50, 100, BatteryManager.BATTERY_PLUGGED_USB, 0, 0)).getPluggedType());
        assertEquals(BatteryManager.BATTERY_PLUGGED_WIRELESS,
                new BatteryInfo(batteryChanged(50, 100, BatteryManager.BATTERY_PLUGGED_WIRELESS, 0, 0)).getPluggedType());
        assertEquals(0, new BatteryInfo(batteryChanged(50, 100, 0, 0, 0)).getPluggedType());
        // a dock is no plug type of the app; the raw value is kept as sent
        BatteryInfo docked = new BatteryInfo(batteryChanged(50, 100, BatteryManager.BATTERY_PLUGGED_DOCK, 0, 0));
        assertEquals(0, docked.getPluggedType());
        assertEquals(BatteryManager.BATTERY_PLUGGED_DOCK, docked.getPluggedRaw());
    }

    @Test
    public void changeThresholdsGoFromCoarseToTiny() {
        assertTrue(BatteryInfo.isDifferentCoarse(0.56f, 0.57f));
        assertFalse(BatteryInfo.isDifferentCoarse(0.57f, 0.572f));
        assertTrue(BatteryInfo.isDifferentFine(3.925f, 3.926f));
        assertFalse(BatteryInfo.isDifferentFine(3.925f, 3.9252f));
        assertTrue(BatteryInfo.isDifferentTiny(3.9250f, 3.9252f));
        assertFalse(BatteryInfo.isDifferentTiny(27.3f, 27.3f));
    }
}
