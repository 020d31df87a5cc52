/*
 * Picks a text format for a duration in milliseconds by its size, and hands each band to Tools.
 */
package app.battery.format;

import ch.garmevio.common.tools.Tools;

import java.util.concurrent.TimeUnit;

public class TimeFormat {

    public static String formatUnsupported(long duration) {
        return "not supported, not used";
    }

    /**
     * Example: 5,400,000 ms, which is 90 minutes, is past one hour but under 24, so
     * Tools.formatDuration handles it.
     */
    public static String formatDuration(long duration) {
        if (duration < TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS)) {
            return Tools.formatMinutes(duration);
        } else if (duration < TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS)) {
            return Tools.formatDuration(duration);
        } else {
            return Tools.formatDaysHours(duration);
        }
    }
}
