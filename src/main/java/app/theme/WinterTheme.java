/*
 * Eleven-stop gradient theme whose colors come from Theme.interpolateColor. The constructor adds
 * opaque alpha to the shared static stops.
 */
package app.theme;

import android.os.Parcelable;

public class WinterTheme extends BaseTheme {

    private static int[] colors = {0xFF0032, 0xC80064, 0x960096, 0x6400C8, 0x3200FF, 0x0032FF, 0x0064FF, 0x0096FF, 0x00C8FF, 0x00FFC8, 0x00FF96};

    public WinterTheme() {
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
        return "Winter";
    }

    @Override
    public String getTitle() {
        return "Winter";
    }

    /**
     * Returns the same false that BaseTheme already returns.
     */
    @Override
    public boolean isDark(){
        return false;
    }
    /**
     * The platform looks up CREATOR on the concrete class, so each theme re-exports Theme's shared
     * creator.
     */
    public static final Parcelable.Creator<Theme> CREATOR = Theme.CREATOR;
}
