package com.telbetra.android.kittylock.animate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not a test (surefire does not pick it up by name): starts the app
 * in its host as a home screen does, through the manifest's launcher intent, and prints what the
 * first screen shows; then taps Store and prints the store's first page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		final Activity main = Robolectric.buildActivity(start, launch).setup().get();
		System.out.println("== " + launch.getComponent().flattenToShortString());
		print(main.getWindow().getDecorView(), "");

		main.findViewById(R.id.btStore).performClick();
		TestSupport.waitFor(() -> main.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE);
		System.out.println("== after tapping Store");
		print(main.getWindow().getDecorView(), "");
	}

	/** Prints the views a person sees: visible ones, and a pager's current page only. */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line += " \"" + ((TextView) view).getText() + "\"";
		}
		if (view instanceof ImageView) {
			line += image(view, ((ImageView) view).getDrawable());
		}
		line += image(view, view.getBackground());
		if (line.length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + line.trim());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (!(group instanceof ViewPager) || child.getLeft() == ((ViewPager) group).getCurrentItem() * group.getWidth()) {
					print(child, indent + "  ");
				}
			}
		}
	}

	private static String image(View view, Drawable drawable) {
		if (drawable == null) {
			return "";
		}
		int resId = shadowOf(drawable).getCreatedFromResId();
		return " [" + (resId > 0 ? view.getResources().getResourceEntryName(resId) : "image") + "]";
	}
}
