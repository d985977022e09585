/*
 * Turns a completed purchase into a download. An AsyncTask shows a progress dialog on the UI
 * thread and opens the database helper. In the background it stores the purchase log and sends the
 * purchase fields to the store server as a GET query. It then decrypts the reply and stores the
 * token and download URL taken from it. Back on the UI thread it reads the stored download row for
 * the package and starts a download service, handing it a Messenger over the caller's handler for
 * the reply. Set activity, handler and purchaseLogInfo before calling execute().
 */
package com.telbetra.android.kittylock.animate.store.screenlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.Toast;

import com.telbetra.android.kittylock.animate.R;
import com.telbetra.android.kittylock.animate.db.DatabaseHelper;
import com.telbetra.android.kittylock.animate.db.DownloadLogInfo;
import com.telbetra.android.kittylock.animate.db.PurchaseLogInfo;
import com.telbetra.android.util.TrippleDesEncryption;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadPageLoader extends AsyncTask<String, String, String> {
	
	private static final String LOG_TAG = "DownloadPageLoader";
	private static final boolean LOG_DEBUG = false;
	
	private static final String REQ_URL = "http://store.example/HelloKittyAndroidStoreServer/SendPurchaseContentLog";
	
	public Activity activity;
	public Handler handler;
	public PurchaseLogInfo purchaseLogInfo;
	/**
	 * When false, doInBackground stores purchaseLogInfo in the database before contacting the
	 * server; true skips that insert.
	 */
	public boolean isInsertPurchaseLog = false;
	/**
	 * Chooses the service that onPostExecute starts: true starts DownloadFileService, false starts
	 * DownloadService.
	 */
	public boolean isLoadApk;
	public String csid;
	
	private ProgressDialog m_ProgressDialog = null; 
	private DownloadLogInfo downloadLogInfo;
	
	private DatabaseHelper dbHelper;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// The dialog stays up until onPostExecute dismisses it. The helper is built here because
		// doInBackground and onPostExecute both use it.
		m_ProgressDialog = ProgressDialog.show(activity, null, "Loading, Please wait...", true);
		dbHelper = new DatabaseHelper(activity);
	}

	@Override
	protected String doInBackground(String... params) {
		if (!this.isInsertPurchaseLog) {
			dbHelper.insertPurchaseLogInfo(this.purchaseLogInfo);
		}

		// Each purchase field is appended to the query as it is, and ptid comes from the screen
		// width through getPreviewType.
		StringBuilder reqURL = new StringBuilder(REQ_URL);
	    reqURL.append("?sCode="+ purchaseLogInfo.getResponseCode());
		reqURL.append("&sDetail=Successful");
		reqURL.append("&ordId="+ purchaseLogInfo.getOrderId());
		reqURL.append("&packId="+ purchaseLogInfo.getPackageId());
		reqURL.append("&prodId="+ purchaseLogInfo.getProductId());
		reqURL.append("&purcTime="+ purchaseLogInfo.getPurchaseTime());
		reqURL.append("&purcState="+ purchaseLogInfo.getPurchaseState());
		reqURL.append("&devPayload="+ purchaseLogInfo.getDeveloperPayload());
		reqURL.append("&purcToken="+ purchaseLogInfo.getPurchaseToken());
		reqURL.append("&ptid="+ getPreviewType());
		if (this.csid != null){
			reqURL.append("&csid="+ this.csid);
		}

		try {
			// This is null when the status is not 200 or the connection fails. Any exception from
			// here to the insert skips storing the download row, and onPostExecute still runs.
			String encryptedString = connectHttpToString(reqURL.toString());
			
			TrippleDesEncryption enc = new TrippleDesEncryption();
			encryptedString = enc.decrypt(encryptedString);
			
			downloadLogInfo = new DownloadLogInfo();
			downloadLogInfo.setPackageId(purchaseLogInfo.getPackageId());
			downloadLogInfo.setDeviceId(purchaseLogInfo.getDeviceId());
			// Both values are cut from the decrypted text by plain tag search, so a missing tag
			// stores null.
			downloadLogInfo.setToken(this.getDataFromXml(encryptedString, "token"));
			downloadLogInfo.setUrlToken(this.getDataFromXml(encryptedString, "url_request"));
			
			dbHelper.insertDownloadLogInfo(downloadLogInfo);
					
		}catch (Exception e) {
			
		}
		
		return null;
	}

	@Override
    protected void onPostExecute(String result) {
		super.onPostExecute(result);
		m_ProgressDialog.dismiss();
		m_ProgressDialog = null;
		
		if (purchaseLogInfo != null) {
			// The row is read back by package id rather than taken from the object built in the
			// background, so whatever row the helper returns for this package decides the
			// download.
			downloadLogInfo = dbHelper.getDownloadLogByPackageId(purchaseLogInfo.getPackageId());
			if (downloadLogInfo != null) {
				String downloadUrl = downloadLogInfo.getUrlToken();
				// The activity's layout must contain R.id.btPurchase, whose image switches to the
				// download graphic.
				Button btnPurchase = (Button) activity.findViewById(R.id.btPurchase);
				btnPurchase.setBackgroundResource(R.drawable.bt_download);
				Toast.makeText(activity, 
						"Start Downloading, Please check status from notification bar.", 
						Toast.LENGTH_LONG)
						.show();
				
				Intent intent;
				if (isLoadApk) {
					intent = new Intent(activity, DownloadFileService.class);
				} else {
					intent = new Intent(activity, DownloadService.class);
				}

				// The extra keys MESSENGER and urlpath must match the ones read in
				// DownloadService.onHandleIntent.
				Messenger messenger = new Messenger(handler);
		        intent.putExtra("MESSENGER", messenger);
		        intent.putExtra("urlpath", downloadUrl);
		        activity.startService(intent);
			}
		} else {
			
			new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Warning")
					.setMessage("Unable to connect to the network.")
					.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							// Retry restarts the activity with its original intent; Cancel only
							// closes the dialog.
							activity.finish();
				            activity.startActivity(activity.getIntent());
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}

    }
	
	/**
	 * Joins lines with their breaks removed, e.g. a, newline, b becomes ab. A read error returns
	 * the text read so far, and the stream is left open.
	 */
	public String convertInputStreamToString(InputStream in){
		
		InputStreamReader is = new InputStreamReader(in);
		StringBuilder sb=new StringBuilder();
		BufferedReader br = new BufferedReader(is);
		String read;
				
		try {
			read = br.readLine();
			while(read != null) {
			    sb.append(read);
			    read =br.readLine();
			}

		}catch (Exception e) {

		}
		
		return sb.toString();
	}
	
	/**
	 * Copies the stream in 1024-byte chunks and closes it; returns null if a read fails.
	 */
	public byte[] convertInputStreamToByteArray(InputStream inputStream) {
		byte[] bytes = null;
		try {
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        byte[] data = new byte[1024];
	        int count;

	        while ((count = inputStream.read(data)) != -1) {
	            bos.write(data, 0, count);
	        }

	        bos.flush();
	        bos.close();
	        inputStream.close();

	        bytes = bos.toByteArray();

		} catch (IOException e) {
	        	e.printStackTrace();
		}
		
		return bytes;
	}
	
	/**
	 * Returns the text between the first opening tag and the first closing tag after it, or null
	 * if either is missing. For example, <token>ab</token> with tag token gives ab. An opening tag
	 * with attributes does not match.
	 */
	public static String getDataFromXml(String aXml, String aTagName) 
	{
	    String data = null;
	    String tagA = "<" + aTagName + ">";
	    String tagB = "</" + aTagName + ">";
	    int pA, pB;
	    pA = aXml.indexOf(tagA);
	    if (pA > -1) 
	    {
	        pB = aXml.indexOf(tagB, pA);
	        if (pB > -1) 
	        {
	            data = aXml.substring(pA + tagA.length(), pB);
	        }
	    }
	    return data;
	}
	
	/**
	 * The body is returned only for HTTP 200 within 15-second timeouts; otherwise the result is
	 * null. A malformed URL throws from the URL constructor, outside the try.
	 */
	private String connectHttpToString(String strUrl) throws IOException{
		InputStream inStream = null;
		URL url = new URL(strUrl);
		
		try {
			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
			httpCon.setRequestMethod("GET");
			httpCon.setConnectTimeout(15000);//15 seconds
			httpCon.setReadTimeout(15000);
			httpCon.connect();
			if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inStream = httpCon.getInputStream();
			}
			
		} catch (Exception e) {
		}
		
		if (inStream != null){
			return convertInputStreamToString(inStream);	
		}else {
			return null;
		}
	}
	
	/**
	 * Buckets the width in pixels: up to 320 gives 1, up to 720 gives 2, and wider gives 3. For
	 * example, 480 gives 2 and 1080 gives 3.
	 */
	private int getPreviewType() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int ptid = 0;
		
		if (width <= 320) {
			ptid = 1;
		} else if (width <= 720) {
			ptid = 2;
		} else {
			ptid = 3;
		}
		
		return ptid;
	}
}
