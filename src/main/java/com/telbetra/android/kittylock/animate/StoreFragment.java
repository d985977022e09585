/*
 * Shows a four-page store pager with a row of four image-button tabs above it. Tapping a tab moves
 * the pager to that page, and every page change, whether by tap or swipe, comes back through
 * onPageSelected to setTab. setTab repaints all four tabs from two drawable arrays so only the
 * current one looks pressed. The tab list and the drawable arrays are built in onCreateView, so
 * setTab depends on that having run, and onDestroyView recycles the arrays.
 */
package com.telbetra.android.kittylock.animate;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.telbetra.android.kittylock.animate.store.StorePagerAdapter;
import com.telbetra.android.util.CustomViewPager;

import java.util.ArrayList;

public class StoreFragment extends Fragment implements ViewPager.OnPageChangeListener, Animation.AnimationListener
{
	private final static String LOG_TAG = StoreFragment.class.getSimpleName();
	private final static boolean IS_DEBUG = false;

	/**
	 * Page numbers double as pager positions and tab indexes, so tab i, page i and drawable index
	 * i always refer to the same section.
	 */
	public static final int PAGE_SCREEN_LOCK = 0;
    public static final int PAGE_THEME = 1;
    public static final int PAGE_WALLPAPER = 2;
    public static final int PAGE_STICKER = 3;
    
	private FragmentActivity activity;
	private CustomViewPager viewPager;
	private StorePagerAdapter mAdapter;
	
	/**
	 * Holds whichever button the setup loop handled last; the per-tab references live in tabList.
	 */
	private ImageButton tab;
	/**
	 * tabNormal supplies the unselected image and tabDown the pressed image for each tab index.
	 */
	private TypedArray tabNormal, tabDown;
	private ArrayList<ImageButton> tabList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
	{
    	super.onActivityCreated(savedInstanceState);
    }
   
	@Override
    public void onAttach(Activity activity)
	{
        super.onAttach(activity);
    }
  
	@Override
    public void onStart() 
	{
        super.onStart();
    }
 
	@Override
    public void onResume()
	{
        super.onResume();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	View rootView = inflater.inflate(R.layout.fragment_store, container, false);
    	activity = getActivity();
    	viewPager = (CustomViewPager)rootView.findViewById(R.id.viewPagerStore);
    	// With four pages, a limit of 3 keeps every other page within range of the current one, so
    	// all four stay created while the user switches between them.
    	viewPager.setOffscreenPageLimit(3);
    	// The child fragment manager nests any fragments the adapter adds under this fragment
    	// rather than under the activity.
    	mAdapter = new StorePagerAdapter(getChildFragmentManager());
    	viewPager.setAdapter(mAdapter);
    	// Listening here keeps the tab images in step when the user swipes instead of tapping.
    	viewPager.setOnPageChangeListener(this);
    	viewPager.setPagingEnabled(true);
    	
    	// Both arrays are indexed by tab position and are recycled in onDestroyView.
    	tabNormal = this.getResources().obtainTypedArray(R.array.menu_normal);
    	tabDown = this.getResources().obtainTypedArray(R.array.menu_down);
    	
    	// Must match the four page constants and the length of both drawable arrays, since setTab
    	// indexes 0..3 directly.
    	int tabAmount = 4;
    	tabList = new ArrayList<ImageButton>();
    	// tab buttons are looked up by their ids "tab0".."tab3"
    	for(int i = 0; i < tabAmount; i++)
    	{
    		// Ids are resolved by name at runtime; a name with no matching id yields 0.
    		int resId = this.getResources().getIdentifier("tab" + i, "id", activity.getPackageName());
    		tab = (ImageButton)rootView.findViewById(resId);
    		tabList.add(tab);
    		// Only the first tab starts pressed because the pager opens on page 0; the others keep
    		// the image set in the layout.
    		if(i == 0)
    		{
    		tab.setImageDrawable(tabDown.getDrawable(0));
    		}
    		// A fresh final copy per iteration lets each listener capture its own index, so tab2
    		// always jumps to page 2.
    		final int page = i;
    		tab.setOnClickListener(new View.OnClickListener() 
    		{
				
				@Override
				public void onClick(View v) 
				{
					// Changing the page fires onPageSelected, which repaints the tabs; tapping the
					// tab already shown selects nothing new.
					viewPager.setCurrentItem(page);
					
				}
			});
    	}
    
        return rootView;
    }
    
    /**
     * Gives the tab matching page its pressed image and every other tab its normal one. For
     * example, page 2 leaves tab 2 on tabDown and tabs 0, 1 and 3 on tabNormal. A page outside
     * 0..3 matches no branch and leaves all images as they were.
     */
    protected void setTab(int page)
    {
    	if(page == PAGE_SCREEN_LOCK)
    	{
    		tabList.get(0).setImageDrawable(tabDown.getDrawable(0));
            tabList.get(1).setImageDrawable(tabNormal.getDrawable(1));
            tabList.get(2).setImageDrawable(tabNormal.getDrawable(2));
            tabList.get(3).setImageDrawable(tabNormal.getDrawable(3));
    	}
    	if(page == PAGE_THEME)
    	{
    		tabList.get(0).setImageDrawable(tabNormal.getDrawable(0));
            tabList.get(1).setImageDrawable(tabDown.getDrawable(1));
            tabList.get(2).setImageDrawable(tabNormal.getDrawable(2));
            tabList.get(3).setImageDrawable(tabNormal.getDrawable(3));
    	}
    	if(page == PAGE_WALLPAPER)
    	{
    		tabList.get(0).setImageDrawable(tabNormal.getDrawable(0));
            tabList.get(1).setImageDrawable(tabNormal.getDrawable(1));
            tabList.get(2).setImageDrawable(tabDown.getDrawable(2));
            tabList.get(3).setImageDrawable(tabNormal.getDrawable(3));
    	}
    	if(page == PAGE_STICKER)
    	{
    		tabList.get(0).setImageDrawable(tabNormal.getDrawable(0));
            tabList.get(1).setImageDrawable(tabNormal.getDrawable(1));
            tabList.get(2).setImageDrawable(tabNormal.getDrawable(2));
            tabList.get(3).setImageDrawable(tabDown.getDrawable(3));
    	}
    }

	@Override
	public void onPageScrollStateChanged(int arg0) 
	{
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) 
	{
		
	}

	@Override
	public void onPageSelected(int page)
	{
        // page is the new pager position, which lines up with the tab index.
        setTab(page);
	}

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		// The arrays are released with the view; the next onCreateView obtains fresh ones before
		// setTab can use them again.
		tabNormal.recycle();
		tabDown.recycle();
	}
	
	@Override
	public void onAnimationEnd(Animation animation) 
	{
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) 
	{
		
	}

	@Override
	public void onAnimationStart(Animation animation) 
	{
		
	}
	
}
