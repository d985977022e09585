/*
 * Builds the list of installed lock screen packages and hands them to an adapter, using an
 * AsyncTask so the package scan runs off the UI thread. The caller sets activity, contentAdapter
 * and activePackageName before execute(). onPreExecute shows the progress bar. doInBackground
 * queries activities for ACTION_MAIN with the custom category and keeps those whose package has
 * the expected prefix. For each one it reads the package's own ic_preview drawable and app_name
 * string. onPostExecute hides the bar and appends the collected MyScreenInfo rows to the adapter.
 */
package com.telbetra.android.kittylock.animate.myscreen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.telbetra.android.kittylock.animate.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyScreenLoader extends AsyncTask<String, String, String> {
	private final static String LOG_TAG = "ThemeLoader";
	private final static String QUERY_PACKAGE_NAME = "com.telbetra.android.kittylock";

	private final static boolean LOG_DEBUG = false;

	/**
	 * Set by the caller before execute(); onPreExecute dereferences activity, so a null value
	 * fails at once.
	 */
	public Activity activity;
	public ArrayList<MyScreenInfo> contentList;
	public MyScreenAdapter contentAdapter;
	public String activePackageName;

	private ProgressBar bar;

	@Override
	protected String doInBackground(String... params) {
		getListTheme();
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		bar = (ProgressBar) activity.findViewById(R.id.progressBar1);
		bar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		bar.setVisibility(View.GONE);

		// contentList is null or empty when the scan failed early or found nothing; the adapter is
		// then only notified, with no rows added.
		if (contentList != null && contentList.size() > 0) {
			contentAdapter.notifyDataSetChanged();
			for (int i = 0; i < contentList.size(); i++) {
				contentAdapter.add(contentList.get(i));
			}
		}
		contentAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	private void getListTheme() {
		// An exception not caught per package ends the scan; contentList then holds the entries
		// added so far, or is null if the failure came before it was created.
		try {
			PackageManager pm = activity.getPackageManager();

			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory("com.telbetra.android.LOCKSCREEN");
			List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent,
					0);

			// Sorting by display label sets the order the rows appear in the adapter.
			Collections.sort(pkgAppsList,
					new ResolveInfo.DisplayNameComparator(pm));
			contentList = new ArrayList<MyScreenInfo>();

			for (ResolveInfo info : pkgAppsList) {
				String pkgName = info.activityInfo.packageName;
				String activityName = info.activityInfo.name;

				// A prefix match also keeps a package whose name equals the prefix itself.
				if (pkgName.startsWith(QUERY_PACKAGE_NAME)) {
					try {
						final ComponentName name = new ComponentName(pkgName,
								activityName);
						final ActivityInfo activityInfo = pm.getActivityInfo(
								name, 0);
						final Resources resExtars = pm
								.getResourcesForApplication(activityInfo.applicationInfo);

						// getIdentifier returns 0 for a missing resource, and getDrawable(0) then
						// throws Resources.NotFoundException, so that package is skipped below.
						int resId = resExtars.getIdentifier("ic_preview",
								"drawable", pkgName);
						Drawable dr = resExtars.getDrawable(resId);

						int resId2 = resExtars.getIdentifier("app_name",
								"string", pkgName);
						final String appName = resExtars.getString(resId2);

						MyScreenInfo themeInfo = new MyScreenInfo();
						// Strips the package prefix, e.g. activity "com.a.b.Main" in package
						// "com.a.b" becomes "Main".
						themeInfo.setClassName(activityName.replace(
								pkgName + ".", ""));
						themeInfo.setPackageName(pkgName);

						themeInfo.setImage(dr);
						themeInfo.setAppName(appName);
						if (activePackageName != null
								&& activePackageName.equals(pkgName)) {
							themeInfo.setActive(true);
						}

						contentList.add(themeInfo);
					} catch (android.content.pm.PackageManager.NameNotFoundException ex) {
						continue;
					} catch (Resources.NotFoundException ex) {
						continue;
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
