/*
 * Eleven-stop color gradient theme whose color lookup is delegated to Theme.interpolateColor.
 */
package app.theme;

import android.os.Parcelable;

public class ClassicTheme extends BaseTheme {

    /**
     * Stops are stored without alpha, and each constructor call ORs in an opaque alpha byte. The
     * OR is idempotent, so repeated construction leaves them unchanged. Being static, the array is
     * shared by all instances.
     */
    private static int[] colors = {0xC80000, 0xFF3200, 0xFF6400, 0xFF9600, 0xFFC800, 0xFFFF00, 0xC8FF00, 0x96FF00, 0x64FF00, 0x32FF00, 0x00C800};

    public ClassicTheme() {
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
        return "Classic";
    }

    @Override
    public String getTitle() {
        return "Classic";
    }

    public static final Parcelable.Creator<Theme> CREATOR = Theme.CREATOR;
}
