/*
 * Abstract parcelable theme that maps a fraction to a color by interpolating an array of stops.
 * Parceling writes the concrete class name first. The shared CREATOR reads that name back, builds
 * the class through its public no-argument constructor and then calls readFromParcel. Subclasses
 * must therefore keep that constructor and read fields in the order they write them.
 */
package app.theme;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Constructor;

import ch.garmevio.common.heavy.ColorEvaluator;

public abstract class Theme  implements Parcelable {
    private static ColorEvaluator evaluator = new ColorEvaluator();
    public static final Creator<Theme> CREATOR = new Creator<Theme>() {
        @Override
        public Theme createFromParcel(Parcel parcel) {
            // Any failure, such as an unknown class name or a missing constructor, returns null
            // instead of throwing.
            try {
                @SuppressWarnings("unchecked")
                Class<Theme> themeClass = (Class<Theme>) Class.forName(parcel.readString());
                Constructor<Theme> constructor = themeClass.getConstructor();
                Theme theme = constructor.newInstance();
                theme.readFromParcel(parcel);
                return theme;
            } catch (Exception e) {
                return null;
            }
        }
        @Override public Theme[] newArray(int i) {
            return new Theme[i];
        }
    };

    public abstract int getColor(float percent);

    /**
     * With 11 stops, percent 0.25 scales to 2.5, so the evaluator gets fraction 0.5 with stops 2
     * and 3. Percent 1.0 scales to 10, right becomes 11 and the last stop is returned. A left
     * index below zero returns the first stop.
     */
    protected static int interpolateColor(int[] colors, float percent) {
        float scaledPercent = percent * (colors.length - 1);
        int left = (int)scaledPercent;
        int right = left + 1;
        if(left < 0) return colors[0];
        if (right >= colors.length)
            return colors[colors.length - 1];
        else {
            float insidePercent = scaledPercent - left;
            return (Integer) evaluator.evaluate(insidePercent, colors[left], colors[right]);
        }
    }

    abstract public String getName();
    abstract public String getTitle();
    public abstract boolean isDark();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getClass().getName());
    }
    protected abstract void readFromParcel(Parcel in);
}
