package ch.garmevio.battery.core.usage;

import java.lang.reflect.Field;

/** Test helper: the app keeps its usage state in statics that outlive one test's application. */
public final class UsageTesting {
    private UsageTesting() {
    }

    public static void reset() throws Exception {
        set(UsageDatabase.class, "instance", null);
        set(BatteryUsageService.class, "latestRecord", null);
        set(BatteryUsageService.class, "lastSavedRecord", null);
        set(BatteryUsageService.class, "lastPlugState", -1);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
