/*
 * WallpaperDescription: an empty stand-in on the test classpath only. Robolectric 4.18.1's
 * WallpaperManager shadow names this SDK 36 class; SDK 35 lacks it, and without it
 * WallpaperManager cannot load. Nothing calls it.
 */
package android.app.wallpaper;

public class WallpaperDescription {
}
