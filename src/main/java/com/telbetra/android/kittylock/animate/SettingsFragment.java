/*
 * A settings page that keeps its choices in the private "HK_LOCKER" preferences: the locker on/off
 * flag, a 24-hour clock flag, and the package names of the lock-screen and wallpaper themes. Both
 * theme packages default to this app's own package. The toggle buttons flip a flag and write it at
 * once. The theme row opens MyScreenLockActivity, and when RESULT_SET_THEME comes back, the
 * previews are reloaded from the theme packages' preview_01 and preview_02 drawables. On destroy,
 * the page applies the wallpaper if needed, then either starts LockerActivity or stops
 * LockerService.
 */
package com.telbetra.android.kittylock.animate;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.telbetra.android.kittylock.animate.locker.LockerActivity;
import com.telbetra.android.kittylock.animate.locker.LockerService;
import com.telbetra.android.util.BitmapUtil;

public class SettingsFragment extends Fragment {

	private static final String LOG_TAG = "SettingActivity";
	private static final boolean IS_DEBUG = false;
	public static final String PREFS_NAME = "HK_LOCKER";
	public static final String KEY_ENABLE_LOCKER = "KEY_ENABEL_LOCKER";
	public static final String KEY_ENABLE_24TIME = "KEY_ENABEL_24TIME";
	public static final String KEY_OPEN_TIME = "KEY_OPEN_TIME";
	public static final String KEY_THEME_PACKAGE = "KEY_THEME_PACKAGE";
	public static final String KEY_WALLPAPER_PACKAGE = "KEY_WALLPAPER_PACKAGE";
	/**
	 * This code travels from SetScreenLockActivity through MyScreenLockActivity back to
	 * onActivityResult here, so all three classes must use this same value.
	 */
	public static final int RESULT_SET_THEME = 200;

	private ImageButton btEnableLocker, btEnable24Time;
	private TableRow btRate, btShare;
	private LinearLayout btSetLockScreen;
	private ImageView imgScreen, imgWallpaper;

	private FragmentActivity activity;
	private SharedPreferences settings;
	private boolean enableLocker, enable24Time;
	/**
	 * packageName is this app's package and serves as the default theme; oldPackageNameWP is a
	 * snapshot of the wallpaper package at creation, which onDestroy compares against.
	 */
	private String packageName, packageNameLS, packageNameWP, oldPackageNameWP;
	private View rootView;

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		activity = this.getActivity();

		// #shared preferences
		settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		enableLocker = settings.getBoolean(KEY_ENABLE_LOCKER, true);
		enable24Time = settings.getBoolean(KEY_ENABLE_24TIME, true);
		packageName = activity.getComponentName().getPackageName();
		packageNameLS = settings.getString(KEY_THEME_PACKAGE, packageName);
		packageNameWP = settings.getString(KEY_WALLPAPER_PACKAGE, packageName);
		// The snapshot is taken before the intent override below, so a theme passed in the intent
		// counts as a wallpaper change in onDestroy.
		oldPackageNameWP = packageNameWP;

		// set my screen
		Intent intent_extra = activity.getIntent();
		if (intent_extra != null) {
			// A "theme" extra on the host activity's intent selects that package for both the lock
			// screen and the wallpaper at once.
			ComponentName compName = intent_extra.getParcelableExtra("theme");
			if (compName != null) {
				packageNameLS = compName.getPackageName();
				packageNameWP = compName.getPackageName();
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(KEY_THEME_PACKAGE, packageNameLS);
				editor.putString(KEY_WALLPAPER_PACKAGE, packageNameLS);
				editor.commit();
			}
		}

		// #### view support
		btEnableLocker = (ImageButton) rootView.findViewById(R.id.btEnableLocker);
		btEnable24Time = (ImageButton) rootView.findViewById(R.id.btEnable24Time);
		btRate = (TableRow) rootView.findViewById(R.id.btRate);
		btShare = (TableRow) rootView.findViewById(R.id.btShare);
		btSetLockScreen = (LinearLayout) rootView.findViewById(R.id.btSetLockScreen);

		// #### button support
		setButtonEnableLocker(btEnableLocker);
		// Both calls also write the current values back, so the two flag keys exist in preferences
		// even before the first toggle.
		setButtonEnable24Time(btEnable24Time);

