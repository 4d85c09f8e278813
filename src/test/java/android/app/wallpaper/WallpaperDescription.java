package android.app.wallpaper;

/**
 * Test-only stand-in: Robolectric 4.18.1's ShadowWallpaperManager names this class, which the
 * SDK 35 android-all jar lacks. It is never used; it only lets the shadow load.
 */
public final class WallpaperDescription {
}
