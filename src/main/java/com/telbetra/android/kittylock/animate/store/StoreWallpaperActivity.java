/*
 * Shows one store wallpaper package taken from the launching intent and arms its single purchase
 * button in one of three ways: download again when a purchase log exists for this device, download
 * free, or buy through in-app billing. For paid packages, setupPurchase starts IabHelper, and
 * either the inventory query or a finished purchase leads to consumeAsync. A successful consume
 * stores a PurchaseLogInfo and arms the button through requestContent. Each armed button runs a
 * DownloadPageLoader that reports back through MyInnerHandler, which either turns the button into
 * an open button or posts a notification. info, dbHelper and mHelper are set in onCreate or
 * setupPurchase and are read by the later callbacks.
 */
package com.telbetra.android.kittylock.animate.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.telbetra.android.kittylock.animate.R;
import com.telbetra.android.kittylock.animate.db.ContentImageLogInfo;
import com.telbetra.android.kittylock.animate.db.ContentLogInfo;
import com.telbetra.android.kittylock.animate.db.DatabaseHelper;
import com.telbetra.android.kittylock.animate.db.DownloadLogInfo;
import com.telbetra.android.kittylock.animate.db.PurchaseLogInfo;
import com.telbetra.android.kittylock.animate.store.screenlock.DownloadPageLoader;
import com.telbetra.android.kittylock.animate.store.screenlock.PreviewGridAdapter;
import com.telbetra.android.util.SingleMediaScanner;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StoreWallpaperActivity extends Activity {
	private static final String LOG_TAG="StoreWallpaperActivity";
	/**
	 * Passed to IabHelper.enableDebugLogging in setupPurchase.
	 */
	private static final boolean IS_DEBUG=false;
	
	/**
	 * Package shown on this screen. Its id, turned into a string, keys every purchase, download
	 * and content log lookup.
	 */
	private MainPageInfo info;
	/**
	 * Created in onCreate only when the intent carries a bundle.
	 */
	private DatabaseHelper dbHelper;
	/**
	 * Current purchase record, either loaded from the database or built by setDownloadPurchased or
	 * setDownloadFree.
	 */
	private PurchaseLogInfo purchaseLogInfo;
	private DownloadLogInfo downloadLogInfo;
	
	//billing
	String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	/**
	 * Created only by setupPurchase, so it stays null for free or already logged packages.
	 * onDestroy disposes it and clears it.
	 */
	IabHelper mHelper;
	/**
	 * Every package shown here is bought under this one SKU.
	 */
	static final String SKU_WALLPAPER = "wallpaper";
	
	/**
	 * Request code for launchPurchaseFlow. onActivityResult hands results back to mHelper, which
	 * matches them against this code.
	 */
	static final int RC_REQUEST = 10001;

	/**
	 * When the purchase flow ends, a wallpaper purchase is consumed right away so the shared SKU
	 * can be bought again. The consume callback then logs the purchase.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener= new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result,	Purchase purchase) {
			if(!verifyDeveloperPayload(purchase)){
				alertMessage("Error purchasing. Authenticity verification failed.");
				return;
			}
			
			// A null purchase is skipped, so nothing is consumed or logged.
			if (purchase != null && purchase.getSku().equals(SKU_WALLPAPER)) {
				mHelper.consumeAsync(purchase,mConsumeFinishedListener);
			}
		}
	};
	
	/**
	 * Runs after billing setup. A wallpaper purchase that is still owned is consumed now, which
	 * logs it and arms the download button just as a fresh purchase would.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				alertMessage("Failed to query inventory: " + result);
				return;
			}

			Purchase wallpaperPurchase = inventory.getPurchase(SKU_WALLPAPER);
			if(wallpaperPurchase!=null && verifyDeveloperPayload(wallpaperPurchase)){
				mHelper.consumeAsync(inventory.getPurchase(SKU_WALLPAPER),mConsumeFinishedListener);
				return;
			}
		}
	};
	
	/**
	 * Only a successful consume reaches setDownloadPurchased. Any other result only shows its text
	 * in a dialog.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				setDownloadPurchased(purchase, result);
			}
			else {
				alertMessage("Error while consuming: " + result);
			}
		}
	};
	
	//handler
	MyInnerHandler handler=new MyInnerHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_wallpaper);
		
		// MainPageInfo is read from the bundle stored under Intent.EXTRA_INTENT, not from the
		// top-level extras.
		Intent it=getIntent();
		Bundle b=it.getBundleExtra(Intent.EXTRA_INTENT);
		if(b!=null){
			info=(MainPageInfo)b.getSerializable("MainPageInfo");
			if(info!=null){
				//set title
				TextView txtTitle=(TextView)findViewById(R.id.content_title);
				txtTitle.setText(info.getTitle());
				
				//price text
				TextView txtPrice=(TextView)findViewById(R.id.content_price);
				txtPrice.setText(info.getPrice());
				// For free packages, "Free" replaces the price text.
				if(info.isFree())
					txtPrice.setText("Free");
				
				//set sticker preview
				ArrayList<String> imageList=info.getImagePackage();
				GridView gridView= (GridView) findViewById(R.id.gridview);
		        PreviewGridAdapter listArrayAdapter = new PreviewGridAdapter(this, R.layout.layout_icon_gridview, imageList,gridView);
		        gridView.setAdapter(listArrayAdapter);
			}
			
			//check purchase log
			dbHelper=new DatabaseHelper(this);
			// Looks up by device id and package id. The id becomes a string by concatenation, for
			// example 12 becomes "12".
			purchaseLogInfo=dbHelper.getPurchaseLogByDeviceIdAndPackageId(getAndroidId(), info.getId()+"");
			if(purchaseLogInfo!=null){
				setDownloadAgain(purchaseLogInfo);
			} else {
				if(info.isFree()){
					setDownloadFree();	
				}
				else {
					//set up in-app billing
					setupPurchase();
				}
			}
		}
		
		//back button
		TextView btBack=(TextView)findViewById(R.id.txtHead);
		// The header text acts as the back button and simply closes the screen.
		btBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * ANDROID_ID is the device key stored in, and matched against, purchase logs.
	 */
	private String getAndroidId(){
		return Secure.getString(this.getContentResolver(),Secure.ANDROID_ID);
	}
	
	/**
	 * Shows a dialog with a single OK button. Its null listener means the button only dismisses
	 * the dialog.
	 */
	private void alertMessage(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}
	
	/**
	 * set up in-app billing and query the inventory
	 */
	private void setupPurchase() {
		// Setup is asynchronous. The inventory is queried only after startSetup reports success,
		// and mHelper must exist before a purchase can be launched.
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		
		mHelper.enableDebugLogging(IS_DEBUG);
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					alertMessage("Problem setting up in-app billing: " + result);
					return;
				}

				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}
	
	/**
	 * Starts the purchase flow for the wallpaper SKU with an empty payload. The result comes back
	 * through onActivityResult and then mPurchaseFinishedListener.
	 */
	public void onBuyStikerButtonClicked(View arg0) {
		if(info!=null){
			String payload = "";
			
			try{
				mHelper.launchPurchaseFlow(this, SKU_WALLPAPER, RC_REQUEST,mPurchaseFinishedListener, payload);
			} catch (Exception ex){
			}
		}
	}
	
	/**
	 * Payload is not checked; every purchase is accepted.
	 * @param p
	 * @return
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result goes to mHelper first. Only results it does not claim reach the default
		// handling.
		if (!mHelper.handleActivityResult(requestCode,resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onDestroy() {
		// dispose releases the billing service connection. Clearing the field afterwards keeps
		// late callbacks from reaching a disposed helper.
		super.onDestroy();
		
		try{
			if (mHelper!=null) {
				mHelper.dispose();
			}
		} catch (Exception ex){}
		mHelper = null;
	}
	
	//end billing
	public void setDownloadPurchased(Purchase purchase, IabResult result){
		String orderId=purchase.getOrderId();
		int responseCode=result.getResponse();
		String responseMessage=result.getMessage();
		String packageName=purchase.getPackageName();
		String productId=purchase.getSku();
		long purchaseTime=purchase.getPurchaseTime();
		int purchaseState=purchase.getPurchaseState();
		String developerPayLoad=purchase.getDeveloperPayload();
		String purchaseToken=purchase.getToken();
		String deviceId=getAndroidId();
		String packageId=info.getId()+"";
		
		purchaseLogInfo=new PurchaseLogInfo();
		purchaseLogInfo.setOrderId(orderId);
		purchaseLogInfo.setResponseCode(responseCode+"");
		purchaseLogInfo.setResponseMessage(responseMessage);
		purchaseLogInfo.setPackageName(packageName);
		purchaseLogInfo.setProductId(productId);
		purchaseLogInfo.setPurchaseTime(purchaseTime);
		purchaseLogInfo.setPurchaseState(purchaseState+"");
		purchaseLogInfo.setDeveloperPayload(developerPayLoad);
		purchaseLogInfo.setPurchaseToken(purchaseToken);
		purchaseLogInfo.setDeviceId(deviceId);
		purchaseLogInfo.setPackageId(packageId);
		
		//saving
		dbHelper.insertPurchaseLogInfo(purchaseLogInfo);
		
		requestContent(purchaseLogInfo, R.drawable.bt_download,true);
	}
	
	/**
	 * set download free wallpaper
	 */
	public void setDownloadFree(){
		String deviceId=getAndroidId();
		String packageId=info.getId()+"";
		
		purchaseLogInfo=new PurchaseLogInfo();
		purchaseLogInfo.setOrderId(System.currentTimeMillis()+"");
		purchaseLogInfo.setResponseCode("200");
		purchaseLogInfo.setResponseMessage("SUCCESS");
		purchaseLogInfo.setPackageName(getPackageName());
		purchaseLogInfo.setProductId("FREE");
		purchaseLogInfo.setPurchaseTime(System.currentTimeMillis());
		purchaseLogInfo.setPurchaseState("0");
		purchaseLogInfo.setDeveloperPayload("");
		purchaseLogInfo.setPurchaseToken("");
		purchaseLogInfo.setDeviceId(deviceId);
		purchaseLogInfo.setPackageId(packageId);
		
		requestContent(purchaseLogInfo, R.drawable.bt_download,false);
	}
	
	/**
	 * Check download again in fact or not
	 * @param purchaseLogInfo
	 */
	public void setDownloadAgain(PurchaseLogInfo purchaseLogInfo){
		Button btPurchase=(Button)findViewById(R.id.btPurchase);
		
		downloadLogInfo=dbHelper.getDownloadLogByPackageId(info.getId()+"");
		if(downloadLogInfo==null){
			requestContent(purchaseLogInfo, R.drawable.bt_download,true);
		} else {
			ArrayList<ContentImageLogInfo> listContentImage=dbHelper.getContentImageLogByPackageId(downloadLogInfo.getPackageId());
			if(listContentImage!=null && listContentImage.size()==3){
				//already downloaded, button opens the downloaded files
				final ContentLogInfo contentLogInfo=dbHelper.getContentLogByPackageId(info.getId()+"");
				
				btPurchase.setBackgroundResource(R.drawable.bt_open);
				btPurchase.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// For a title "Spring", this resolves to the external storage root
						// followed by "/HelloKittyStore/Spring/".
						String basePath="/HelloKittyStore/";
						String BASE_LOCAL=basePath+contentLogInfo.getTitle()+"/";
						
						File folder = new File(Environment.getExternalStorageDirectory().getPath()+BASE_LOCAL);
						File[] arrFile=folder.listFiles();
						
						openGallery(arrFile);
					}
				});
			}
		}
	}
	
	/**
	 * Only the first file is scanned. The screen closes once the scan finishes, and a null or
	 * empty array does nothing.
	 */
	final void openGallery(File[] arrFile){
		if(arrFile!=null && arrFile.length>0){
			new SingleMediaScanner(this, arrFile[0], new SingleMediaScanner.ScanListener() {
				@Override
				public void onScanFinish() {
					finish();
				}
			});
		}
	}
	
	/**
	 * Always posts under id 1, so each call replaces the previous notification. It shows a
	 * progress bar at 0 of 100 and an empty content intent.
	 */
	public void notification(String title,String strDesc){
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(title)
		        .setContentText(strDesc)
		        .setWhen(System.currentTimeMillis())
		        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		        .setAutoCancel(true)
		        .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,new Intent(), 0))
		        .setProgress(100, 0, false);
		
		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Builds the notification and issues it.
		mNotificationManager.notify(1, mBuilder.build());
	}
	
	/**
	 * Receives results from DownloadPageLoader through the handler field. The weak reference keeps
	 * pending messages from holding a destroyed activity, and messages arriving after it is gone
	 * are dropped.
	 */
	static class MyInnerHandler extends Handler{
		WeakReference<StoreWallpaperActivity> weakRefActivity;
		MyInnerHandler(StoreWallpaperActivity activity){
			weakRefActivity=new WeakReference<StoreWallpaperActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final StoreWallpaperActivity mActivity=weakRefActivity.get();
			if(mActivity==null) return;
			
			Bundle b=msg.getData();
			// arg1 RESULT_OK with a "directory" entry means the download finished. arg1 101 with
			// data means it was already downloaded, and anything else is reported as an error.
			if(msg.arg1==Activity.RESULT_OK && b!=null){
				final String directory=b.getString("directory");
				if(mActivity!=null){
					Button btPurchase=(Button)mActivity.findViewById(R.id.btPurchase);
					btPurchase.setBackgroundResource(R.drawable.bt_open);
					btPurchase.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// directory is a path relative to the external storage root.
							File folder = new File(Environment.getExternalStorageDirectory().getPath()+directory);
							File[] arrFile=folder.listFiles();
							
							mActivity.openGallery(arrFile);
						}
					});
				}
			}
			else if(msg.arg1==101 && b!=null){
				mActivity.notification("Download already, Please check in My Sticker.","");
			}
			else {
				mActivity.notification("Download Error.", "Download unsuccessfully.");
			}
		}
	}
	
	/**
	 * request content
	 */
	private void requestContent(final PurchaseLogInfo purchaseLogInfo,int btPurchaseId, final boolean isInsertPurchaseLog){
		final Button btPurchase=(Button)findViewById(R.id.btPurchase);
		btPurchase.setBackgroundResource(btPurchaseId);
		btPurchase.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadPageLoader downloadPageLoader=new DownloadPageLoader();
				downloadPageLoader.activity=StoreWallpaperActivity.this;
				downloadPageLoader.purchaseLogInfo=purchaseLogInfo;
				downloadPageLoader.isInsertPurchaseLog=isInsertPurchaseLog;
				downloadPageLoader.csid=getContentSize()+"";
				downloadPageLoader.handler=handler;
				downloadPageLoader.execute();
			}
		});
	}
	
	/**
	 * Screen size bucket name of the device.
	 * @param context
	 * @return
	 */
	private static String getSizeName(Context context) {
	    int screenLayout = context.getResources().getConfiguration().screenLayout;
	    screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

	    String sizeName;
	    switch (screenLayout) {
	        case Configuration.SCREENLAYOUT_SIZE_SMALL:
	            sizeName = "small";
	            break;
	        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	            sizeName = "normal";
	            break;
	        case Configuration.SCREENLAYOUT_SIZE_LARGE:
	            sizeName = "large";
	            break;
	        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
	            sizeName = "xlarge";
	            break;
	        default:
	            sizeName = "normal";
	    }
	    return sizeName;
	}

	/**
	 * Density bucket name of the device.
	 * @param context
	 * @return
	 */
	private static String getDensityName(Context context) {
	    // Thresholds are checked from the top down, so 2.625 gives "xhdpi" and 0.75 gives "ldpi".
	    float density =context.getResources().getDisplayMetrics().density;
	    if (density >= 4.0) {
	        return "xxxhdpi";
	    }
	    if (density >= 3.0) {
	        return "xxhdpi";
	    }
	    if (density >= 2.0) {
	        return "xhdpi";
	    }
	    if (density >= 1.5) {
	        return "hdpi";
	    }
	    if (density >= 1.0) {
	        return "mdpi";
	    }
	    return "ldpi";
	}
	
	/**
	 * Content size id sent to the server for this screen, 2 when not listed.
	 * @return
	 */
	private int getContentSize(){
		int csid=2;
		
		String screenSize="drawable-"+getSizeName(this)+"-"+getDensityName(this);
		if(screenSize.equals("drawable-normal-ldpi"))
			csid=1;
		else if(screenSize.equals("drawable-normal-mdpi"))
			csid=2;
		else if(screenSize.equals("drawable-normal-hdpi"))
			csid=3;
		else if(screenSize.equals("drawable-normal-xhdpi"))
			csid=4;
		else if(screenSize.equals("drawable-small-ldpi"))
			csid=5;
		else if(screenSize.equals("drawable-large-mdpi"))
			csid=6;
		else if(screenSize.equals("drawable-xlarge-mdpi"))
			csid=7;
		
		return csid;
	}
}
