// Test-time shim, not app code: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class, which the
// SDK 35 android-all jar lacks, so WallpaperManager could not even load under Robolectric without it.
package android.app.wallpaper;

/**
 * It needs no members: this class only has to exist for the shadow to load.
 */
public final class WallpaperDescription {
}
