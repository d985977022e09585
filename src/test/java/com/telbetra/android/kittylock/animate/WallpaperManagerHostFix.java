package com.telbetra.android.kittylock.animate;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix, not app code: Robolectric's own WallpaperManager shadow cannot load at SDK 35, so this
 * one stands in its place. It keeps a copy of the last wallpaper set, as the device would show it.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerHostFix {
	public static Bitmap lastWallpaper;

	@Implementation
	protected void setBitmap(Bitmap bitmap) {
		lastWallpaper = bitmap.copy(bitmap.getConfig(), false);
	}
}
