package com.telbetra.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An asynchronous loader for encrypted images.
 */
public class AsyncImageEncryptedLoader {
    /** The hash map of the soft reference **/
    private Map<String, SoftReference<Drawable>> imageCache = 
    	Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
    
    /** The default loading image **/
    public Drawable loadingImage;
    public Context context;
   
    /**
     * load the image, from the cache if possible, otherwise in a background thread.
     * @param imageUrl the url of the image
     * @param imageCallback the handler of the callback result.
     * @return the cached image, or null if it is being loaded
     */
    public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
    	if (imageCache.containsKey(imageUrl)) {
            SoftReference<Drawable> softReference = imageCache.get(imageUrl);
            Drawable drawable = softReference.get();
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
                Drawable drawable = loadImageFromUrl(imageUrl,context);
                if (drawable != loadingImage) {
                    imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
                }
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        }.start();
    	
        return null;
    }
    
	/**
	 * callback interface of the image loaded function.
	 */
    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String url);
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
			if (encryptedString == null) return null;

			byte[] imagesBytes = null;
			try {
				TrippleDesEncryption enc = new TrippleDesEncryption();
				imagesBytes = enc.decryptImage(encryptedString.getBytes());
			} catch (Exception e1) {
			}

			image = BitmapFactory.decodeStream(new ByteArrayInputStream(
						imagesBytes));
		} catch (Exception e) {
		}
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
