/*
 * Test-only stand-in: Robolectric 4.18.1's ShadowWallpaperManager names this class, which the
 * SDK 35 android-all lacks; an empty class lets WallpaperManager load under the shadow.
 */
package android.app.wallpaper;

/**
 * Left empty: only the class's presence is needed.
 */
public final class WallpaperDescription {
}
