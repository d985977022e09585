/*
 * Downloads a store feed, decrypts it, parses the XML into MainPageInfo items and appends them to
 * an adapter, all as an AsyncTask. The caller sets rootView, activity and contentAdapter, and
 * optionally price, then calls execute(url). On the background thread, connectHttpToString fetches
 * the body with a GET. TrippleDesEncryption.decrypt turns it into XML, and a pull parser builds
 * the items. A null list stands for any failure and makes onPostExecute show the network alert
 * instead of adding rows.
 */
package com.telbetra.android.kittylock.animate.store;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telbetra.android.kittylock.animate.R;
import com.telbetra.android.util.TrippleDesEncryption;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainPageLoader extends AsyncTask<String, String, String> {
	private final static String LOG_TAG = "MainPageLoader";
	private final static boolean LOG_DEBUG = false;

	public ArrayList<MainPageInfo> contentList;
	public MainPageAdapter contentAdapter;
	public View rootView;
	public Activity activity;

	private ProgressBar bar;
	private TextView txtAlertNetwork;
	/**
	 * When non-null, replaces the price of every parsed item.
	 */
	public String price;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		bar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
		bar.setVisibility(View.VISIBLE);

		txtAlertNetwork = (TextView) rootView
				.findViewById(R.id.txtAlertNetwork);
		txtAlertNetwork.setVisibility(View.GONE);
	}

	@Override
	protected String doInBackground(String... params) {
		// params[0] is the feed URL, so execute needs at least one argument.
		contentList = getFeedByXml(params[0]);

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Null means fetch, decryption or parsing failed; an empty list means the feed simply had
		// no items.
		if (contentList != null) {
			if (contentList.size() > 0) {
				final int size = contentList.size();
				for (int i = 0; i < size; i++) {
					contentAdapter.add(contentList.get(i));
				}
			}
			contentAdapter.notifyDataSetChanged();
		} else {
			txtAlertNetwork.setVisibility(View.VISIBLE);
		}

		bar.setVisibility(View.GONE);
	}

	private ArrayList<MainPageInfo> getFeedByXml(String urlString) {
		try {
			ArrayList<MainPageInfo> list = null;
			MainPageInfo info = null;
			// Name of the most recently started or ended element; each text event is credited to
			// it.
			String tag = "";

			// bItem and bContent mark being inside an item and inside its contents block.
			boolean bItem = false;
			boolean bContent = false;
			ArrayList<String> arrayContents = null;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			String str = connectHttpToString(urlString);
			if (str == null) {
				return null;
			}

			TrippleDesEncryption enc = new TrippleDesEncryption();

			str = enc.decrypt(str);

			parser.setInput(new InputStreamReader(new ByteArrayInputStream(str
					.getBytes())));

			this.publishProgress("Parsing...");
			int parserEvent = parser.getEventType();

			list = new ArrayList<MainPageInfo>();
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if (tag.compareTo("item") == 0) {
						info = new MainPageInfo();
						bItem = true;
					}

					if (tag.compareTo("contents") == 0) {
						bContent = true;
						arrayContents = new ArrayList<String>();
					}
					break;
				case XmlPullParser.TEXT:
					String content = parser.getText();
					// Whitespace-only text between tags is ignored.
					if (content.trim().length() == 0)
						break;
					if (bItem) {
						if (tag.compareTo("package_id") == 0) {
							// A non-numeric package_id throws NumberFormatException, which reaches
							// the outer catch and discards the whole feed.
							info.setId(Long.parseLong(content));
						}
						if (tag.compareTo("title") == 0) {
							info.setTitle(content);
						}
						if (tag.compareTo("package_preview") == 0) {
							info.setImage(content);
						}
						if (tag.compareTo("price") == 0) {
							info.setPrice(content);
							if (price != null) {
								info.setPrice(price);
							}
						}
						if (tag.compareTo("free") == 0) {
							boolean isFree = false;
							try {
								// Only "true", in any case, yields true, e.g. "yes" gives false.
								isFree = Boolean.parseBoolean(content);
							} catch (Exception e1) {

							}
							info.setFree(isFree);
						}
						// content_preview values count only inside both an item and a contents
						// block.
						if (bContent) {
							if (tag.compareTo("content_preview") == 0) {
								arrayContents.add(content);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					// The item joins the list only at its end tag, after all its child fields were
					// read.
					if (tag.compareTo("item") == 0) {
						list.add(info);
						bItem = false;
					}
					if (tag.compareTo("contents") == 0) {
						// The collected previews are attached to the current item when contents
						// closes.
						info.setImagePackage(arrayContents);
						bContent = false;
					}
					break;
				}
				parserEvent = parser.next();
			}
			return list;
		} catch (Exception e) {
		}
		// Any parsing error returns null rather than a partial list.
		return null;
	}

	/**
	 * Fetches url with the Apache HTTP client and returns the response body stream; a malformed
	 * URI throws URISyntaxException.
	 */
	public InputStream getUrlData(String url) throws URISyntaxException,
			ClientProtocolException, IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet method = new HttpGet(new URI(url));
		HttpResponse res = client.execute(method);
		return res.getEntity().getContent();
	}

	private String connectHttpToString(String strUrl) throws IOException {
		InputStream is = null;
		String result = null;
		// A malformed URL throws MalformedURLException here, outside the try, and the outer catch
		// in getFeedByXml turns it into null.
		URL url = new URL(strUrl);
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			// Connecting and reading each give up after 15 seconds.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);

			conn.connect();
			int response = conn.getResponseCode();

			// Any status other than 200 leaves is null, so the method returns null and the alert
			// is shown.
			if (response == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();

			}
		} catch (Exception e) {
		}

		if (is != null) {
			result = convertInputStreamToString(is);
		}
		return result;

	}

	public String convertInputStreamToString(InputStream inputStream) {
		InputStreamReader reader = new InputStreamReader(inputStream);
		StringBuilder sb = new StringBuilder();

		BufferedReader bufReader = new BufferedReader(reader);

		String s = null;
		try {
			// readLine drops line breaks, so "ab\ncd" becomes "abcd"; a read error returns the
			// text gathered so far.
			while ((s = bufReader.readLine()) != null) {
				sb.append(s);
			}
		} catch (Exception ex) {
		}
		return sb.toString();
	}
}
