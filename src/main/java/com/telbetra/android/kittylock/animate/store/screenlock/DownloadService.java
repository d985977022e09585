/*
 * Downloads an image package in the background and reports back. Each intent's urlpath is fetched,
 * decrypted and pull-parsed into a PackageImageInfo. Its images are saved under a folder named
 * after the package title on external storage, and each is logged in the database. A progress
 * notification is later replaced by a completion notification that opens the gallery. The outcome
 * goes back through the intent's Messenger as arg1, Activity.RESULT_OK on success and 500
 * otherwise, with directory and fileApkPath in the bundle. createNotification must run before
 * saveFileContent, because it sets the builder, view and manager that saving updates.
 */
package com.telbetra.android.kittylock.animate.store.screenlock;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.telbetra.android.kittylock.animate.R;
import com.telbetra.android.kittylock.animate.db.ContentImageLogInfo;
import com.telbetra.android.kittylock.animate.db.ContentLogInfo;
import com.telbetra.android.kittylock.animate.db.DatabaseHelper;
import com.telbetra.android.kittylock.animate.store.OpenGalleryActivity;
import com.telbetra.android.util.FileUtil;
import com.telbetra.android.util.TrippleDesEncryption;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DownloadService extends IntentService {
	
	public static final String IMAGE_DIR = "HelloKittyStore";
	
	private static final String LOG_TAG = "DownloadService";
	private static final boolean IS_DEBUG = false;
	
	/**
	 * 500 means failure. It is reset for each intent because the field outlives a single intent.
	 */
	private int result = 500;
	
	private NotificationCompat.Builder mBuilder;
	private RemoteViews remoteView;
	/**
	 * The progress and completion notifications share this id, so each notify replaces the same
	 * entry.
	 */
	private int notifyId = 1;
	private NotificationManager notificationMgr;
	
	private DatabaseHelper dbHelper;
	
	/**
	 * Set by saveFileContent to /HelloKittyStore/<title>/, relative to external storage; used for
	 * the writes, the media broadcast, the completion tap and the reply.
	 */
	private String directory;
	/**
	 * Path of the last file saved by DownloadFileService; replied as "fileApkPath".
	 */
	protected String fileApkPath;
	
	public DownloadService() {
	    super("DownloadService");
	}
	
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService handles intents one at a time on a worker thread, so runs never overlap on
		// these instance fields.
		result = 500;
		String urlPath = intent.getStringExtra("urlpath");
		// This is null when fetching, decrypting or parsing fails, or when the feed has no item;
		// then no notification is shown and 500 is replied.
		PackageImageInfo packageImageInfo = this.feedContentXml(urlPath);
		if (packageImageInfo != null)
		{
			String ticker = packageImageInfo.getTitle() + " Download";
			String descr = "Download " + packageImageInfo.getTitle() + " in progress";
			
			notificationMgr = createNotification(ticker, descr);

			result = this.saveFileContent(packageImageInfo);
		}
		
		Bundle extras = intent.getExtras();
		// The reply is sent only when the intent carries extras. A RemoteException, raised when
		// the receiving side is gone, is ignored.
		if (extras != null) {
	        Messenger messenger = (Messenger) extras.get("MESSENGER");
	        Message msg = Message.obtain();
	        msg.arg1 = result;
	        
	        Bundle bundle = new Bundle();
	        bundle.putString("directory", directory);
	        bundle.putString("fileApkPath", fileApkPath);
	 	    msg.setData(bundle);
	        
	        try {
	            messenger.send(msg);
	        } catch (RemoteException e1) {
	        }
		}
		
	}
	
	private NotificationManager createNotification(String ticker, String descr) {
		NotificationManager mNotificationManager;
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		mBuilder = new NotificationCompat.Builder(this)
		   .setSmallIcon(R.drawable.ic_launcher)
		   .setWhen(System.currentTimeMillis())
		   .setAutoCancel(true)
		   .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0));
		
		remoteView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.download_progress);
		
		//set the download logo
		remoteView.setImageViewResource(R.id.status_icon, R.drawable.ic_launcher);
		//set the download title
		remoteView.setTextViewText(R.id.status_text, ticker);
		// The bar starts at 0 of 100; saveFileContent advances this same RemoteViews and
		// re-notifies.
		remoteView.setProgressBar(R.id.status_progress, 100, 0, false);
		  
		mBuilder.setContent(remoteView);
		mNotificationManager.notify(notifyId, mBuilder.build());
		
		return mNotificationManager;
	}
	
	private int saveFileContent(PackageImageInfo packageImageInfo){
		int result = 500;
		
		try {
			// Progress jumps to 20 when saving starts, then reads 20+f*10 after the f-th image.
			// Three images show 30, 40 and 50; eight reach 100.
			remoteView.setProgressBar(R.id.status_progress, 100, 20, false);
		   	mBuilder.setContent(remoteView);
		   	notificationMgr.notify(notifyId, mBuilder.build());
			
		   	FileUtil fileUtil = new FileUtil();
		   	
			File rootDirectory = new File(Environment.getExternalStorageDirectory(), IMAGE_DIR);
			if (!rootDirectory.isDirectory()) {
				rootDirectory.mkdirs();
		    }
			
			File folderDir = new File(rootDirectory,  packageImageInfo.getTitle());
			// Canonical resolution catches titles that leave the root, e.g. ../other. The
			// IOException ends the save with 500.
			if (!isInsideDirectory(rootDirectory, folderDir)) {
				throw new IOException("Invalid package title: " + packageImageInfo.getTitle());
			}
			if (!folderDir.isDirectory()) {
				folderDir.mkdirs();
		    } 
			
			// This names the same folder as folderDir, relative to the external storage root and
			// ending in a slash, which is the form FileUtil.writeImageUrl and the gallery receive.
			directory = "/" + IMAGE_DIR + "/" + packageImageInfo.getTitle() + "/";
			
			ContentLogInfo contentLog = new ContentLogInfo();
			contentLog.setPackageId(packageImageInfo.getId() +"");
			contentLog.setTitle(packageImageInfo.getTitle());
			contentLog.setDescription(packageImageInfo.getDescription());
			contentLog.setImagePreview(packageImageInfo.getImage());
			
			// The package row is written before any image. If a later image fails, the row and the
			// earlier images remain and the result is 500.
			dbHelper = new DatabaseHelper(this);
			dbHelper.insertContentLogInfo(contentLog);
			
			ArrayList<ContentInfo> packageImageList = packageImageInfo.getImagePackage();
			if (packageImageList != null) {
				int f = 1;
				for (ContentInfo contentInfo : packageImageList) {
					// Every image gets the getFileExtension suffix whatever its URL, and its name
					// is checked against the folder just like the title.
					String fileName =  contentInfo.getName() + getFileExtension();
					File imageFile = new File(folderDir,  fileName);
					if (!isInsideDirectory(folderDir, imageFile)) {
						throw new IOException("Invalid image name: " + contentInfo.getName());
					}
					
					// In this class the write goes through fileName and directory; imageFile
					// supplies the path recorded in the image log.
					saveContentFile(fileUtil, contentInfo.getUrl(), fileName, imageFile);
					
					ContentImageLogInfo contentImageLog = new ContentImageLogInfo();
					contentImageLog.setPackageId(packageImageInfo.getId() +"");
					contentImageLog.setImageName(contentInfo.getName());
					contentImageLog.setImageUrl(contentInfo.getUrl());
					contentImageLog.setImagePath(imageFile.getAbsolutePath());
					contentImageLog.setAppsClassName(contentInfo.getAppsClassName());
					contentImageLog.setAppsPackageName(contentInfo.getAppsPackageName());
					
					dbHelper.insertContentImageLogInfo(contentImageLog);
					
					remoteView.setProgressBar(R.id.status_progress, 100, 20+f*10, false);
				   	mBuilder.setContent(remoteView);
				   	notificationMgr.notify(notifyId, mBuilder.build());
				   	
				   	f++;
				}
			}
			
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
		            Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + directory)));
			
		   	notificationComplete("Download Complete.", "Download successfully.", directory); 
		   	// This is reached only after every image was written and logged. RESULT_OK is -1,
		   	// distinct from 500.
		   	result = Activity.RESULT_OK;
		}catch (Exception e) {
			
		}
		
		return result;
	}
	
	protected String getFileExtension() {
		return ".png";
	}
	
	/**
	 * Turns a false from FileUtil.writeImageUrl into an IOException, so saveFileContent stops at
	 * the first failed image.
	 */
	protected void saveContentFile(FileUtil fileUtil, String url, String fileName, File file) throws IOException {
		if (!fileUtil.writeImageUrl(url, fileName, directory)) {
			throw new IOException("Download failed: " + url);
		}
	}
	
	/**
	 * Canonical paths resolve .. and symbolic links. Requiring a separator after the base rejects
	 * the base itself and a sibling such as HelloKittyStoreX.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}
	
	public void notificationComplete(String str, String strDesc, String dir) {
		NotificationCompat.Builder mBuilder =
			       new NotificationCompat.Builder(this)
			        .setSmallIcon(R.drawable.ic_launcher)
			           .setContentTitle(str)
			        .setContentText(strDesc)
			        .setWhen(System.currentTimeMillis())
			           .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			           .setAutoCancel(true)
			           .setProgress(100, 100, false);
			    
			// Creates an explicit intent for an Activity in your app
			Intent resultIntent = new Intent(this, OpenGalleryActivity.class);
			// The directory is wrapped in a Bundle stored under EXTRA_INTENT rather than put as a
			// plain string extra.
			Bundle b=new Bundle();
			b.putString("directory", dir);
			resultIntent.putExtra(Intent.EXTRA_INTENT, b);
			
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a
			// tap carries this package's directory, not older extras.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(contentIntent);
			
			NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			mNotificationManager.notify(notifyId, mBuilder.build());
	}
	
	private PackageImageInfo feedContentXml(String urlToRssFeed)
	{
		PackageImageInfo item = null;
		try
		{
			boolean isItem = false;
			ArrayList<ContentInfo> imagePackage = null;
			boolean isImagePackage = false;
			ContentInfo info = null;
			boolean isImage = false;
			// Holds the name of the latest start or end tag; text is assigned by this name, and
			// nesting is tracked only through the three flags.
			String tag = "";
			
			XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();
			
			// the response is encrypted and has to be decrypted before parsing
			String encryptedString = connectHttpToString(urlToRssFeed);
			TrippleDesEncryption enc = new TrippleDesEncryption();
			encryptedString = enc.decrypt(encryptedString);
			
			InputStream is = new ByteArrayInputStream(encryptedString.getBytes());
			InputStreamReader inputStreamReader = new InputStreamReader(is);
			parser.setInput(inputStreamReader);
			
			int parserEvent = parser.getEventType();
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
					case XmlPullParser.START_TAG:
						tag = parser.getName();
						// Each item start creates a fresh PackageImageInfo, so when there are
						// several items only the last is returned.
						if (tag.compareTo("item") == 0) {
							item = new PackageImageInfo();
							isItem = true;
						}
						if (tag.compareTo("package_content") == 0) {
							isImagePackage = true;
							// A new list begins at each package_content start and is attached to
							// the item at its end tag; images join it at their own end tags.
							imagePackage = new ArrayList<ContentInfo>();
						}
						if (tag.compareTo("image") == 0) {
							info = new ContentInfo();
							isImage = true;
						}
						break;
					case XmlPullParser.END_TAG:
						tag = parser.getName();
						if (tag.compareTo("item") == 0) {
							isItem = false;
						}
						if (tag.compareTo("package_content") == 0) {
							item.setImagePackage(imagePackage);
							isImagePackage = false;
						}
						if (tag.compareTo("image") == 0) {
							imagePackage.add(info);
							isImage = false;
						}
						break;
					case XmlPullParser.TEXT:
						String text = parser.getText();
						// Whitespace after a closing tag arrives with tag still naming that
						// element, e.g. title after </title>. Skipping it keeps the stored value
						// from being overwritten.
						if (text.trim().length() == 0) {
							break;
						}
						if (isItem) {
							if (tag.compareTo("package_id") == 0) {
								// A non-numeric package_id throws NumberFormatException, which
								// ends the parse and returns null.
								item.setId(Long.parseLong(text));
							}
							if (tag.compareTo("title") == 0) {
								item.setTitle(text);
							}
							if (tag.compareTo("package_preview") == 0) {
								item.setImage(text);
							}
							if (tag.compareTo("description") == 0) {
								item.setDescription(text);
							}
							// Image fields are read only inside both package_content and image, so
							// a name or url at item level is ignored.
							if (isImagePackage && isImage) {
								if (tag.compareTo("name") == 0) {
									info.setName(text);
								}
								if (tag.compareTo("url") == 0) {
									info.setUrl(text);
								}
								if (tag.compareTo("class_name") == 0) {
									info.setAppsClassName(text);
								}
								if (tag.compareTo("package_name") == 0) {
									info.setAppsPackageName(text);
								}
							}
						}
						break;
					default:
						break;
				}
				parserEvent = parser.next();
			}
			
			// This is null when the document had no item element.
			return item;
		}
		catch (Exception e){
			
		}

        return null;
	}
	
	/**
	 * Apache HttpClient GET that returns the body stream without checking the status; the caller
	 * must close it.
	 */
	public InputStream getUrlData(String url) throws URISyntaxException, ClientProtocolException, IOException {
	    DefaultHttpClient client = new DefaultHttpClient();
	    HttpGet method = new HttpGet(new URI(url));
	    HttpResponse res = client.execute(method);
	    return res.getEntity().getContent();
	}
	
	/**
	 * Works like DownloadPageLoader's helper: line breaks are dropped and a read error returns the
	 * partial text.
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
	 * Copies in 1024-byte chunks and closes the stream; a read failure gives null.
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
 * Returns the body only for HTTP 200 within 15-second timeouts, else null; a malformed URL throws
 * from the constructor.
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
}
