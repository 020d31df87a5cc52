/*
 * Checks the live wallpaper end to end. The settings entry must start the system's live wallpaper
 * chooser preselected on BatteryWallpaperService, and the service's engine must draw the battery
 * level and redraw when the level changes. The surface is a holder backed by a 200 × 400 bitmap
 * and put into the engine by reflection, so the test can inspect the drawn pixels. Native graphics
 * mode makes the drawing produce real pixels.
 */
package ch.garmevio.battery.core.wallpaper;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import ch.garmevio.battery.Battery;
import ch.garmevio.battery.core.settings.Settings;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryWallpaperServiceTest {
    /**
     * Receives every frame the engine draws; its 200 × 400 size matches the size given to
     * onSurfaceChanged.
     */
    private final Bitmap screen = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);

    /** The surface the system would give the wallpaper, here a bitmap. */
    private final BaseSurfaceHolder surface = new BaseSurfaceHolder() {
        // Every lock hands out a canvas over the same bitmap, so each frame draws over the last
        // one.
        @Override public Canvas lockCanvas() { return new Canvas(screen); }
        // Posting does nothing because the bitmap already holds the result.
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public void onUpdateSurface() { }
        @Override public void onRelayoutContainer() { }
        // Allowing the lock, and reporting no creation in progress, lets the engine draw whenever
        // it asks.
        @Override public boolean onAllowLockCanvas() { return true; }
        @Override public boolean isCreating() { return false; }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    };

    /**
     * Counts every pixel that is not pure black, that is, what the engine painted over a black
     * background.
     */
    private int drawnPixels() {
        int count = 0;
        for (int x = 0; x < screen.getWidth(); x++)
            for (int y = 0; y < screen.getHeight(); y++)
                if (screen.getPixel(x, y) != Color.BLACK) count++;
        return count;
    }

    @Test
    public void settingsOpensTheChooserForTheWallpaperThatDrawsTheLevelAndRedrawsOnChange() throws Exception {
        // Registers an activity for ACTION_CHANGE_LIVE_WALLPAPER, so that intent resolves when the
        // settings entry sends it.
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "com.android.wallpaper.livepicker";
        chooser.activityInfo.name = "LiveWallpaperChange";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER), chooser);
        Battery.send(57, 0, 28.5f, 3.9f);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findPreference("KEY_SET_LIVE_WALLPAPER").performClick(settings.getPreferenceScreen());
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        // The chooser is told which wallpaper to preselect through EXTRA_LIVE_WALLPAPER_COMPONENT.
        ComponentName component = intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(BatteryWallpaperService.class.getName(), component.getClassName());

        WallpaperService.Engine engine = Robolectric.buildService(BatteryWallpaperService.class).create().get().onCreateEngine();
        // Engine keeps its holder in the private mSurfaceHolder; replacing it makes
        // getSurfaceHolder, and so any drawing, use the bitmap-backed holder.
        Field holder = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
        holder.setAccessible(true);
        holder.set(engine, surface);
        engine.onCreate(surface);
        // Width and height match the bitmap, so the drawing covers exactly the screen.
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 200, 400);
        // A battery update is expected to trigger drawing.
        Battery.send(57, 0, 28.5f, 3.9f);
        // The top-left corner stays black background while something is painted elsewhere.
        assertEquals(Color.BLACK, screen.getPixel(0, 0));
        assertTrue(drawnPixels() > 0);
        // A copy is kept because the next frame draws into the same bitmap.
        Bitmap before = screen.copy(Bitmap.Config.ARGB_8888, false);
        Battery.send(20, 0, 28.5f, 3.9f);
        assertFalse(screen.sameAs(before));
    }
}
