package ch.garmevio.battery.core.usage;

import android.os.Looper;
import android.view.View;

import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.services.BootCompletedReceiver;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: reset the usage state the app keeps in statics that outlive one test's application; tap a text. */
public final class UsageTesting {
    private UsageTesting() {
    }

    /** Fresh usage state, and the battery at 57 %. */
    public static void reset() throws Exception {
        set(UsageDatabase.class, "instance", null);
        set(BatteryUsageService.class, "latestRecord", null);
        set(BatteryUsageService.class, "lastSavedRecord", null);
        set(BatteryUsageService.class, "lastPlugState", -1);
        set(EventBus.class, "defaultInstance", null); // drops the services of earlier tests
        set(BootCompletedReceiver.class, "lastStartTime", 0L);
        // Every test starts from this state, and BatteryUsageServiceTest reads it back as its
        // first record.
        Battery.send(57, 0, 28.5f, 3.9f);
    }

    /**
     * This works for static fields only. The null receiver is ignored for a static field, but an
     * instance field would throw NullPointerException.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Clicks the first view showing the text, or its nearest clickable parent, and lets the main looper run. */
    public static void clickText(View root, String text) {
        // This fails with IndexOutOfBoundsException when no view shows the text. The parent walk
        // needs some ancestor with a click listener, or it ends in a failed cast or a null.
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
