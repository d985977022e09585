/*
 * Robolectric tests of choosing a theme. Before each test a second theme package is faked in the
 * package manager. MainActivity, MyScreenLockActivity and SetScreenLockActivity are then driven by
 * hand: the tests take each started intent and pass results back themselves. At each step they
 * check SharedPreferences, the grid entries and the preview images.
 */
package com.telbetra.android.kittylock.animate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetra.android.kittylock.animate.myscreen.MyScreenInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SetLockScreenTest {
	/**
	 * Package name of the fake theme. Stored preference values and intent extras are compared
	 * against it.
	 */
	private static final String PINK = "com.telbetra.android.kittylock.pink";

	/**
	 * Installs another theme app: a package under com.telbetra.android.kittylock whose launcher
	 * activity has the LOCKSCREEN category, with its own previews and name.
	 */
	@Before
	public void installPinkTheme() {
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = PINK;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PINK;
		// The assertions later expect the name "Share Kitty Lock" for this theme, not this label.
		info.applicationInfo.nonLocalizedLabel = "Pink Kitty";
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(PINK, PINK + ".MainActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory("com.telbetra.android.LOCKSCREEN");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);

		final Resources own = app.getResources();
		// The fake theme's Resources reuse this app's assets and only remap identifier lookups, so
		// every id it returns belongs to this app and loads normally.
		ShadowApplicationPackageManager.resources.put(PINK, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
			@Override
			public int getIdentifier(String name, String defType, String defPackage) {
				if (name.equals("preview_01")) {
					return R.drawable.lock_screen;
				}
				if (name.equals("preview_02")) {
					return R.drawable.home_screen;
				}
				if (name.equals("app_name")) {
					return R.string.share_app_title;
				}
				// Any other name is resolved against this app's own package rather than the
				// requested one.
				return own.getIdentifier(name, defType, own.getResourcePackageName(R.drawable.ic_preview));
			}
		});
	}

	/**
	 * Returns the resource id that an ImageView's current drawable was created from.
	 */
	private static int image(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Opens the same preferences file SettingsFragment names, so the test sees what the activities
	 * stored.
	 */
	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(SettingsFragment.PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Test
	public void pickingAThemeForBothStoresItAndRefreshesSettings() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Before any choice is made, the settings screen shows preview_01.
		assertEquals(R.drawable.preview_01, image(main, R.id.imgScreen));
		main.findViewById(R.id.btSetLockScreen).performClick();
		// Robolectric does not launch the next activity itself. The test takes the started intent
		// and builds the activity from it.
		Intent myScreenIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MyScreenLockActivity.class.getName(), myScreenIntent.getComponent().getClassName());

		final MyScreenLockActivity myScreen = Robolectric.buildActivity(MyScreenLockActivity.class, myScreenIntent).setup().get();
		final GridView grid = (GridView) myScreen.findViewById(R.id.gridview);
		// The grid fills asynchronously. Waiting for exactly two entries means both this app and
		// the pink theme were found, with this app at index 0.
		TestSupport.waitFor(() -> grid.getAdapter().getCount() == 2);
		MyScreenInfo own = (MyScreenInfo) grid.getAdapter().getItem(0);
		MyScreenInfo pink = (MyScreenInfo) grid.getAdapter().getItem(1);
		assertEquals(myScreen.getPackageName(), own.getPackageName());
		assertEquals("Kitty Lock", own.getAppName());
		// This app's own entry is the one marked active at this point.
		assertTrue(own.isActive());
		assertEquals(PINK, pink.getPackageName());
		assertEquals("Share Kitty Lock", pink.getAppName());
		// Passing no recycled view makes getView inflate a fresh cell, so its bindings are checked
		// directly.
		View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals("Share Kitty Lock", ((TextView) cell.findViewById(R.id.txtName)).getText().toString());
		assertEquals(R.drawable.ic_preview, shadowOf(((ImageView) cell.findViewById(R.id.txtImage)).getDrawable()).getCreatedFromResId());

		// Position 1 is the pink theme. The click must start an activity for result whose "theme"
		// extra names the pink package.
		grid.performItemClick(null, 1, 1);
		Intent setIntent = shadowOf(myScreen).getNextStartedActivityForResult().intent;
		assertEquals(PINK, ((ComponentName) setIntent.getParcelableExtra("theme")).getPackageName());

		SetScreenLockActivity set = Robolectric.buildActivity(SetScreenLockActivity.class, setIntent).setup().get();
		// These previews come from the faked resources: preview_01 maps to lock_screen and
		// preview_02 to home_screen.
		assertEquals(R.drawable.lock_screen, image(set, R.id.imgScreen));
		assertEquals(R.drawable.home_screen, image(set, R.id.imgWallpaper));
		// btBoth must store the pink package under both keys, set RESULT_SET_THEME and finish.
		set.findViewById(R.id.btBoth).performClick();
		assertTrue(set.isFinishing());
		assertEquals(SettingsFragment.RESULT_SET_THEME, shadowOf(set).getResultCode());
		assertEquals(PINK, prefs().getString(SettingsFragment.KEY_THEME_PACKAGE, null));
		assertEquals(PINK, prefs().getString(SettingsFragment.KEY_WALLPAPER_PACKAGE, null));

		// Results are delivered by hand, innermost first. MyScreenLockActivity must pass
		// RESULT_SET_THEME on and finish, and then MainActivity must show the pink theme's
		// previews.
		shadowOf(myScreen).receiveResult(setIntent, SettingsFragment.RESULT_SET_THEME, null);
		assertTrue(myScreen.isFinishing());
		assertEquals(SettingsFragment.RESULT_SET_THEME, shadowOf(myScreen).getResultCode());
		shadowOf(main).receiveResult(myScreenIntent, SettingsFragment.RESULT_SET_THEME, null);
		assertEquals(R.drawable.lock_screen, image(main, R.id.imgScreen));
		assertEquals(R.drawable.home_screen, image(main, R.id.imgWallpaper));
	}

	@Test
	public void eachButtonStoresOnlyItsKeyAndCancelStoresNothing() {
		// Built directly instead of through the grid, and carrying only the theme extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetScreenLockActivity.class);
		intent.putExtra("theme", new ComponentName(PINK, PINK + ".MainActivity"));

		// Cancel must leave both preference keys unset.
		Robolectric.buildActivity(SetScreenLockActivity.class, intent).setup().get().findViewById(R.id.btCancel).performClick();
		assertNull(prefs().getString(SettingsFragment.KEY_THEME_PACKAGE, null));
		assertNull(prefs().getString(SettingsFragment.KEY_WALLPAPER_PACKAGE, null));

		// Each button press runs on a fresh activity built from the same intent, while the
		// preferences carry over between them.
		Robolectric.buildActivity(SetScreenLockActivity.class, intent).setup().get().findViewById(R.id.btLockScreen).performClick();
		assertEquals(PINK, prefs().getString(SettingsFragment.KEY_THEME_PACKAGE, null));
		assertNull(prefs().getString(SettingsFragment.KEY_WALLPAPER_PACKAGE, null));

		// Clearing is required here: the theme key stored by btLockScreen would otherwise still be
		// present and make the null check below fail.
		prefs().edit().clear().commit();
		Robolectric.buildActivity(SetScreenLockActivity.class, intent).setup().get().findViewById(R.id.btHomeScreen).performClick();
		assertNull(prefs().getString(SettingsFragment.KEY_THEME_PACKAGE, null));
		assertEquals(PINK, prefs().getString(SettingsFragment.KEY_WALLPAPER_PACKAGE, null));
	}
}
