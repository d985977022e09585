/*
 * Hosts a two-page pager, with settings at index 0 and store at index 1, filled by
 * TabsPagerAdapter, plus a header button for each page. Clicking a button swaps both buttons'
 * backgrounds to mark the chosen one and moves the pager. onPageSelected applies the same
 * backgrounds, so the header matches the page however the page changes.
 */
package com.telbetra.android.kittylock.animate;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.telbetra.android.util.CustomViewPager;

public class MainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

	/**
	 * These indexes go straight to setCurrentItem, so they address the adapter's pages by
	 * position.
	 */
	private static final int PAGE_SETTINGS = 0;
	private static final int PAGE_STORE = 1;
	private CustomViewPager viewPager;
	private TabsPagerAdapter mAdapter;
	private ImageButton btSettings, btStore;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		// Initilization
		viewPager = (CustomViewPager) findViewById(R.id.viewPager);

		mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
		// Registering this activity routes page changes into onPageSelected, which keeps the
		// header backgrounds in step with the page that ends up selected.
		viewPager.setOnPageChangeListener(this);
		viewPager.setPagingEnabled(false);

		/* click button setting */
		btSettings = (ImageButton) findViewById(R.id.btSetting);
		btSettings.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				btSettings.setBackgroundResource(R.drawable.h_settings_over);
				btStore.setBackgroundResource(R.drawable.h_store_under);
				viewPager.setCurrentItem(PAGE_SETTINGS);
			}
		});

		/* click button store */
		btStore = (ImageButton) findViewById(R.id.btStore);
		btStore.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				btSettings.setBackgroundResource(R.drawable.h_settings_under);
				btStore.setBackgroundResource(R.drawable.h_store_over);
				viewPager.setCurrentItem(PAGE_STORE);
			}
		});
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int page) {
		// Only the two known indexes change the header; any other index leaves both backgrounds as
		// they are.
		if (page == PAGE_SETTINGS) {
			btSettings.setBackgroundResource(R.drawable.h_settings_over);
			btStore.setBackgroundResource(R.drawable.h_store_under);
		} else if (page == PAGE_STORE) {
			btSettings.setBackgroundResource(R.drawable.h_settings_under);
			btStore.setBackgroundResource(R.drawable.h_store_over);
		}
	}
}
