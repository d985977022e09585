/*
 * Lets the user apply one theme, received as a ComponentName in the "theme" extra, to the lock
 * screen, the home wallpaper or both, after showing the theme's two preview images. Applying only
 * records the theme's package name in the shared "HK_LOCKER" preferences, under the lock-screen
 * key, the wallpaper key or both. SettingsFragment later reads these keys to draw its previews and
 * set the wallpaper. Each apply button returns RESULT_SET_THEME and finishes, while cancel and
 * back finish with no result set.
 */
package com.telbetra.android.kittylock.animate;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SetScreenLockActivity extends Activity {
	private static final String LOG_TAG = "SetTheme";
	private static final boolean IS_DEBUG = false;
	private SharedPreferences settings;
	private ComponentName componentName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setmyscreen);

		// prepare intent and get application component name
		settings = getSharedPreferences(SettingsFragment.PREFS_NAME, MODE_PRIVATE);
		final Intent themeintent = getIntent();
		// This is null when the caller sent no extra; setPreview, setLockScreen and setBgWallpaper
		// then do nothing.
		componentName = themeintent.getParcelableExtra("theme");
		final ImageView txtSetLockScreen = (ImageView) findViewById(R.id.btLockScreen);
		final ImageView txtSetHomeScreen = (ImageView) findViewById(R.id.btHomeScreen);
		final ImageView txtSetBoth = (ImageView) findViewById(R.id.btBoth);
		final ImageView txtCancel = (ImageView) findViewById(R.id.btCancel);

		// set click event
		txtSetLockScreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setLockScreen();
				// The result is sent even when componentName was null and nothing was saved.
				setResult(SettingsFragment.RESULT_SET_THEME);
				finish();
			}
		});

		txtSetHomeScreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setBgWallpaper();
				setResult(SettingsFragment.RESULT_SET_THEME);
				finish();
			}
		});
		
		txtSetBoth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setLockScreen();
				setBgWallpaper();
				setResult(SettingsFragment.RESULT_SET_THEME);
				finish();
			}
		});

		txtCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No setResult here, so the caller gets the default cancelled result, and
				// MyScreenLockActivity stays open because it reacts only to RESULT_SET_THEME.
				finish();
			}
		});

		LinearLayout btBack = (LinearLayout) findViewById(R.id.layoutHead);
		btBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// close activity
				finish();
			}
		});
		setPreview();
	}

	private void setPreview() {
		if (componentName != null) {
			ImageView imgScreen = (ImageView) findViewById(R.id.imgScreen);
			ImageView imgWallpaper = (ImageView) findViewById(R.id.imgWallpaper);
			try {
				Drawable drawableLockScreen = null;
				Drawable drawableLockWallpaper = null;
				PackageManager packageManager = getPackageManager();
				
				// Resources are read from the theme's own package. If that package is not
				// installed, the NameNotFoundException below leaves both previews empty.
				Resources resExtars = packageManager.getResourcesForApplication(componentName.getPackageName());
				if (resExtars!=null){
					// getIdentifier returns 0 for a missing name, and getDrawable(0) then throws,
					// which the catch below swallows so the screen still opens.
					int resId = resExtars.getIdentifier("preview_01", "drawable", componentName.getPackageName());
					int resId2 = resExtars.getIdentifier("preview_02", "drawable", componentName.getPackageName());
					try {
						// Both drawables are loaded before either is shown, so if preview_02 is
						// missing, neither image is set.
						drawableLockScreen = resExtars.getDrawable(resId);
						drawableLockWallpaper= resExtars.getDrawable(resId2);
						imgScreen.setImageDrawable(drawableLockScreen);
						imgWallpaper.setImageDrawable(drawableLockWallpaper);
					} catch (Exception e) {
					} finally {
						if (drawableLockScreen!=null){
							System.gc();
						}
						if (drawableLockWallpaper!=null){
							System.gc();
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e1) {
			}
		}
	}

	private void setLockScreen() {
		//裝置屬性-當啟動時
		if (componentName != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(SettingsFragment.KEY_THEME_PACKAGE, componentName.getPackageName());
			// commit() writes synchronously, so the key is stored before finish() hands control
			// back and the settings screen rereads it.
			editor.commit();
		}
	}

	private void setBgWallpaper() {
		// 作業系統-背景桌面
		if (componentName != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(SettingsFragment.KEY_WALLPAPER_PACKAGE, componentName.getPackageName());
			editor.commit();
		}
	}
}
