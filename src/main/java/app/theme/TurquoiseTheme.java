/*
 * Eleven-stop gradient theme whose colors come from Theme.interpolateColor. It inherits isDark and
 * parceling from BaseTheme.
 */
package app.theme;

import android.os.Parcelable;

public class TurquoiseTheme extends BaseTheme {

    /**
     * The constructor ORs an opaque alpha byte into these static stops. The OR is idempotent, so
     * later instances change nothing.
     */
    private static int[] colors = {0xC80000,0xFF3200,0xFF6400,0xFF9600,0xFFC800,0xFFFF00,0xC8FF32,0x96FF64,0x64FF96,0x32FFC8,0x00C8FF};

    public TurquoiseTheme() {
        for (int i = 0; i < colors.length; i++) {
            colors[i] |= 0xFF000000;
        }
    }

    @Override
    public int getColor(float percent) {
        return interpolateColor(colors, percent);
    }

    @Override
    public String getName() {
        return "Turquoise";
    }

    @Override
    public String getTitle() {
        return "Turquoise";
    }

    public static final Parcelable.Creator<Theme> CREATOR = Theme.CREATOR;
}
