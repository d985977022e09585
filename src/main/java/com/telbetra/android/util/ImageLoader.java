/*
 * Loads one encrypted image in the background and shows it in an ImageView. The caller sets
 * activity, imageView and optionally loadingImage, then executes with the URL. doInBackground
 * downloads the body as text, decrypts it with TrippleDesEncryption and decodes a bitmap into
 * drawable; onPostExecute, on the UI thread, sets that drawable when it is non-null.
 */
package com.telbetra.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * load image drawable asynchronous
 */
public class ImageLoader extends AsyncTask<String, String, String> {
    
    /** The default loading image **/
    public Drawable loadingImage;
    public ImageView imageView;
    public Activity activity;
    
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground finishes.
     */
    protected Drawable drawable = null;
   
    @Override
	protected String doInBackground(String... params) {
    	try {
    		drawable = loadImageFromUrl(params[0], activity);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		return null;
	}

    @Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

    @Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

    @Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A null drawable leaves the current image in place; it is null when no body was read, or
		// when decoding failed and loadingImage is unset.
		if (drawable != null) imageView.setImageDrawable(drawable);
	}

    @Override
	protected void onCancelled() {
		super.onCancelled();
	}
    
    /**
     * load the drawable object from url string.
     * @param url the url of the image
     * @param context the context
     * @return the drawable resource
     */
    public Drawable loadImageFromUrl(String url, Context context) {
    	Drawable d = null;
    	Bitmap image = null;
		try {
			
			String encryptedString = connectHttpToString(url);
			// Null when the request fails or returns a non-200 status; a malformed URL, or a body
			// that fails to decrypt or decode, falls back to loadingImage instead.
			if (encryptedString == null) return null;

			byte[] imagesBytes = null;
			 try {
				 TrippleDesEncryption enc = new TrippleDesEncryption();
				 imagesBytes = enc.decryptImage(encryptedString.getBytes());
			 } catch (Exception e) {}
			 
			 image = BitmapFactory.decodeStream(new ByteArrayInputStream(imagesBytes));
		} catch (Exception e) {}
		
		if (image != null)
			d = new BitmapDrawable(context.getResources(), image);
		else
			d = this.loadingImage;
		return d;
    }
    
    /*
     * connect HTTP to String
     */
    private String connectHttpToString(String strUrl) throws IOException {
		InputStream inStream = null;
		HttpURLConnection httpCon = null;
		URL url = null;
		String result = null;

		url = new URL(strUrl);
		// Only a 200 response is read; other statuses and connection errors leave the result null.
		try {
			httpCon = (HttpURLConnection) url.openConnection();
			httpCon.setRequestMethod("GET");
			httpCon.setConnectTimeout(15000);
			httpCon.setReadTimeout(15000);
			httpCon.connect();
			if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inStream = httpCon.getInputStream();
			}
		} catch (Exception ex) {
		}

		if (inStream != null) {
			result = convertInputStreamToString(inStream);
		}

		return result;
    }
    
    /**
     * Lines are joined without their terminators, and this joined text is what gets decrypted.
     */
    public String convertInputStreamToString(InputStream in) {
    	 
		InputStreamReader is = new InputStreamReader(in);
		StringBuilder sb=new StringBuilder();
		BufferedReader br = new BufferedReader(is);
		String read;
		try {
			read = br.readLine();
			while(read != null) {
				sb.append(read);
				read = br.readLine();
			}
		} catch (Exception e) {
		}
		return sb.toString();
    }
}
