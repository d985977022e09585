package com.telbetra.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * An asynchronous loader for plain (not encrypted) images.
 */
public class AsyncImageLoader {
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

	/**
	 * load the image, from the cache if possible, otherwise in a background thread.
	 * @return the cached image, or null if it is being loaded
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback, final Resources res) {
		if (imageCache.containsKey(imageUrl)) {
			Drawable drawable = imageCache.get(imageUrl).get();
			if (drawable != null) {
				return drawable;
			}
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};

		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl, res);
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				handler.sendMessage(handler.obtainMessage(0, drawable));
			}
		}.start();

		return null;
	}

	/**
	 * callback interface of the image loaded function.
	 */
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	private Drawable loadImageFromUrl(String url, Resources res) {
		try {
			InputStream inStream = new URL(url).openStream();
			Bitmap image = BitmapFactory.decodeStream(inStream);
			inStream.close();
			if (image != null) {
				return new BitmapDrawable(res, image);
			}
		} catch (Exception e) {
		}
		return null;
	}
}
