/*
 * Each loadBitmap call starts its own AsyncTask. The task decodes the resource through BitmapUtil
 * in the background and sets the result on the UI thread in onPostExecute.
 */
package com.telbetra.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes a drawable resource off the UI thread, sized for reqWidth x reqHeight, and sets it on
 * an ImageView.
 */
public class AsyncBitmapLoader {
	private Resources res;
	private int reqWidth, reqHeight;

	/**
	 * The context argument is not kept. Only the resources and the target size are stored, and
	 * every load shares them.
	 */
	public AsyncBitmapLoader(Context context, Resources res, int reqWidth, int reqHeight) {
		this.res = res;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
	}

	public void loadBitmap(final int resId, ImageView imageView) {
		// A weak reference lets the ImageView be garbage-collected if its screen goes away before
		// decoding ends. In that case, or when decoding yields null, the result is simply dropped.
		final WeakReference<ImageView> viewReference = new WeakReference<ImageView>(imageView);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return BitmapUtil.decodeSampledBitmapFromResource(res, resId, reqWidth, reqHeight);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				ImageView view = viewReference.get();
				if (view != null && bitmap != null) {
					view.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}
}
