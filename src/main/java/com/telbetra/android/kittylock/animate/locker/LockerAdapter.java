/*
 * Supplies the two pages of the locker pager, each a new LockerFragment whose "isShowText"
 * argument decides whether it draws clock, date and slide button. Page 1 gets true and page 0 gets
 * false. LockerActivity opens on page 1 and finishes when page 0 is selected. The Context argument
 * is not kept.
 */
package com.telbetra.android.kittylock.animate.locker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * @usage : use for set up each fragment of the viewpager
 * 
 * 
 */

public class LockerAdapter extends FragmentPagerAdapter {

	public LockerAdapter(FragmentManager fm, Context ctx) {
		super(fm);
	}

	@Override
	public int getCount() {
		// Must match the positions LockerActivity's page listener checks. Page 1 is the only page
		// it keeps open.
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment frag = new LockerFragment();
		Bundle data = new Bundle();
		switch (position) { // get item by position
		case 0:
			data.putBoolean("isShowText", false);
			frag.setArguments(data);
			break;
		case 1:
			data.putBoolean("isShowText", true);
			frag.setArguments(data);
			break;
		// Any other position would get a blank page.
		default:
			data.putBoolean("isShowText", false);
			frag.setArguments(data);
			break;
		}
		return frag;
	}
}
