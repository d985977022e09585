/*
 * Each instance carries its page index in its arguments. onCreateView reads that index and builds
 * either a grid of ThemePageInfo items or a list of MainPageInfo items. It then hands the root
 * view, the adapter and the same empty list the adapter was built on to a loader task that fetches
 * FEED_URLS[page]. Because adapter and loader share one list object, the loader fills the very
 * list the adapter reads.
 */
package com.telbetra.android.kittylock.animate.store;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.telbetra.android.kittylock.animate.R;
import com.telbetra.android.kittylock.animate.StoreFragment;
import com.telbetra.android.kittylock.animate.store.theme.ThemePageAdapter;
import com.telbetra.android.kittylock.animate.store.theme.ThemePageInfo;
import com.telbetra.android.kittylock.animate.store.theme.ThemePageLoader;

import java.util.ArrayList;

/**
 * One store page. The theme page is a grid of the theme feed that opens a theme's content_url;
 * the others list the packages of their kind and open them in the store activities.
 */
public class StorePageFragment extends Fragment {
	private static final String LOG_TAG = "StorePageFragment";
	private static final boolean IS_DEBUG = false;

	private static final String STORE_URL = "http://store.example/HelloKittyAndroidStoreServer/";
	/**
	 * Feed of each page, indexed by StoreFragment.PAGE_*.
	 */
	private static final String[] FEED_URLS = {
			STORE_URL + "GetPackageList?kind=screenlock",
			STORE_URL + "GetThemeList",
			STORE_URL + "GetPackageList?kind=wallpaper",
			STORE_URL + "GetPackageList?kind=sticker" };

	/**
	 * The page goes into the arguments Bundle rather than a field, so the index survives when the
	 * system recreates the fragment from saved state.
	 */
	public static StorePageFragment newInstance(int page) {
		StorePageFragment fragment = new StorePageFragment();
		Bundle data = new Bundle();
		data.putInt("page", page);
		fragment.setArguments(data);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// page chooses both the layout branch and the feed, so it must lie in 0..3. A larger value
		// would throw when FEED_URLS is indexed.
		final int page = getArguments().getInt("page");
		if (page == StoreFragment.PAGE_THEME) {
			View rootView = inflater.inflate(R.layout.fragment_store_theme, container, false);
			GridView gridView = (GridView) rootView.findViewById(R.id.gridview);
			ArrayList<ThemePageInfo> themes = new ArrayList<ThemePageInfo>();
			ThemePageAdapter adapter = new ThemePageAdapter(getActivity(), R.layout.gridview_content_layout, themes, gridView);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					ThemePageInfo info = (ThemePageInfo) a.getItemAtPosition(position);
					// Hands the theme's content_url to whichever app handles ACTION_VIEW for it.
					// No in-app detail screen is involved.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getContent_url())));
				}
			});

			ThemePageLoader loader = new ThemePageLoader();
			loader.rootView = rootView;
			loader.activity = getActivity();
			loader.contentAdapter = adapter;
			loader.contentList = themes;
			// Each call to onCreateView starts a fresh loader, so a recreated view fetches the
			// feed again instead of reusing earlier results.
			loader.execute(FEED_URLS[page]);
			return rootView;
		}

		View rootView = inflater.inflate(R.layout.fragment_store_list, container, false);
		ListView listView = (ListView) rootView.findViewById(R.id.listview);
		ArrayList<MainPageInfo> packages = new ArrayList<MainPageInfo>();
		MainPageAdapter adapter = new MainPageAdapter(getActivity(), R.layout.listview_content_layout, packages, listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Every list page other than the screen-lock page, including the sticker page,
				// opens StoreWallpaperActivity.
				Class<?> detail = page == StoreFragment.PAGE_SCREEN_LOCK ? StoreScreenLockActivity.class : StoreWallpaperActivity.class;
				Intent itemintent = new Intent(getActivity(), detail);
				Bundle b = new Bundle();
				// The item is wrapped in a Bundle stored under EXTRA_INTENT. The receiving
				// activity therefore has to read it with getBundleExtra and then
				// getSerializable("MainPageInfo").
				b.putSerializable("MainPageInfo", (MainPageInfo) a.getItemAtPosition(position));
				itemintent.putExtra(Intent.EXTRA_INTENT, b);
				startActivity(itemintent);
			}
		});

		MainPageLoader loader = new MainPageLoader();
		loader.rootView = rootView;
		loader.activity = getActivity();
		loader.contentAdapter = adapter;
		loader.contentList = packages;
		loader.execute(FEED_URLS[page]);
		return rootView;
	}
}
