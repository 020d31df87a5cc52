package ch.garmevio.common.tools;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ToolsFormatTest {
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void formatsDurations() {
        long minute = 60000L, hour = 60 * minute;
        assertEquals("1:02:03", Tools.formatHms(hour + 2 * minute + 3000));
        assertEquals("02:05", Tools.formatMinutesSeconds(2 * minute + 5999));
        assertEquals("42 min", Tools.formatMinutes(42 * minute + 59000));
        assertEquals("5 h 07 min", Tools.formatDuration(5 * hour + 7 * minute));
        assertEquals("2 d 3 h", Tools.formatDaysHours(51 * hour + 59 * minute));
    }

    @Test
    public void formatsCalendarDates() {
        GregorianCalendar calendar = new GregorianCalendar(2015, 5, 30, 14, 5, 9);
        assertEquals("2015.06.30", Tools.formatCalendarDate(calendar, "."));
        assertEquals("2015-06-30_14-05-09", Tools.formatCalendarDateTime(calendar, "-", "_"));
    }

    @Test
    public void concatBidiReversesThePartsForRightToLeftLanguages() {
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("1. Voltage", Tools.concatBidi("1", ".", " ", "Voltage"));
        assertEquals("42 min", Tools.formatMinutes(42 * 60000L));

        Locale.setDefault(new Locale("ar"));
        assertEquals("Voltage .1", Tools.concatBidi("1", ".", " ", "Voltage"));
    }
}
