/*
 * A Theme whose colors and anchor points can be edited and written to a Parcel. The constructor
 * and both array getters copy the arrays, so callers never share its state, and setColor is the
 * only way to change it. getColor blends the stored colors by percent through the inherited
 * interpolateColor.
 */
package app.chart.colors;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import app.theme.Theme;

import java.util.Arrays;

public class CustomColorScheme extends Theme {


    public static final Parcelable.Creator<Theme> CREATOR = Theme.CREATOR;
    private String name;
    private String title;
    private int[] colors;
    private PointF[] points;


    public CustomColorScheme() {
    }


    public CustomColorScheme(String name, String title, int[] colors, PointF[] points) {
        this.name = name;
        this.title = title;
        // These are deep copies, and clone relies on them so that a clone shares no arrays with
        // its source.
        this.colors = Arrays.copyOf(colors, colors.length);
        this.points = new PointF[points.length];
        for (int i = 0; i < this.points.length; i++)
            this.points[i] = new PointF(points[i].x, points[i].y);
    }


    @Override
    public int getColor(float percent) {
        return interpolateColor(colors, percent);
    }


    @Override
    public String getName() {
        return name;
    }


    @Override
    public String getTitle() {
        return title;
    }


    @Override
    protected void readFromParcel(Parcel in) {
        // Reads the four values in the order writeToParcel writes them; changing one side means
        // changing the other.
        this.name = in.readString();
        this.title = in.readString();
        this.colors = in.createIntArray();
        this.points = in.createTypedArray(PointF.CREATOR);
    }


    @Override
    public CustomColorScheme clone() {
        return new CustomColorScheme(name, title, colors, points);
    }


    public int getColorCount() {
        return colors.length;
    }


    public int[] getColors() {
        return Arrays.copyOf(colors, colors.length);
    }

    public PointF[] getPoints() {
        PointF[] points = new PointF[this.points.length];
        for (int i = 0; i < this.points.length; i++)
            points[i] = new PointF(this.points[i].x, this.points[i].y);
        return points;
    }


    public void setColor(int index, int color, PointF point) {
        // Out-of-range indexes are ignored without error; the point is copied, so later changes to
        // the caller's PointF do not reach this scheme.
        if (index >= 0 && index < colors.length) {
            colors[index] = color;
            points[index] = new PointF(point.x, point.y);
        }
    }


    @Override
    public boolean isDark() {
        return true;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeIntArray(colors);
        dest.writeTypedArray(points, flags);
    }

}
