package com.motorola.android.motophoneportal.stubs;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Stand-in for the phone's wallpaper service (stubs/: not the product), where Robolectric's own
 * shadow has none: it keeps the size that the home screen asks for, and clearing the wallpaper
 * puts the default (no picture) back. Robolectric's shadow keeps the wallpaper picture itself.
 * Registered in src/test/resources/robolectric.properties.
 */
@Implements(WallpaperManager.class)
public class StandInWallpaper extends ShadowWallpaperManager {

    private static int sWidth;
    private static int sHeight;

    @Implementation
    protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
        sWidth = minimumWidth;
        sHeight = minimumHeight;
    }

    @Implementation
    protected int getDesiredMinimumWidth() {
        return sWidth;
    }

    @Implementation
    protected int getDesiredMinimumHeight() {
        return sHeight;
    }

    @Implementation
    protected void clear(int which) {
        setBitmap(null, null, false, which);
    }
}
