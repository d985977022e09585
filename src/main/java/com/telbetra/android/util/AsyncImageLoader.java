package com.telbetra.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;

/**
 * An asynchronous loader for plain (not encrypted) images, with the same cache and callback as
 * AsyncImageEncryptedLoader.
 */
public class AsyncImageLoader extends AsyncImageEncryptedLoader {
	private Resources res;

	/**
	 * load the image, from the cache if possible, otherwise in a background thread.
	 * @return the cached image, or null if it is being loaded
	 */
	public Drawable loadDrawable(String imageUrl, final ImageCallback imageCallback, Resources res) {
		this.res = res;
		return loadDrawable(imageUrl, new AsyncImageEncryptedLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				imageCallback.imageLoaded(imageDrawable, imageUrl);
			}
		});
	}

	/**
	 * callback interface of the image loaded function.
	 */
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	@Override
	public Drawable loadImageFromUrl(String url, Context context) {
		try {
			InputStream inStream = new URL(url).openStream();
			Bitmap image = BitmapFactory.decodeStream(inStream);
			inStream.close();
			if (image != null) {
				return new BitmapDrawable(res, image);
			}
		} catch (Exception e) {
		}
		return loadingImage;
	}
}
