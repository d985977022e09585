/*
 * Extends FragmentPagerAdapter, which calls getItem only when it holds no fragment for a position
 * yet. getCount keeps positions at 0 and 1.
 */
package com.telbetra.android.kittylock.animate;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The two pages of MainActivity: settings, then store.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Every position other than 0 falls through to the store page, so the count of 2 is the
		// only thing that keeps positions in range.
		if (position == 0) {
			return new SettingsFragment();
		}
		return new StoreFragment();
	}

	@Override
	public int getCount() {
		return 2;
	}
}
