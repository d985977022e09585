/*
 * Robolectric tests of the store inside MainActivity. They open it with the Store button, switch
 * its four pages by tapping a tab and by swiping, rebuild it after a detach and an attach, and
 * load each page's list from StoreServer. StorePurchaseTest reuses openStore and loadedPage so
 * that it starts from the same store screen. Pages load their feeds after they are shown, so
 * loadedPage waits for the progress bar to hide before it returns the list or grid. Tests that
 * start a server have it stopped in stopServer after the test.
 */
package com.telbetra.android.kittylock.animate.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telbetra.android.kittylock.animate.MainActivity;
import com.telbetra.android.kittylock.animate.R;
import com.telbetra.android.kittylock.animate.StoreFragment;
import com.telbetra.android.kittylock.animate.TestSupport;
import com.telbetra.android.kittylock.animate.store.theme.ThemePageInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class StorePagesTest {
	/**
	 * This stays null unless a test starts the server; the network-alert test depends on there
	 * being none.
	 */
	private StoreServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Starts the app and taps Store, as a person does. */
	static MainActivity openStore() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btStore).performClick();
		return main;
	}

	/** The list or grid of a store page, once its feed has loaded. */
	static AbsListView loadedPage(MainActivity main, int page) throws Exception {
		// Uses the same android:switcher:<pager id>:<position> tags. Position 1 of the main pager
		// holds the store fragment, and the store's own pages live in its child fragment manager.
		Fragment store = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":1");
		final View root = store.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewPagerStore + ":" + page).getView();
		// A hidden progress bar marks the end of loading whether it succeeded or not; the
		// network-alert test relies on the bar also hiding after a failure.
		TestSupport.waitFor(() -> root.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		// The theme page is a grid and the other pages are lists, each with its own view id.
		return (AbsListView) root.findViewById(page == StoreFragment.PAGE_THEME ? R.id.gridview : R.id.listview);
	}

	private static int tabImage(View store, int tab) {
		return shadowOf(((ImageButton) store.findViewById(tab)).getDrawable()).getCreatedFromResId();
	}

	private static void drag(View view, int action, float x, long downTime, long time) {
		// Every event uses y = 100 and the same downTime, so the ViewPager treats the down, the
		// moves and the up as one gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, 100, 0));
	}

	@Test
	public void tappingOrSwipingShowsAPageAndHighlightsOnlyItsTab() {
		MainActivity main = openStore();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPagerStore);
		// There are four pages, and tab0 starts highlighted because the store opens on page 0.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(R.drawable.tab_screenlock_down, tabImage(main.getWindow().getDecorView(), R.id.tab0));

		main.findViewById(R.id.tab2).performClick();
		assertEquals(StoreFragment.PAGE_WALLPAPER, pager.getCurrentItem());
		View store = main.getWindow().getDecorView();
		assertEquals(R.drawable.tab_screenlock_normal, tabImage(store, R.id.tab0));
		assertEquals(R.drawable.tab_theme_normal, tabImage(store, R.id.tab1));
		assertEquals(R.drawable.tab_wallpaper_down, tabImage(store, R.id.tab2));
		assertEquals(R.drawable.tab_sticker_normal, tabImage(store, R.id.tab3));

		// a swipe to the left, once the tap's scroll has ended: down, moves, up
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long down = SystemClock.uptimeMillis();
		// For a pager 1000 px wide, the down is at 900, the moves reach 750, 600, 450, 300 and 150
		// at 10 ms steps, and the up is at 150. That is a 750 px leftward drag in 60 ms, which
		// must advance from the wallpaper page to the sticker page.
		float x = pager.getWidth() * 0.9f;
		drag(pager, MotionEvent.ACTION_DOWN, x, down, down);
		for (int i = 1; i <= 5; i++) {
			drag(pager, MotionEvent.ACTION_MOVE, x - i * pager.getWidth() * 0.15f, down, down + i * 10);
		}
		drag(pager, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.75f, down, down + 60);
		assertEquals(StoreFragment.PAGE_STICKER, pager.getCurrentItem());
		assertEquals(R.drawable.tab_wallpaper_normal, tabImage(store, R.id.tab2));
		assertEquals(R.drawable.tab_sticker_down, tabImage(store, R.id.tab3));
	}

	@Test
	public void storePagesShowAgainWhenTheStoreIsDetachedAndAttached() throws Exception {
		MainActivity main = openStore();
		FragmentManager fm = main.getSupportFragmentManager();
		Fragment store = fm.findFragmentByTag("android:switcher:" + R.id.viewPager + ":1");
		fm.beginTransaction().detach(store).commit();
		// executePendingTransactions runs each commit at once, so the view is torn down and
		// rebuilt before the check.
		fm.executePendingTransactions();
		fm.beginTransaction().attach(store).commit();
		fm.executePendingTransactions();
		ViewPager pager = (ViewPager) store.getView().findViewById(R.id.viewPagerStore);
		// Finding the theme grid inside the rebuilt pager shows that the child pages came back.
		assertNotNull(pager.findViewById(R.id.gridview));
	}

	@Test
	public void packagePagesListTheStandInsPackagesOfTheirKind() throws Exception {
		server = StoreServer.start(80);
		MainActivity main = openStore();
		// Each page's rows are stored as title and price pairs, so a page with n rows has 2n
		// entries. Index 1 is null because none of the three visited page constants equals 1.
		String[][] expected = {
				{ "Pink Kitty", "Free", "Starry Night", "$1.99" }, null,
				{ "Kitty Garden", "Free", "Ocean Day", "$0.99" },
				{ "Kitty Bows", "Free" } };
		for (int page : new int[] { StoreFragment.PAGE_SCREEN_LOCK, StoreFragment.PAGE_WALLPAPER, StoreFragment.PAGE_STICKER }) {
			final AbsListView list = loadedPage(main, page);
			ListAdapter adapter = list.getAdapter();
			assertEquals(expected[page].length / 2, adapter.getCount());
			for (int i = 0; i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, list);
				// Titles may contain non-breaking spaces, which are mapped to plain spaces before
				// comparing.
				assertEquals(expected[page][2 * i], ((TextView) row.findViewById(R.id.content_title)).getText().toString().replace('\u00a0', ' '));
				assertEquals(expected[page][2 * i + 1], ((TextView) row.findViewById(R.id.content_price)).getText().toString());
			}
		}
		final AbsListView screenLocks = loadedPage(main, StoreFragment.PAGE_SCREEN_LOCK);
		// Thumbnails load after the list does, so the test waits until the first visible row's
		// image is set.
		TestSupport.waitFor(() -> screenLocks.getChildCount() > 0
				&& ((ImageView) screenLocks.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable() != null);
	}

	@Test
	public void packagePageShowsTheNetworkAlertWithTheStandInDown() throws Exception {
		// No server is started here, so the feed request fails and the page must show its network
		// alert instead of rows.
		MainActivity main = openStore();
		// The alert sits beside the list under the same parent view.
		View root = (View) loadedPage(main, StoreFragment.PAGE_SCREEN_LOCK).getParent();
		assertEquals(View.VISIBLE, root.findViewById(R.id.txtAlertNetwork).getVisibility());
	}

	@Test
	public void themePageShowsTheThemeImagesAndOpensAThemesLink() throws Exception {
		server = StoreServer.start(80);
		MainActivity main = openStore();
		final AbsListView grid = loadedPage(main, StoreFragment.PAGE_THEME);
		assertEquals(2, grid.getAdapter().getCount());
		// the loader puts a randomly chosen theme first
		ThemePageInfo shown = (ThemePageInfo) grid.getAdapter().getItem(1);
		assertTrue(shown.getName().equals("Apple Theme") || shown.getName().equals("Ribbon Theme"));
		// The title shown in the grid cell comes from the same ThemePageInfo that the adapter
		// returns.
		assertEquals(shown.getName(), ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.content_title)).getText().toString());
		TestSupport.waitFor(() -> grid.getChildCount() > 0 && ((ImageView) grid.getChildAt(0).findViewById(R.id.txtImage)).getDrawable() != null);

		// Clicks position 1 with id 1, the item checked above, so the opened link must be that
		// theme's content URL.
		grid.performItemClick(null, 1, 1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertNotNull(shown.getContent_url());
		assertEquals(shown.getContent_url(), open.getDataString());
	}
}
