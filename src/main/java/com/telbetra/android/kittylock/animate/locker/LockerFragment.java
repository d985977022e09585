/*
 * One locker page: an empty page, or, when "isShowText" is true, a slide button plus the current
 * time and date drawn as bitmaps. Theme resources come from the package saved in preferences with
 * no fallback. An uninstalled package leaves resExtars null, so slide images and font color stay
 * unset. Touches on the slide button swap between the theme's "slide" and "slide_down" images,
 * preferring "anim_"-prefixed frame animations. Time and date are drawn once in onCreateView, so
 * they do not advance while the page lives.
 */
package com.telbetra.android.kittylock.animate.locker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telbetra.android.kittylock.animate.R;
import com.telbetra.android.kittylock.animate.SettingsFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LockerFragment extends Fragment {
	private static final String LOG_TAG = "LockerFragment";
	private static final boolean IS_DEBUG = false;

	private View viewLockScreen;
	private Context context;
	private boolean isShowText;
	private ImageView txtClock;
	private ImageView txtDate;
	private ImageButton imgSlide;
	private Resources resExtars;
	private String packageNameLS;
	private String fontColor;
	/**
	 * Last touch action that changed the slide image, with -1 meaning none yet. For DOWN, MOVE,
	 * MOVE, UP the image reloads as slide_down, slide_down, skip, slide.
	 */
	private int eventFlag = -1;

	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		// Expects non-null arguments, which LockerAdapter always sets.
		isShowText = getArguments().getBoolean("isShowText", false);
		viewLockScreen = inflater.inflate(R.layout.layout_lock_screen,
				container, false);

		if (isShowText) {
			settings = context.getSharedPreferences(SettingsFragment.PREFS_NAME,
					Context.MODE_PRIVATE);
			packageNameLS = settings.getString(
					SettingsFragment.KEY_THEME_PACKAGE, context.getPackageName());

			if (packageNameLS != null) {
				try {
					PackageManager packageManager = context
							.getPackageManager();
					try {
						resExtars = packageManager
								.getResourcesForApplication(packageNameLS);
					} catch (PackageManager.NameNotFoundException e) {
					}

				} catch (Exception e) {
				}
			}

			txtClock = (ImageView) viewLockScreen.findViewById(R.id.imgClock);
			txtDate = (ImageView) viewLockScreen.findViewById(R.id.imgDate);

			imgSlide = (ImageButton) viewLockScreen.findViewById(R.id.imgSlide);
			imgSlide.setVisibility(View.VISIBLE);
			imgSlide.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					String imageName = "slide_down";
					boolean isAction = false;

					if (event.getAction() == MotionEvent.ACTION_UP) {
						imageName = "slide";
						isAction = true;
					}

					if (event.getAction() == MotionEvent.ACTION_DOWN
							|| event.getAction() == MotionEvent.ACTION_MOVE) {
						imageName = "slide_down";
						isAction = true;
					}

					// Reloads only when the action differs from the last one that reloaded, so a
					// stream of ACTION_MOVE events loads the image once.
					if (eventFlag != event.getAction() && isAction == true) {
						eventFlag = event.getAction();
						setSlideBar(resExtars, packageNameLS, imageName);

						// False leaves the event unconsumed, so the ImageButton's own touch
						// handling still runs.
						return false;
					}

					return false;
				}
			});

			// Must run before setDateTime, because it sets fontColor, which the text bitmaps use.
			getTheme(packageNameLS);

			boolean enable24Time = settings.getBoolean(
					SettingsFragment.KEY_ENABLE_24TIME, true);
			setDateTime(enable24Time);
		}

		return viewLockScreen;
	}

	/**
	 * Shows the resting "slide" image and reads the theme string "font_color". A missing string
	 * leaves fontColor null, which writeTextOnDrawable turns into grey.
	 */
	private void getTheme(String packageNameLS) {
		if (resExtars != null) {
			setSlideBar(resExtars, packageNameLS, "slide");

			try {
				int resId = resExtars.getIdentifier("font_color", "string",
						packageNameLS);
				fontColor = resExtars.getString(resId);

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Tries "anim_" + imageName as a frame animation started after posting. If that throws, it
	 * tries the plain imageName, and if both fail the image stays as it was. For example,
	 * "slide_down" tries "anim_slide_down" and then "slide_down".
	 */
	private void setSlideBar(Resources resExtars, final String packageNameLS,
			String imageName) {
		try {
			int resId = resExtars.getIdentifier("anim_" + imageName,
					"drawable", packageNameLS);

			imgSlide.setImageDrawable(resExtars.getDrawable(resId));
			imgSlide.post(new Runnable() {
				public void run() {
					AnimationDrawable frameAnimation = (AnimationDrawable) imgSlide
							.getDrawable();
					frameAnimation.start();
				}
			});
		} catch (Exception e) {
			try {
				int resId = resExtars.getIdentifier(imageName, "drawable",
						packageNameLS);
				imgSlide.setImageDrawable(resExtars.getDrawable(resId));
			} catch (Exception ex) {

			}
		}
	}

	private void setDateTime(boolean is24Time) {
		String suffix = "";
		// AM_PM chooses the suffix separately because "hh:mm" prints no marker.
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		int amPm = cal.get(Calendar.AM_PM);
		String formatFrom = "";
		// With 12-hour time the text is like "07:05 PM". With 24-hour time it is "19:05 " with a
		// trailing space, because suffix stays empty.
		if (!is24Time) {
			formatFrom = "hh:mm";
			if (amPm == Calendar.AM) {
				suffix = "AM";
			} else if (amPm == Calendar.PM) {
				suffix = "PM";
			}
		} else {
			formatFrom = "HH:mm";
		}
		SimpleDateFormat sf = new SimpleDateFormat(formatFrom, Locale.getDefault());

		String time = sf.format(cal.getTime());
		// Pixel text sizes chosen by screen width. A 480-wide screen uses 70 for the clock and 30
		// for the date, and each bitmap is that size plus 10 pixels tall.
		int sizeClock = 100;
		int sizeDate = 50;
		DisplayMetrics dm = context.getResources()
				.getDisplayMetrics();

		// Widths above 720 take the largest sizes, 200 and 60.
		if (dm.widthPixels <= 240) {
			sizeClock = 45;
			sizeDate = 15;
		} else if (dm.widthPixels <= 320) {
			sizeClock = 55;
			sizeDate = 20;
		} else if (dm.widthPixels <= 480) {
			sizeClock = 70;
			sizeDate = 30;
		} else if (dm.widthPixels <= 720) {
			sizeClock = 120;
			sizeDate = 40;
		} else {
			sizeClock = 200;
			sizeDate = 60;
		}

		// Loaded from this app's assets on every call, not from the theme package.
		Typeface tf = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Light.ttf");

		Bitmap timeBitmap = writeTextOnDrawable(R.id.imgClock, time + " "
				+ suffix, sizeClock, fontColor, tf);
		try {
			System.gc();
			txtClock.setImageBitmap(timeBitmap);
		} catch (Exception error) {

		} finally {
			if (timeBitmap != null && timeBitmap.isRecycled()) {
				timeBitmap.recycle();
			}
		}
		SimpleDateFormat sf2;
		// Compares locale display names: US gets weekday, month then day, and other locales get
		// weekday, day then month.
		if (Locale.getDefault().getDisplayName().equals(Locale.US.getDisplayName())) {
			sf2 = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());
		} else {
			sf2 = new SimpleDateFormat("EEEE d MMMM", Locale.getDefault());
		}
		String date = sf2.format(cal.getTime());

		Bitmap dateBitmap = writeTextOnDrawable(R.id.imgDate, date, sizeDate,
				fontColor, tf);
		try {
			System.gc();
			txtDate.setImageBitmap(dateBitmap);
		} catch (Exception error) {

		} finally {
			if (dateBitmap != null && dateBitmap.isRecycled()) {
				dateBitmap.recycle();
			}
		}
	}

	/**
	 * @param (Int,
	 *            String, PX, String, Typeface)
	 */
	private Bitmap writeTextOnDrawable(int drawableId, String text,
			int sizePX, String fontColor, Typeface tf) {
		// Draws text centered on a new screen-wide ARGB_4444 bitmap, sizePX + 10 tall; drawableId
		// is not read. Color.parseColor throws IllegalArgumentException for a malformed theme
		// color.
		String strColor = fontColor;
		if (fontColor == null) {
			strColor = "#818181";
		}

		DisplayMetrics dm = context.getResources()
				.getDisplayMetrics();

		Bitmap bm = Bitmap.createBitmap(dm.widthPixels, sizePX + 10,
				Bitmap.Config.ARGB_4444);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor(strColor));
		paint.setTypeface(tf);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(sizePX);

		Rect textRect = new Rect();
		paint.getTextBounds(text, 0, text.length(), textRect);

		Canvas canvas = new Canvas(bm);

		// center text horizontally
		int xPos = (canvas.getWidth() / 2) - 2;

		// center text vertically
		int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint
				.ascent()) / 2));

		// The baseline sits at half height minus the midpoint of ascent and descent. Height 80,
		// ascent -52 and descent 14 give 40 - (-19) = 59.
		canvas.drawText(text, xPos, yPos, paint);

		return bm;
	}
}
