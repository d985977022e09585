/*
 * Builds MainActivity with Robolectric and checks three things: the header buttons move the pager
 * between pages 0 and 1, each click swaps the over and under backgrounds of both buttons, and a
 * touch on the pager itself is refused.
 */
package com.telbetra.android.kittylock.animate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.telbetra.android.util.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Returns the drawable resource id the background was created from, so the assertions compare
	 * resource ids rather than Drawable objects.
	 */
	private static int background(ImageButton button) {
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	@Test
	public void headerButtonsSwitchPagesAndSwipingDoesNot() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		CustomViewPager pager = (CustomViewPager) activity.findViewById(R.id.viewPager);
		ImageButton btSetting = (ImageButton) activity.findViewById(R.id.btSetting);
		ImageButton btStore = (ImageButton) activity.findViewById(R.id.btStore);
		assertEquals(0, pager.getCurrentItem());

		btStore.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.h_store_over, background(btStore));
		assertEquals(R.drawable.h_settings_under, background(btSetting));

		btSetting.performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(R.drawable.h_settings_over, background(btSetting));
		assertEquals(R.drawable.h_store_under, background(btStore));

		long now = SystemClock.uptimeMillis();
		// A synthetic ACTION_DOWN at (400, 300). With swiping disabled, both the intercept and the
		// touch handler must return false.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 300, 0);
		assertFalse(pager.onInterceptTouchEvent(down));
		assertFalse(pager.onTouchEvent(down));
		// The page is still 0 from the preceding settings click, which shows the touch did not
		// move it.
		assertEquals(0, pager.getCurrentItem());
	}
}
