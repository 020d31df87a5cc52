/*
 * Reads device identity straight from android.os.Build: manufacturer, model, brand, device name
 * and the SDK_INT API level, which getSdkVersion also returns under a second name.
 */
package ch.garmevio.common.tools;

import android.os.Build;

/**
 * The device's build properties.
 */
public class DeviceInfo {
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static int getSdkVersion() {
        return getApiLevel();
    }
}
