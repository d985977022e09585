/*
 * Shows store items in a ListView row by row: a thumbnail, a title and a price. Images come from
 * AsyncImageEncryptedLoader. A drawable it returns at once is set directly. Otherwise its callback
 * later finds the ImageView in listView whose tag equals the image URL. A late image therefore
 * reaches only a view still tagged with that URL. ViewCache looks up each child view once and
 * keeps it in the row's tag.
 */
package com.telbetra.android.kittylock.animate.store;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbetra.android.kittylock.animate.R;
import com.telbetra.android.util.AsyncImageEncryptedLoader;

import java.util.ArrayList;

public class MainPageAdapter extends ArrayAdapter<MainPageInfo> {
	private ListView listView;
	private ArrayList<MainPageInfo> items;
	private AsyncImageEncryptedLoader asyncImageLoader;
	private Activity activity;

	public MainPageAdapter(Context context, int textViewResourceId,
			ArrayList<MainPageInfo> items, ListView listView) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.listView = listView;
		asyncImageLoader = new AsyncImageEncryptedLoader();
		asyncImageLoader.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Assumes the adapter was built with an Activity context; any other Context makes this
		// cast throw.
		activity = (Activity) this.getContext();
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.listview_content_layout, null);
			ViewCache viewCache = new ViewCache(rowView);
			rowView.setTag(viewCache);
		}

		MainPageInfo info = items.get(position);
		if (info != null) {
			String imageUrl = info.getImage();
			LayoutInflater inflater = activity.getLayoutInflater();
			
			rowView = inflater.inflate(R.layout.listview_content_layout, null);
			ViewCache viewCache = new ViewCache(rowView);
			rowView.setTag(viewCache);

			// "#" is treated as "no image", and the thumbnail keeps the layout's default.
			if (imageUrl != null && !imageUrl.equals("#")) {
				ImageView imageView = viewCache.getImageView();

				if (imageUrl != null) {
					// The URL tag is the key the callback uses to find this view again.
					imageView.setTag(imageUrl);
				}

				Drawable cachedImage = null;
				try {
					cachedImage = asyncImageLoader.loadDrawable(imageUrl,
							new AsyncImageEncryptedLoader.ImageCallback() {
								@Override
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									// The view is found by tag rather than captured, so the
									// drawable goes only to a view in the list that still carries
									// this URL; if none does, it is dropped.
									ImageView imageViewByTag = (ImageView) listView
											.findViewWithTag(imageUrl);
									if (imageViewByTag != null) {
										imageViewByTag
												.setImageDrawable(imageDrawable);
									}
								}
							});
				} catch (Exception ex) {

				}
				// Non-null only when the loader already had the image; otherwise the callback
				// above sets it later.
				if (cachedImage != null) {
					imageView.setImageDrawable(cachedImage);
				}
			}

			TextView title = viewCache.getTitle();
			if (title != null) {
				title.setText(info.getTitle().trim()
						.replaceAll(" ", "\u00a0"));
			}

			TextView price = viewCache.getPrice();
			if (price != null) {
				price.setText(info.getPrice());
				// The free flag overrides whatever price text was set.
				if (info.isFree()) {
					price.setText("Free");
				}
			}
		}
		return rowView;
	}

	public class ViewCache {
		private View baseView;
		private TextView title;
		private TextView price;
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

		public TextView getPrice() {
			if (price == null) {
				price = (TextView) baseView.findViewById(R.id.content_price);
			}
			return price;
		}

		public ImageView getImageView() {
			if (imageView == null) {
				imageView = (ImageView) baseView.findViewById(R.id.thumbnail);
			}
			return imageView;
		}
	}
}
