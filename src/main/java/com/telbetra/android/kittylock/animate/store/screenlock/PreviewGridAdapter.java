/*
 * Fills a GridView with preview images from a list of image URL strings, one cell per entry. Each
 * cell's ImageView is tagged with its URL and passed to AsyncImageEncryptedLoader. A drawable the
 * loader returns at once is shown directly. One that arrives later is placed by searching the grid
 * for the view still tagged with that URL. The context must be an Activity, because getView casts
 * it.
 */
package com.telbetra.android.kittylock.animate.store.screenlock;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.telbetra.android.kittylock.animate.R;
import com.telbetra.android.util.AsyncImageEncryptedLoader;

import java.util.ArrayList;

public class PreviewGridAdapter  extends ArrayAdapter<String>{
	
	private GridView listView;
	private Activity activity;
	private ArrayList<String> items;
	private AsyncImageEncryptedLoader asyncImageLoader;
	
	public PreviewGridAdapter(Context context, int textViewResourceId, ArrayList<String> items, GridView lv) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.listView = lv;
		
		asyncImageLoader = new AsyncImageEncryptedLoader();
		asyncImageLoader.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		activity = (Activity)this.getContext();
		ViewCache viewCache;
		
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.layout_icon_gridview, null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache)convertView.getTag();
		}
				
		String imageUrl = this.items.get(position);
		// Any non-null URL gets a newly inflated cell, so a recycled convertView is kept only for
		// null entries.
		if (imageUrl != null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.layout_icon_gridview, null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
			
			// # marks an entry without an image, and its cell stays empty.
			if ( imageUrl != null && !imageUrl.equals("#") ) {
				// load image in the background
				ImageView imageView = viewCache.getImageView();
				if (imageUrl != null) {imageView.setTag(imageUrl);}
				
				Drawable cachedImage = null;
				try {
					cachedImage = this.asyncImageLoader.loadDrawable(imageUrl, new AsyncImageEncryptedLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							
							// The tag lookup skips cells no longer in the grid; if two cells hold
							// the same URL, only the first one found is updated.
							ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
				} catch(Exception e) {
					
				}
				if(cachedImage != null) {
					imageView.setImageDrawable(cachedImage);	
				}
			}
		}
		
		return convertView;
	}

	public class ViewCache {
		private View baseView;
		private ImageView imageView;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		/**
		 * Finds the ImageView on first use and reuses it afterwards.
		 */
		public ImageView getImageView() {
			if (imageView == null) {
				imageView = (ImageView) baseView.findViewById(R.id.txtImage);
			}
			return imageView;
		}
	}
}
