/*
 * Downloads a theme feed in the background, parses its XML into ThemePageInfo items and hands them
 * to the adapter on the UI thread. The caller sets rootView and contentAdapter before execute and
 * passes the feed URL. onPreExecute shows the progress bar, doInBackground stores the parsed list,
 * and onPostExecute adds the items with one random theme first, or shows the network alert when
 * the list is null.
 */
package com.telbetra.android.kittylock.animate.store.theme;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telbetra.android.kittylock.animate.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ThemePageLoader extends AsyncTask<String, String, String> {

	public ArrayList<ThemePageInfo> contentList;
	public ThemePageAdapter contentAdapter;
	public Activity activity;
	private ProgressBar bar;
	public View rootView;
	private TextView txtAlertNetwork;
	
	private static final String LOG_TAG = "MainPageLoader";
	private static final boolean LOG_DEBUG = false;

	@Override
	protected String doInBackground(String... params) {
		// Only params[0] is read; a download or parse failure leaves contentList null, which later
		// shows the network alert.
		contentList = getFeedByXml(params[0]);
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		bar = (ProgressBar)rootView.findViewById(R.id.progressBar1);
		bar.setVisibility(View.VISIBLE);
		txtAlertNetwork = (TextView)rootView.findViewById(R.id.txtAlertNetwork);
		txtAlertNetwork.setVisibility(View.GONE);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		bar.setVisibility(View.GONE);
		if (contentList != null) {
			if (contentList.size() > 0) {
				contentAdapter.notifyDataSetChanged();
				int size = contentList.size();
				int tmpRandom =0;
				// A randomly chosen theme goes first, the rest follow in order
				for (int i = 0; i < size ; i++) {
					if (i == 0) {
						int min = 0;
						int max = size -1;
						Random r = new Random();
						// nextInt(max - min + 1) + min reduces to nextInt(size), an index from 0
						// to size - 1. With three themes and tmpRandom 1, the adapter receives
						// item 1, then items 0 and 2, because the index already added is skipped.
						tmpRandom = r.nextInt(max - min + 1) + min;
						contentAdapter.add(contentList.get(tmpRandom));
					}
					if (tmpRandom != i) contentAdapter.add(contentList.get(i));
					
				}
			} 
			// Also reached when the feed parsed but held no theme, leaving the adapter empty and
			// the alert hidden.
			contentAdapter.notifyDataSetChanged();
		} else {
			txtAlertNetwork.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	/**
	 * The most recent start or end tag name decides which field a non-blank text node fills in the
	 * theme currently open; text outside a theme is ignored. Each theme is appended when its end
	 * tag is seen. Any exception, including a null stream from getUrlData, makes the whole result
	 * null rather than a partial list.
	 */
	private ArrayList<ThemePageInfo> getFeedByXml(String urlToRssFeed) {
		try {
			ThemePageInfo item = null;
			boolean isItem = false;
			String tag = "";
			XmlPullParserFactory parserCreator = XmlPullParserFactory
					.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();

			parser.setInput(new InputStreamReader(getUrlData(urlToRssFeed)));

			publishProgress("Parsing...");
			int parserEvent = parser.getEventType();
			ArrayList<ThemePageInfo> itemList = new ArrayList<ThemePageInfo>();
			while (parserEvent != XmlPullParser.END_DOCUMENT) {

				switch (parserEvent) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if (tag.compareTo("theme") == 0) {
						item = new ThemePageInfo();
						isItem = true;
					}
					break;
				case XmlPullParser.TEXT:

					String strText = parser.getText();
					if (strText.trim().length() == 0)
						break;

					if (isItem) {
						if (tag.compareTo("name") == 0) {
							item.setName(strText);
						}
						
						if (tag.compareTo("image_url") == 0) {
							item.setImage_url(strText);
						}
						
						if (tag.compareTo("content_url") == 0) {
							item.setContent_url(strText);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					if (tag.compareTo("theme") == 0) {
						itemList.add(item);
						isItem = false;
					}
					break;

				}

				parserEvent = parser.next();
			}

			return itemList;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the response body stream of a GET request, or null when building the URL or
	 * executing the request throws.
	 */
	public InputStream getUrlData(String url) {
		InputStream inpt = null;

		try {
			final DefaultHttpClient client = new DefaultHttpClient();
			HttpGet method = new HttpGet(new URI(url));
			HttpResponse res = client.execute(method);
			inpt = res.getEntity().getContent();
		} catch (Exception e) {
		}
		return inpt;
	}
}
