/*
 * Robolectric tests that drive MainActivity's settings screen through real clicks and lifecycle
 * calls, then check the results in the settings SharedPreferences, in the shadowed started
 * activities and services, and in the wallpaper captured by WallpaperManagerHostFix. Each test
 * builds a fresh activity with setup(), and both switches are expected to start on. The two
 * lifecycle tests clear the static WallpaperManagerHostFix.lastWallpaper first, because a static
 * value outlives a single test.
 */
package com.telbetra.android.kittylock.animate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.telbetra.android.kittylock.animate.locker.LockerActivity;
import com.telbetra.android.kittylock.animate.locker.LockerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

	/**
	 * Reads the same preferences file that SettingsFragment writes, so the assertions see what the
	 * clicks persisted.
	 */
	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns the drawable resource id that the view's background was created from, read through
	 * the Robolectric drawable shadow; this is how the tests tell the enable image from the
	 * disable image.
	 */
	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void switchesFlipTheirImagesAndPersist() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View locker = activity.findViewById(R.id.btEnableLocker);
		View time24 = activity.findViewById(R.id.btEnable24Time);
		assertEquals(R.drawable.b_enable, background(locker));
		assertEquals(R.drawable.b_enable, background(time24));

		// Each click toggles one switch; the later second click on the locker proves that the
		// toggle works in both directions and rewrites the preference.
		locker.performClick();
		time24.performClick();
		assertEquals(R.drawable.b_disable, background(locker));
		assertEquals(R.drawable.b_disable, background(time24));
		// Each default is the opposite of the expected value, so a missing key fails the assertion
		// instead of passing by default.
		assertFalse(prefs().getBoolean(SettingsFragment.KEY_ENABLE_LOCKER, true));
		assertFalse(prefs().getBoolean(SettingsFragment.KEY_ENABLE_24TIME, true));

		locker.performClick();
		assertEquals(R.drawable.b_enable, background(locker));
		assertTrue(prefs().getBoolean(SettingsFragment.KEY_ENABLE_LOCKER, false));
	}

	@Test
	public void rateOpensTheMarketLinkOrTheWebLinkWhenNoAppAnswers() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.btRate).performClick();
		// Robolectric does not check activity resolution by default, so the first click's intent
		// is recorded as started even though nothing resolves it.
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());

		// Only a browser answers now: the market link fails, the web link opens.
		Uri web = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		// checkActivities(true) makes the shadowed startActivity throw ActivityNotFoundException
		// for any intent without a registered resolver, and only the web intent has one here.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.findViewById(R.id.btRate).performClick();
		// getNextStartedActivity pops from a queue; the first click's intent was consumed above,
		// so this reads the second click's result.
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void shareOpensAChooserWithTheShareText() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.btShare).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.share_app_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, so the share text is
		// checked on the inner intent and not on the chooser.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.getString(R.string.share_app_detail), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aThemeExtraIsStoredUnderBothKeys() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// The theme extra is a ComponentName, and only its package name is expected under both
		// preference keys.
		intent.putExtra("theme", new ComponentName("com.telbetra.android.kittylock.pink", "com.telbetra.android.kittylock.pink.MainActivity"));
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		assertEquals("com.telbetra.android.kittylock.pink", prefs().getString(SettingsFragment.KEY_THEME_PACKAGE, null));
		assertEquals("com.telbetra.android.kittylock.pink", prefs().getString(SettingsFragment.KEY_WALLPAPER_PACKAGE, null));
	}

	@Test
	public void leavingWithTheLockerOnSetsTheWallpaperAndShowsTheLock() {
		WallpaperManagerHostFix.lastWallpaper = null;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.pause().stop().destroy();
		// Destroying with the locker on, which is the default, must reach
		// WallpaperManager.setBitmap, and the host fix shadow records that call.
		assertNotNull(WallpaperManagerHostFix.lastWallpaper);
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(LockerActivity.class.getName(), started.getComponent().getClassName());
		// No stopped-service record means the service was left running.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}

	@Test
	public void leavingWithTheLockerOffStopsTheService() {
		WallpaperManagerHostFix.lastWallpaper = null;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// One click turns the locker off before leaving, which reverses all three outcomes checked
		// in the previous test.
		controller.get().findViewById(R.id.btEnableLocker).performClick();
		controller.pause().stop().destroy();
		assertNull(WallpaperManagerHostFix.lastWallpaper);
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(LockerService.class.getName(), stopped.getComponent().getClassName());
	}
}
