package com.telbetra.android.kittylock.animate;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Host fix, not app code: Robolectric's own WallpaperManager shadow cannot load at SDK 35, so this
 * empty one stands in its place and the framework's setWallpaper runs.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerHostFix {
}
