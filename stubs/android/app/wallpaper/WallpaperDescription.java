package android.app.wallpaper;

/**
 * Placeholder for a class of a later Android (stubs/: not the product). Robolectric's wallpaper
 * shadow names it in its signatures, and the Android 15 host lacks it, so WallpaperManager could
 * not load. Nothing uses it on Android 15.
 */
public final class WallpaperDescription {
}
