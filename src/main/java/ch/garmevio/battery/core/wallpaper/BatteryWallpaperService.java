/*
 * Runs a wallpaper engine that draws a battery view on a black background. Each engine registers
 * for battery-change broadcasts in onCreate and unregisters in onDestroy. Every broadcast copies
 * the level and plug state into the view and redraws; a change of surface size and the wallpaper
 * becoming visible also redraw. Drawing locks the surface canvas, shifts it by a quarter of each
 * dimension and paints the view, which is laid out at half size.
 */
package ch.garmevio.battery.core.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import ch.garmevio.battery.core.settings.ColorSchemeSettings;
import ch.garmevio.common.heavy.BatteryView;
import ch.garmevio.common.tools.BatteryInfo;

/**
 * Live wallpaper: the battery of the app at the current level, in the active color scheme.
 */
public class BatteryWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new BatteryEngine();
    }

    private class BatteryEngine extends Engine {
        /**
         * Each engine has its own view, receiver and size, so engines running at the same time
         * share no drawing state.
         */
        private final BatteryView batteryView = new BatteryView(BatteryWallpaperService.this, null);
        private int width, height;

        private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BatteryInfo info = new BatteryInfo(intent);
                batteryView.setValue(info.getLevel());
                batteryView.setDevicePlugged(info.getPlugged());
                draw();
            }
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // ACTION_BATTERY_CHANGED is sticky, so the receiver also gets the last broadcast right
            // away, and the first frames show a current level.
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        @Override
        public void onDestroy() {
            unregisterReceiver(batteryReceiver);
            super.onDestroy();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            this.width = width;
            this.height = height;
            // the battery takes the middle half of the screen
            batteryView.layout(0, 0, width / 2, height / 2);
            draw();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                draw();
            }
        }

        private void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            // lockCanvas returns null when the surface cannot be drawn on; that frame is then
            // skipped.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(Color.BLACK);
                    // Example: on a 1080×1920 surface the view is laid out at 540×960, and this
                    // shift of 270, 480 centres it.
                    canvas.translate(width / 4f, height / 4f);
                    // The scheme is read on every frame, so a scheme change shows at the next
                    // redraw.
                    batteryView.setColorScheme(ColorSchemeSettings.ColorSchemeHelper.getCachedScheme());
                    batteryView.draw(canvas);
                } finally {
                    // Posting in finally releases the canvas lock even if drawing throws.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
