/*
 * Full-screen activity that shows over the keyguard with a themed background and a two-page
 * ViewPager, and leaving the middle page closes it. Theme drawables are looked up by name
 * ("lock_screen", "slide_bg", "anim_bg") in the package saved in shared preferences. If that
 * package is not installed, this app's own package is used instead. onCreate builds the
 * backgrounds, starts LockerService and registers a call-state listener, onResume rebuilds the
 * pager, and onDestroy unregisters the listener. An off-hook call stops the service and finishes
 * the activity, and an idle call state starts the service again.
 */
package com.telbetra.android.kittylock.animate.locker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.telbetra.android.kittylock.animate.R;
import com.telbetra.android.kittylock.animate.SettingsFragment;
import com.telbetra.android.util.AsyncBitmapLoader;

public class LockerActivity extends FragmentActivity {
	private static final String LOG_TAG = "LockerActivity";
	private static final boolean IS_DEBUG = false;

	private LockerAdapter mAdapter;
	private ViewPager mPager;

	private ImageView bgScreen;
	private ImageView bgSlide;
	private ImageView imgAnimBg;

	private SharedPreferences settings;
	private StateListener phoneStateListener;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fullscreen plus dismiss-keyguard lets this window replace a non-secure system keyguard
		// while it is shown. onResume adds the same flags again.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		setContentView(R.layout.activity_locker);

		// Preferences must be loaded before setBgAnimate and setBgScreen, because both read
		// settings.
		settings = getSharedPreferences(SettingsFragment.PREFS_NAME,
				Context.MODE_PRIVATE);

		bgScreen = (ImageView) findViewById(R.id.bgScreen);
		bgSlide = (ImageView) findViewById(R.id.bgSlide);
		imgAnimBg = (ImageView) findViewById(R.id.imgAnimBg);

		// setBgAnimate runs first. If its anim_bg lookup fails it fills bgSlide from slide_bg, and
		// setBgScreen then sets bgSlide once more.
		setBgAnimate();
		setBgScreen();

		// Any exception from window, service or telephony setup is swallowed, so
		// phoneStateListener can still be null here, which onDestroy checks.
		try {
			setScreenOff();
			startService(new Intent(LockerActivity.this, LockerService.class));

			phoneStateListener = new StateListener();
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);

		} catch (Exception e) {
		}
	}

	/**
	 * Loads the theme's "lock_screen" drawable through AsyncBitmapLoader at the display's pixel
	 * size into bgScreen. It puts "slide_bg" directly into bgSlide, and clears bgSlide if that
	 * lookup throws.
	 */
	private void setBgScreen() {
		String packageName = settings.getString(
				SettingsFragment.KEY_THEME_PACKAGE, getPackageName());

		try {
			if (packageName != null) {
				DisplayMetrics dm = getResources().getDisplayMetrics();
				int reqWidth = dm.widthPixels;
				int reqHeight = dm.heightPixels;

				Resources resExtars = null;
				PackageManager packageManager = getPackageManager();
				try {
					resExtars = packageManager
							.getResourcesForApplication(packageName);
				} catch (PackageManager.NameNotFoundException e) {
					// If the saved package is missing, it retries with this app's package. A
					// second NameNotFoundException reaches the outer catch and nothing is set.
					packageName = getPackageName();
					resExtars = packageManager
							.getResourcesForApplication(packageName);
				}

				if (resExtars != null) {
					try {
						// getIdentifier returns 0 when no drawable has that name. Errors from the
						// lookup or the loader are ignored, and bgScreen keeps its layout image.
						int resId = resExtars.getIdentifier("lock_screen",
								"drawable", packageName);

						AsyncBitmapLoader bitmapLoader = new AsyncBitmapLoader(
								this, resExtars, reqWidth, reqHeight);
						bitmapLoader.loadBitmap(resId, bgScreen);

					} catch (Exception e) {
					}

					try {
						int resId = resExtars.getIdentifier("slide_bg",
								"drawable", packageName);
						// getDrawable(0) throws Resources.NotFoundException, so a theme without
						// slide_bg ends in the catch that clears the image.
						bgSlide.setImageDrawable(resExtars.getDrawable(resId));

					} catch (Exception e) {
						bgSlide.setImageDrawable(null);
					} finally {
						System.gc();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows imgAnimBg with the theme's "anim_bg" and starts it as a frame animation. If the lookup
	 * throws, it puts "slide_bg" into bgSlide instead, or clears it.
	 */
	private void setBgAnimate() {
		String packageName = settings.getString(
				SettingsFragment.KEY_THEME_PACKAGE, getPackageName());

		try {
			if (packageName != null) {
				Resources resExtars = null;
				PackageManager packageManager = getPackageManager();
				try {
					resExtars = packageManager
							.getResourcesForApplication(packageName);
				} catch (PackageManager.NameNotFoundException e) {
					packageName = getPackageName();
					resExtars = packageManager
							.getResourcesForApplication(packageName);
				}

				if (resExtars != null) {
					try {
						imgAnimBg.setVisibility(View.VISIBLE);
						if (imgAnimBg != null) {
							int resId = resExtars.getIdentifier("anim_bg",
									"drawable", packageName);
							imgAnimBg.setImageDrawable(resExtars
									.getDrawable(resId));

							// Posting defers start() until the view's queue runs, after the
							// drawable is attached. The cast requires anim_bg to be an
							// AnimationDrawable.
							imgAnimBg.post(new Runnable() {
								public void run() {
									AnimationDrawable frameAnimation = (AnimationDrawable) imgAnimBg
											.getDrawable();
									frameAnimation.start();
								}
							});
						}
					} catch (Exception e) {
						try {
							int resId = resExtars.getIdentifier("slide_bg",
									"drawable", packageName);
							bgSlide.setImageDrawable(resExtars
									.getDrawable(resId));

						} catch (Exception e2) {
							bgSlide.setImageDrawable(null);
						} finally {
							System.gc();
						}

					} finally {
						System.gc();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each call makes a new adapter and listener. The pager opens on page 1, the page with clock,
	 * date and slide button, and selecting any other page finishes the activity. For example, a
	 * swipe to page 0 calls onPageSelected(0), and that calls finish().
	 */
	private void setScreenLock() {
		mAdapter = new LockerAdapter(getSupportFragmentManager(),
				getApplicationContext());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(1);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				if (arg0 != 1) {
					finish();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Empty body, so Back does not close the locker.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		// The pager is rebuilt on every resume, not once in onCreate.
		setScreenLock();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops call-state callbacks. The listener is null if onCreate's setup threw before
		// assigning it.
		if (phoneStateListener != null) {
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes these keys so this activity gives them no default handling. Any
		// other key returns false.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_POWER
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_CAMERA
				|| keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Power and volume-down go through normal dispatch, while Home is consumed here before
		// dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_POWER
				|| event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
				|| event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
			return super.dispatchKeyEvent(event);
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Assigns the whole flag set rather than adding to it. This clears FLAG_DISMISS_KEYGUARD set
	 * earlier in onCreate until onResume adds it back.
	 */
	private void setScreenOff() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
		getWindow().setAttributes(params);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	/**
	 * Keeps LockerService in step with calls: idle starts it, and off-hook stops it and closes the
	 * locker. Ringing reaches default and changes nothing.
	 */
	class StateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				startService(new Intent(LockerActivity.this,
						LockerService.class));
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				stopService(new Intent(LockerActivity.this,
						LockerService.class));
				finish();
				break;
			default:
				break;
			}
		}
	}
}
