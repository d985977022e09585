/*
 * Robolectric tests of LockerActivity, the lock screen: they start it, read what it draws and
 * shows, drive its pager and its touch handling, and feed call-state changes through the shadowed
 * TelephonyManager. Drawn text is captured by the RecordingCanvas shadow configured on the class.
 * Its static lists are cleared before each test, so index 0 holds the clock and index 1 holds the
 * date of the lock that was just started. Starting the activity also starts LockerService, and an
 * answered call must finish the activity and stop that service.
 */
package com.telbetra.android.kittylock.animate.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telbetra.android.kittylock.animate.R;
import com.telbetra.android.kittylock.animate.SettingsFragment;
import com.telbetra.android.kittylock.animate.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingCanvas.class)
public class LockerActivityTest {

	@Before
	public void clear() {
		RecordingCanvas.texts.clear();
		RecordingCanvas.paints.clear();
	}

	private static View lockPage(LockerActivity activity) {
		// The tag follows the support FragmentPagerAdapter naming, android:switcher:<pager
		// id>:<position>; position 1 is the page the pager opens on.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
	}

	private static int image(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// One pointer at (10, 10) inside the view; a down and an up alone are enough to switch the
		// slider's image.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	/** The clock drawn between start and now: a minute may turn while the lock starts. */
	private static void assertClockShows(String pattern, Date start) {
		String shown = RecordingCanvas.texts.get(0);
		// The 24-hour text is drawn with one trailing space and the am/pm text with none, so the
		// expected string is padded only when the pattern does not end in a.
		String pad = pattern.endsWith("a") ? "" : " ";
		// Accepting either the start time or the current time covers a minute that turns during
		// startup, for example a start at 10:59:59.9 and drawing at 11:00:00.1.
		assertTrue(shown, shown.equals(new SimpleDateFormat(pattern, Locale.US).format(start) + pad)
				|| shown.equals(new SimpleDateFormat(pattern, Locale.US).format(new Date()) + pad));
	}

	@Test
	public void showsTheThemeClockDateAndSlider() throws Exception {
		Date start = new Date();
		final LockerActivity activity = Robolectric.buildActivity(LockerActivity.class).setup().get();
		assertTrue(((ImageView) activity.findViewById(R.id.imgAnimBg)).getDrawable() instanceof AnimationDrawable);
		assertEquals(R.drawable.slide_bg, image((ImageView) activity.findViewById(R.id.bgSlide)));
		// The screen image arrives after setup, so the test idles the looper until a drawable is
		// set.
		TestSupport.waitFor(() -> ((ImageView) activity.findViewById(R.id.bgScreen)).getDrawable() != null);
		assertEquals(LockerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		assertClockShows("HH:mm", start);
		assertEquals(new SimpleDateFormat("EEEE, MMMM d", Locale.US).format(new Date()), RecordingCanvas.texts.get(1));
		// paints.get(0) is the clock's paint, which must be white and have a typeface set.
		assertEquals(Color.WHITE, RecordingCanvas.paints.get(0).getColor());
		assertNotNull(RecordingCanvas.paints.get(0).getTypeface());
		View page = lockPage(activity);
		assertNotNull(((ImageView) page.findViewById(R.id.imgClock)).getDrawable());
		assertNotNull(((ImageView) page.findViewById(R.id.imgDate)).getDrawable());

		ImageButton slide = (ImageButton) page.findViewById(R.id.imgSlide);
		assertEquals(R.drawable.slide, image(slide));
		// Pressing swaps the slider image to slide_down, and releasing restores slide.
		touch(slide, MotionEvent.ACTION_DOWN);
		assertEquals(R.drawable.slide_down, image(slide));
		touch(slide, MotionEvent.ACTION_UP);
		assertEquals(R.drawable.slide, image(slide));
	}

	@Test
	public void twelveHourClockShowsAmOrPm() {
		// commit() writes synchronously, so the activity built next reads 24-hour time as off.
		RuntimeEnvironment.getApplication().getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putBoolean(SettingsFragment.KEY_ENABLE_24TIME, false).commit();
		Date start = new Date();
		Robolectric.buildActivity(LockerActivity.class).setup();
		assertClockShows("hh:mm a", start);
	}

	@Test
	public void swipingUnlocksAndBackDoesNothing() {
		LockerActivity activity = Robolectric.buildActivity(LockerActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The lock opens on page 1, and page 0 is the unlock target.
		assertEquals(1, pager.getCurrentItem());
		activity.onBackPressed();
		// Back is swallowed, and the activity keeps running.
		assertFalse(activity.isFinishing());
		pager.setCurrentItem(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anAnsweredCallClosesTheLockAndStopsTheService() {
		LockerActivity activity = Robolectric.buildActivity(LockerActivity.class).setup().get();
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// setCallState notifies the registered phone-state listeners, so the activity reacts
		// before the next assertion.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(activity.isFinishing());
		assertEquals(LockerService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void aClosedLockNoLongerAnswersCalls() {
		Robolectric.buildActivity(LockerActivity.class).setup().pause().stop().destroy();
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// After destroy, the same call-state change must not stop the service, which shows that
		// the activity no longer listens.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}
}
