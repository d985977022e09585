/*
 * Fills each grid cell with a theme's title and thumbnail, taking items from the list passed in
 * and fetching thumbnails through AsyncImageLoader. getView inflates gridview_content_layout,
 * keeps a ViewCache as the row's tag and tags the ImageView with the image URL. The load callback
 * later searches the GridView for that tag, so a late image lands only on a cell that still
 * carries the same URL.
 */
package com.telbetra.android.kittylock.animate.store.theme;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbetra.android.kittylock.animate.R;
import com.telbetra.android.util.AsyncImageLoader;

import java.util.ArrayList;

public class ThemePageAdapter extends ArrayAdapter<ThemePageInfo> {

	private ArrayList<ThemePageInfo> items;
	private AsyncImageLoader asyncImageLoader;
	private Activity activity;
	/**
	 * Searched by the load callback for the ImageView tagged with a finished URL.
	 */
	private GridView listView;
	
	public ThemePageAdapter(Context context, int textViewResourceId, ArrayList<ThemePageInfo> items, GridView listView) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.listView = listView;
		asyncImageLoader = new AsyncImageLoader();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The adapter's context must be an Activity, since its layout inflater and resources are
		// used below.
		activity = (Activity) getContext();
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.gridview_content_layout, null);
			ViewCache viewCache = new ViewCache(rowView);
			rowView.setTag(viewCache);
		}
		ThemePageInfo info = items.get(position);
		if (info != null) {
			String imageUrl = info.getImage_url();
			LayoutInflater inflater = activity.getLayoutInflater();
			// For a non-null item a fresh row is inflated whatever convertView held, so the
			// earlier view is returned only when the item is null.
			rowView = inflater.inflate(R.layout.gridview_content_layout, null);
			ViewCache viewCache = new ViewCache(rowView);
			rowView.setTag(viewCache);
			// A URL of "#" leaves the thumbnail unset.
			if (imageUrl != null && imageUrl.equals("#") == false) {
				ImageView imageView = viewCache.getImageView();
				if (imageUrl != null) {
					imageView.setTag(imageUrl);
				}
				Drawable cachedImage = null;
				try {
					cachedImage = asyncImageLoader.loadDrawable(imageUrl,
						new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) listView
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									System.gc();
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						}, activity.getResources());
				} catch (Exception e) {
					cachedImage = null;
				}

				// A drawable that loadDrawable returns is set at once; otherwise the image appears
				// only when the callback finds the tagged view.
				if (cachedImage != null) {
					System.gc();
					imageView.setImageDrawable(cachedImage);
				}
			}
			TextView title = viewCache.getTitle();
			if ( title != null) {
				// The theme name must be non-null here, since it is trimmed without a check.
				title.setText((info.getName()).trim());
			}
		}

		return rowView;
	}

	/**
	 * Looks up the title and image views on first request and keeps them, so later calls skip
	 * findViewById.
	 */
	public class ViewCache {
		private View baseView;
		private TextView title;
		private ImageView imageView;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		public TextView getTitle() {
			if (title == null) {
				title = (TextView) baseView.findViewById(R.id.content_title);
			}
			return title;
		}

		public ImageView getImageView() {
			if (imageView == null) {
				imageView = (ImageView) baseView.findViewById(R.id.txtImage);
			}
			return imageView;
		}
	}

}
