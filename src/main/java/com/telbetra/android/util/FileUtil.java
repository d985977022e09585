/*
 * Downloads files and images over HTTP and saves them under external storage, with several paths
 * also decrypting the payload through TrippleDesEncryption. writeFileUrl and writeImageUrl fetch
 * the data, then pass it to writeFile and writeImage, which create the target directory before
 * saveFile or saveImage write it. writeFileApk downloads, decrypts and writes to a caller-given
 * File in one method. Most failures are swallowed and reported as false or null; readBytes instead
 * passes IOException on.
 */
package com.telbetra.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileUtil {
	private static final boolean IS_DEBUG = false;
	
	
	private static final String LOG_TAG = "FileUtil";

	public boolean writeFileUrl(String url, String fileName, 
			String directory, boolean append) {
		byte[] b = LoadFile(url);
		// Short-circuits on a failed download, so no directory or file is touched when LoadFile
		// returns null.
		return b != null && writeFile(b, fileName, directory, append);
	}	
	
	public boolean writeFile(byte[] b, String fileName, String directory, boolean append) {
	   // Gets the file directory
		File sdDirectory = new File(Environment.getExternalStorageDirectory(), directory);
		// directory is relative to the external storage root; it is created, with any missing
		// parents, when absent.
		if( !sdDirectory.isDirectory() ){
			 sdDirectory.mkdirs();
		}
		return saveFile(b, fileName, sdDirectory, append);
	}
	
	public boolean writeImageUrl(String url, String fileName, String directory) {
		Bitmap bitmap = null;
		try {
			bitmap = connectHttpLoadImage(url);
		} catch (IOException e) {
		}
		// A malformed URL thrown by connectHttpLoadImage is swallowed here, giving false like any
		// other failed load.
		return bitmap != null && writeImage(bitmap, fileName, directory);
	}
	
	
	public boolean writeImage(Bitmap bitmap, String fileName, String directory) {
	    // Gets the file directory
		File sdDirectory = new File(Environment.getExternalStorageDirectory(), directory);
		if( !sdDirectory.isDirectory() ){
			 sdDirectory.mkdirs();
		}
		return saveImage(bitmap, fileName, sdDirectory);
	}
	
	private boolean saveFile(byte[] b, String fileName, File extStorageDirectory, boolean append) {
		boolean result = false;
		File file = new File(extStorageDirectory, fileName);
		try {
			// With append true the text follows existing content, otherwise the file is replaced.
			// The bytes become text in the platform default charset and a line separator is
			// written after them, so the file need not match the downloaded bytes exactly.
			BufferedWriter bw = new BufferedWriter(new FileWriter(file,append));  
            bw.write(new String(b));  
            bw.newLine();  
            bw.flush();  
            bw.close();  
			result =  true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return result;
	}
	
	private boolean saveImage(Bitmap bm, String fileName, File extStorageDirectory) {
		boolean result = false;
		File file = new File(extStorageDirectory, fileName);
		try {
			OutputStream outStream = new FileOutputStream(file);
			// Always writes PNG whatever the source format; the quality value 100 has no effect
			// for PNG.
			bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
			result =  true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return result;
	}
    
    /**
     * Returns the body stream only for HTTP 200; other statuses and connection errors give null,
     * while a malformed URL throws before the try.
     */
    private InputStream OpenHttpConnection(String strURL) 
	throws IOException{
		InputStream inputStream = null;
		URL url = new URL(strURL);
		URLConnection conn = url.openConnection();
	
		try{
			HttpURLConnection httpConn = (HttpURLConnection)conn;
			httpConn.setRequestMethod("GET");
			httpConn.connect();
	
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = httpConn.getInputStream();
			}
		}
		catch (Exception ex){
		}
		return inputStream;
	}
		
	/**
	 * Null when the connection yields no stream or throws an IOException; otherwise the whole body
	 * as bytes.
	 */
	private byte[] LoadFile(String URL)
	{
		byte[] b = null;
		try {
			InputStream in = OpenHttpConnection(URL);
			if (in != null) {
				b = readBytes(in);
			}
		} catch (IOException e1) {
		}
		return b;
	}

    
	public byte[] readBytes(InputStream inputStream) throws IOException {
	  // this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	  
		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
	  
		// we need to know how may bytes were read to write them to the byteBuffer
		int len = 0;
		// read returns how many bytes it actually filled, possibly fewer than 1024, so only that
		// many are copied; -1 marks the end of the stream.
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
	  
		// and then we can return your byte array.
		return byteBuffer.toByteArray();
	}
	
	/**
	 * readLine drops line terminators, so lines are joined with nothing between them; a read error
	 * returns whatever was gathered so far.
	 */
	public String convertInputStreamToString(InputStream in) {
    	 
		InputStreamReader is = null;
		StringBuilder sb = null;
		BufferedReader br = null;
		is = new InputStreamReader(in);
		sb = new StringBuilder();
		br = new BufferedReader(is);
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
	
	public Bitmap loadImageFromUrl(String url){
		 Bitmap image = null;
		 
		 try {
			 HttpGet httpRequest = new HttpGet(url);
			 HttpClient httpclient = new DefaultHttpClient();
            
	         HttpResponse response = httpclient.execute(httpRequest);
	            
	         HttpEntity entity = response.getEntity();
	         // BufferedHttpEntity reads the whole response into memory before the content stream
	         // is taken.
	         BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
	         InputStream inputStream = bufferedHttpEntity.getContent();
	            
	         String encryptedString = convertInputStreamToString(inputStream);

			 byte[] imagesBytes = null;
			 try {
				TrippleDesEncryption enc = new TrippleDesEncryption();
				// A decryption or decoding failure leaves image null, and the stream below is
				// still closed.
				imagesBytes = enc.decryptImage(encryptedString.getBytes());
				image = BitmapFactory.decodeStream(new ByteArrayInputStream(imagesBytes));
			} catch (Exception e) {
			}
			
			inputStream.close();
		 }catch(IOException e){}
		    return image;
	}
	
	
	
	/**
	 * Downloads an encrypted image and decrypts it.
	 * @param strUrl the url of the image
	 * @return the decoded image, or null if nothing was loaded
	 * @throws IOException
	 */
	private Bitmap connectHttpLoadImage(String strUrl) 
			throws IOException {
		InputStream inStream = null;
		HttpURLConnection httpCon = null;
		URL url = null;
		Bitmap image = null;

		url = new URL(strUrl);
		try {
			httpCon = (HttpURLConnection) url.openConnection();
			httpCon.setRequestMethod("GET");
			// Connect and read timeouts are 15000 ms each.
			httpCon.setConnectTimeout(15000);
			httpCon.setReadTimeout(15000);
			httpCon.connect();
			if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inStream = httpCon.getInputStream();
			}
		} catch (Exception ex) {
		}

		// Returns null without decrypting when the status was not 200 or connecting failed.
		if (inStream != null) {
		    String encryptedString = convertInputStreamToString(inStream);
			byte[] imagesBytes = null;
			 try {
				TrippleDesEncryption enc = new TrippleDesEncryption();
				imagesBytes = enc.decryptImage(encryptedString.getBytes());
				image = BitmapFactory.decodeStream(new ByteArrayInputStream(imagesBytes));
			} catch (Exception e) {
			}
			inStream.close();
		}

		return image;
		
		
	}

	/**
	 * Downloads an encrypted file, decrypts it and writes it to the given file.
	 * @param strUrl the url of the file
	 * @param imageFile the target file
	 * @return false if an exception occurred
	 */
	public boolean writeFileApk(String strUrl, File imageFile) {
		try {
			InputStream inStream = null;
			HttpURLConnection httpCon = null;
			URL url = null;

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
			    String encryptedString = convertInputStreamToString(inStream);
				byte[] imagesBytes = null;
				 try {
					TrippleDesEncryption enc = new TrippleDesEncryption();
					imagesBytes = enc.decryptImage(encryptedString.getBytes());
				} catch (Exception e) {
					Log.e(LOG_TAG, "Exception : ",e);
				}
				
	            // If decryption threw, imagesBytes is still null here and writing it throws, which
	            // the outer catch turns into false.
	            BufferedOutputStream objectOut = new BufferedOutputStream(new FileOutputStream(imageFile));          
	            objectOut.write(imagesBytes);                                  
	            objectOut.close();
				inStream.close();
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} 
		return true;
	
	}
}
