/*
 * Runs the free home screen under Robolectric as a runnable entry rather than a check, since it
 * asserts nothing. It starts MakerServer, sends a battery state read from system properties, and
 * builds HomeFree through its full setup. It then lays the window out at 1080×1920, draws it into
 * a PNG, and prints the text of the visible TextViews in view-tree order.
 */
package ch.garmevio.battery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.garmevio.battery.free.HomeFree;
import ch.garmevio.standin.MakerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start here (not a test; see README): builds BatteryApp from the manifest, sends the battery state
 * given on the command line, launches HomeFree (with the stand-in of the maker's servers running), saves target/home.png and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MakerServer.start();
        // Overrides come from -D properties such as -Dlevel=80. Integer.getInteger falls back to
        // the default when the property is missing or not an integer. Float.parseFloat throws
        // NumberFormatException on a malformed temperature or voltage.
        Battery.send(Integer.getInteger("level", 57), Integer.getInteger("plugged", 0),
                Float.parseFloat(System.getProperty("temperature", "28.5")),
                Float.parseFloat(System.getProperty("voltage", "3.9")));
        HomeFree home = Robolectric.buildActivity(HomeFree.class).setup().get();
        View screen = home.getWindow().getDecorView();
        // The decor view is measured and laid out explicitly at the same fixed size as the bitmap,
        // so the drawing fills it exactly.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/home.png");
        printTexts(screen);
    }

    /**
     * Walks the tree depth-first, parents before children. A view that is INVISIBLE or GONE stops
     * the walk for its whole subtree, so hidden texts are never printed, and empty TextViews are
     * skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
