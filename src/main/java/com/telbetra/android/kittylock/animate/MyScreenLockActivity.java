/*
 * Shows a grid of screen themes that MyScreenLoader fills into a list shared with the grid's
 * adapter. Tapping a theme opens SetScreenLockActivity with the theme's ComponentName under
 * request code 1. When that screen reports RESULT_SET_THEME, this activity passes the same result
 * on to its caller and closes, so the caller can refresh its previews.
 */
package com.telbetra.android.kittylock.animate;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.telbetra.android.kittylock.animate.myscreen.MyScreenAdapter;
import com.telbetra.android.kittylock.animate.myscreen.MyScreenInfo;
import com.telbetra.android.kittylock.animate.myscreen.MyScreenLoader;

import java.util.ArrayList;

public class MyScreenLockActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myscreen);

		// set content
		GridView list = (GridView) findViewById(R.id.gridview);
		// The same list instance goes to both the adapter and the loader, so the entries the
		// loader adds are what the grid shows.
		ArrayList<MyScreenInfo> m_themes = new ArrayList<MyScreenInfo>();
		MyScreenAdapter m_adapter = new MyScreenAdapter(this, R.layout.layout_icon_gridview, m_themes);
		list.setAdapter(m_adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				MyScreenInfo themeInfo = (MyScreenInfo) a.getItemAtPosition(position);
				// open detail
				ComponentName comp = new ComponentName(themeInfo.getPackageName(), themeInfo.getPackageName() + "." + themeInfo.getClassName());
				// The class name is taken as relative to the package: package "a.b" with class
				// name "Main" yields the component "a.b.Main", sent as the "theme" extra.
				final Intent itemintent = new Intent(MyScreenLockActivity.this, SetScreenLockActivity.class);

				// set it in the intent
				itemintent.putExtra("theme", comp);
				startActivityForResult(itemintent, 1);
			}
		});

		// start get apps
		MyScreenLoader contentLoader = new MyScreenLoader(); // create the loader
		contentLoader.activity = this; // sets the content view as parameter
		contentLoader.contentAdapter = m_adapter; // sets the adapter as parameter
		contentLoader.contentList = m_themes; // sets the list as parameter
		contentLoader.activePackageName = this.getPackageName(); // sets the active package name as parameter
		contentLoader.execute();
		
		LinearLayout btBack = (LinearLayout) findViewById(R.id.layoutHead);
		btBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// close activity
				finish();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code or result, including the user cancelling on the next screen,
		// leaves this grid open for another choice.
		if (requestCode == 1) {
			if (resultCode == SettingsFragment.RESULT_SET_THEME){
				setResult(SettingsFragment.RESULT_SET_THEME);
				finish();
			}
		}
	}
}
