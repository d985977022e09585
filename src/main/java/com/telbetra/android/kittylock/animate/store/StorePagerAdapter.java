/*
 * Passes each position straight to StorePageFragment.newInstance as its page index. The count of 4
 * matches the four entries of that fragment's feed table, which keeps every position in range.
 */
package com.telbetra.android.kittylock.animate.store;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The four store pages, in StoreFragment.PAGE_* order.
 */
public class StorePagerAdapter extends FragmentPagerAdapter {

	public StorePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return StorePageFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		return 4;
	}
}
