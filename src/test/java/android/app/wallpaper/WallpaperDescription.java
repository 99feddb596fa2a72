package android.app.wallpaper;

/**
 * Placeholder for an Android 16 class that Robolectric 4.18.1's ShadowWallpaperManager names in a
 * signature; android-all 15 lacks it, and without it WallpaperManager cannot load in tests.
 */
public final class WallpaperDescription {
}
