package ch.garmevio.common.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsPreferenceTest {
    private static final String FILE = "ToolsPreferenceTest";

    @Test
    public void missingKeysGiveZeroFalseOrEmpty() {
        assertEquals(Integer.valueOf(0), Tools.getPreference(FILE, "missing", Integer.class));
        assertEquals(Long.valueOf(0L), Tools.getPreference(FILE, "missing", Long.class));
        assertEquals(Boolean.FALSE, Tools.getPreference(FILE, "missing", Boolean.class));
        assertEquals("", Tools.getPreference(FILE, "missing", String.class));
    }

    @Test
    public void storedValuesComeBackWithTheirType() {
        Tools.putPreference(FILE, "int", 7);
        Tools.putPreference(FILE, "long", 1234567890123L);
        Tools.putPreference(FILE, "bool", true);
        Tools.putPreference(FILE, "text", "{\"a\":1}");

        assertEquals(Integer.valueOf(7), Tools.getPreference(FILE, "int", Integer.class));
        assertEquals(Long.valueOf(1234567890123L), Tools.getPreference(FILE, "long", Long.class));
        assertEquals(Boolean.TRUE, Tools.getPreference(FILE, "bool", Boolean.class));
        assertEquals("{\"a\":1}", Tools.getPreference(FILE, "text", String.class));
        // another file does not see them
        assertEquals(Integer.valueOf(0), Tools.getPreference(FILE + "2", "int", Integer.class));
    }
}