		// #### click listener
		btEnableLocker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enableLocker = !enableLocker;
				setButtonEnableLocker(v);
				// Clearing the snapshot makes onDestroy's comparison see a change whenever the
				// wallpaper package is non-empty, so toggling the locker forces the wallpaper to
				// be reapplied if the locker ends up enabled.
				oldPackageNameWP = "";
			}
		});

		btEnable24Time.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				enable24Time = !enable24Time;
				setButtonEnable24Time(v);
			}
		});

		btRate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					// The market URI needs a store app; without one, ActivityNotFoundException
					// falls back to the web page for the same package.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
				}
			}
		});

		btShare.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_detail));
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, getString(R.string.share_app_title)));
			}
		});

		btSetLockScreen.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final Intent itemintent = new Intent(activity, MyScreenLockActivity.class);
				// Started from the fragment rather than the activity, so the result is delivered
				// to this fragment's onActivityResult.
				startActivityForResult(itemintent, 1);
			}
		});
		setMyScreenPreview();
		return rootView;
	}

	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();
		// The wallpaper is set when the stored package changed since creation or is still this
		// app's own. For example, with snapshot "p.a", current "p.a" and own package "p.me", it is
		// skipped; with current "p.b", it is applied. Either way, it runs only while the locker is
		// enabled.
		if (!oldPackageNameWP.equals(packageNameWP) || packageName.equals(packageNameWP)){
			if (enableLocker) setBgWallpaper();
		}
		// Runs on every destroy, so leaving the settings page always enforces the chosen locker
		// state and finishes the host activity.
		setScreenLock(enableLocker);
	}

	private void setScreenLock(boolean enable) {
		if (enable) {
			// Enabling goes through LockerActivity, while disabling stops LockerService directly.
			activity.startActivity(new Intent(activity, LockerActivity.class));
			activity.finish();
		} else {
			activity.stopService(new Intent(activity, LockerService.class));
			activity.finish();
		}
	}

	private void setButtonEnableLocker(View v) {
		if (enableLocker) {
			v.setBackgroundResource(R.drawable.b_enable);
		} else {
			v.setBackgroundResource(R.drawable.b_disable);
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(KEY_ENABLE_LOCKER, enableLocker);
		editor.commit();
	}

	private void setButtonEnable24Time(View v) {
		if (enable24Time) {
			v.setBackgroundResource(R.drawable.b_enable);
		} else {
			v.setBackgroundResource(R.drawable.b_disable);
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(KEY_ENABLE_24TIME, enable24Time);
		editor.commit();
	}

	/* set preview for my screen */
	private void setMyScreenPreview() {
		// #shared preferences
		packageNameLS = settings.getString(KEY_THEME_PACKAGE, packageName);
		// Both keys are reread because SetScreenLockActivity may have changed them since
		// onCreateView. This also updates the packageNameWP field that onDestroy compares.
		packageNameWP = settings.getString(KEY_WALLPAPER_PACKAGE, packageName);
		imgScreen = (ImageView) rootView.findViewById(R.id.imgScreen);
		imgWallpaper = (ImageView) rootView.findViewById(R.id.imgWallpaper);
		try {
			PackageManager packageManager = activity.getPackageManager();
			Resources resExtars = null;
			try {
				resExtars = packageManager.getResourcesForApplication(packageNameLS);
			} catch (PackageManager.NameNotFoundException e) {
			}
			// set lock screen preview
			Drawable imgPreview;
			if (resExtars != null) {
				int resId = resExtars.getIdentifier("preview_01", "drawable", packageNameLS);
				// A missing preview_01 gives resource id 0, so getDrawable throws; the outer catch
				// then skips the wallpaper preview below as well.
				imgPreview = resExtars.getDrawable(resId);
				try {
					imgScreen.setImageDrawable(imgPreview);
				} catch (Exception e) {
				} finally {
					if (imgPreview != null) {
						System.gc();
					}
				}
			}

			// set home wallpaper
			resExtars = null;
			// resExtars was reset just above, so a failed lookup for the wallpaper package cannot
			// reuse the lock-screen package's resources.
			try {
				resExtars = packageManager.getResourcesForApplication(packageNameWP);
			} catch (PackageManager.NameNotFoundException e) {
			}
			if (resExtars != null) {
				int resId = resExtars.getIdentifier("preview_02", "drawable", packageNameWP);
				imgPreview = resExtars.getDrawable(resId);
				try {
					imgWallpaper.setImageDrawable(imgPreview);
				} catch (Exception e) {
				} finally {
					if (imgPreview != null) {
						System.gc();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == RESULT_SET_THEME)
				setMyScreenPreview();
		}
	}

	/* set wallpaper background for the screen */
	private void setBgWallpaper() {
		// #shared preferences
		packageNameWP = settings.getString(KEY_WALLPAPER_PACKAGE, packageName);
		// packageNameWP was reread from preferences just above, so the latest saved choice is
		// used. The bitmap is declared outside the try so that finally can recycle it.
		Bitmap bitmap = null;
		try {
			PackageManager packageManager = activity.getPackageManager();
			String resName = "home_screen";
			Resources resExtars = null;
			try {
				resExtars = packageManager.getResourcesForApplication(packageNameWP);
			} catch (PackageManager.NameNotFoundException e) {
			}

			if (resExtars != null) {
				int resId = resExtars.getIdentifier(resName, "drawable", packageNameWP);
				// set home wallpaper
				try {
					// The screen's pixel width and height are passed as the requested size for
					// decoding the theme's home_screen drawable.
					DisplayMetrics dm = getResources().getDisplayMetrics();
					int reqWidth = dm.widthPixels;
					int reqHeight = dm.heightPixels;
					bitmap = BitmapUtil.decodeSampledBitmapFromResource(resExtars, resId,
							reqWidth, reqHeight);
					System.gc();
					activity.setWallpaper(bitmap);
				} catch (Exception e) {
				} finally {
					// The bitmap is recycled whether setWallpaper succeeded or threw, since
					// nothing here uses it afterwards.
					if (bitmap != null) {
						if (!bitmap.isRecycled()) {
							bitmap.recycle();
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
