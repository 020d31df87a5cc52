/*
 * Base for light themes: isDark returns false, and nothing is written or read beyond the class
 * name that Theme writes.
 */
package app.theme;

import android.os.Parcel;

public abstract class BaseTheme extends Theme {
    @Override
    public boolean isDark() {
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
    @Override
    protected void readFromParcel(Parcel in) {
    }
}
