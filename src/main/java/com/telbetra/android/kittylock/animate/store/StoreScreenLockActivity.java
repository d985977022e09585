/*
 * Shows the detail page for one screen-lock package passed in the launching intent, then sets the
 * single purchase button to buy, download or open it. On creation it looks up a purchase log for
 * this device's Android ID and the package id. A logged package goes to setDownloadAgain, a free
 * one to setDownloadFree, and any other starts in-app billing setup. The billing path runs setup,
 * then an inventory query, then consumption of the owned "screenlock" item, then
 * setDownloadPurchased. The paid, free and repeat paths all end in requestContent, which arms a
 * download whose result comes back through MyInnerHandler.
 */
package com.telbetra.android.kittylock.animate.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.telbetra.android.kittylock.animate.R;
import com.telbetra.android.kittylock.animate.db.ContentImageLogInfo;
import com.telbetra.android.kittylock.animate.db.DatabaseHelper;
import com.telbetra.android.kittylock.animate.db.DownloadLogInfo;
import com.telbetra.android.kittylock.animate.db.PurchaseLogInfo;
import com.telbetra.android.kittylock.animate.store.screenlock.DownloadPageLoader;
import com.telbetra.android.util.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The button's role changes as state moves on: buy (layout default), download (requestContent) or
 * open (setDownloadAgain or the handler). Each step swaps its background and click listener.
 */
public class StoreScreenLockActivity extends Activity {
	private static final boolean IS_DEBUG = false;
	
	private static final String LOG_TAG = "StoreScreenLockActivity";
	private DatabaseHelper dbHelper;
	private PurchaseLogInfo purchaseLogInfo;
	private DownloadLogInfo downloadLogInfo;
	private ImageView imagePreview;
	/**
	 * Set only from the "MainPageInfo" extra in onCreate. Its id, turned into a string, is the
	 * package key for every database lookup and log row.
	 */
	private MainPageInfo info;
	
	IabHelper mHelper;
	/**
	 * Request code given to launchPurchaseFlow. IabHelper.handleActivityResult uses it to
	 * recognise the billing result in onActivityResult.
	 */
	static final int RC_REQUEST = 10001;
	// The SKU product id within the application.
	static final String SKU_SCREEN_LOCK = "screenlock";
	
	// Public key of the application, used to verify purchase signatures.
	String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY"; 
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// The payload check accepts everything, so this branch never runs. A null purchase
			// passes through to the next check.
			if (!verifyDeveloperPayload(purchase)) {
				alertMessage("Error purchasing. Authenticity verification failed.");
				return;
			}
			// The null check guards getSku. Only the "screenlock" SKU is consumed; any other
			// purchase is left alone.
			if (purchase != null && purchase.getSku().equals(SKU_SCREEN_LOCK)) {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs after setup succeeds. An owned but unconsumed "screenlock" item is consumed here,
		// which also finishes a purchase interrupted in an earlier session.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Is it a failure?
			if (result.isFailure()) {
				alertMessage("Failed to query inventory: " + result);
				return;
			}
	
			// Consume an owned screen lock purchase, if any
			Purchase screenLockPurchase = inventory.getPurchase(SKU_SCREEN_LOCK);
			if (screenLockPurchase != null && verifyDeveloperPayload(screenLockPurchase)) {
				mHelper.consumeAsync(inventory.getPurchase(SKU_SCREEN_LOCK), mConsumeFinishedListener);  
			}
		}
	};
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Consuming the item makes it purchasable again, so each purchase is a one-off payment
		// that then leads to a logged download.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// We know this is the screen lock sku because it's the only one we consume,
			// so we don't check which sku was consumed. If you have more than one
			// sku, you probably should check...
			if (result.isSuccess()) {
				// Only a successful consume writes the purchase log and arms the download button;
				// a failure just shows an alert.
				setDownloadPurchased(purchase, result);
			}else {
				alertMessage("Error while consuming: " + result);
			}
		}
	};

	// We're being destroyed; release the billing helper.
	@Override
	public void onDestroy() {
		super.onDestroy();
		// dispose may throw; the exception is ignored so the rest of teardown still runs.
		try{
			if (mHelper != null){
				mHelper.dispose();
			}
		}catch(Exception e){}
		// Cleared so the disposed helper is not used again.
		mHelper = null;
	}
	
	// The developer payload is not checked; every purchase is accepted.
	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}
	
	/**
	 * Billing results come back through the activity result. The helper recognises RC_REQUEST and
	 * passes the outcome to mPurchaseFinishedListener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** End for In-app Billing **/
	
	MyInnerHandler handler = new MyInnerHandler(this);
	/**
	 * Receives download results on the main thread, since it is created during activity
	 * construction. The weak reference lets a finished activity be collected while a download is
	 * still running.
	 */
	static class MyInnerHandler extends Handler {
		WeakReference<StoreScreenLockActivity> weakRefActivity;
		MyInnerHandler(StoreScreenLockActivity activity) {
			this.weakRefActivity = new WeakReference<StoreScreenLockActivity>(activity);
		}

		public void handleMessage(Message message) {
			final StoreScreenLockActivity mActivity = weakRefActivity.get();
			// The activity may already be gone when a late message arrives; the message is then
			// dropped.
			if (mActivity == null) return;
			Bundle data = message.getData();
			// arg1 picks the outcome. RESULT_OK with a bundle turns the button into an open
			// button. 101 with a bundle posts the "already downloaded" notification. Anything
			// else, including RESULT_OK without a bundle, posts the error notification.
			if (message.arg1 == Activity.RESULT_OK && data != null) {
				// Path of the downloaded APK, captured for the click listener below.
				final String fileApkPath = data.getString("fileApkPath");
				if (mActivity != null) {
					Button btPurchase = (Button) mActivity.findViewById(R.id.btPurchase);
					btPurchase.setBackgroundResource(R.drawable.bt_open);
					btPurchase.setOnClickListener(new View.OnClickListener() {				
						public void onClick(View arg0) {
							// Hands the path to OpenFileApkActivity inside a bundle under
							// EXTRA_INTENT, the same shape setDownloadAgain uses, then closes this
							// screen.
							Intent itemintent = new Intent(mActivity,OpenFileApkActivity.class);
							Bundle b=new Bundle();
							b.putString("fileApkPath",fileApkPath);
							itemintent.putExtra(Intent.EXTRA_INTENT, b);
							mActivity.startActivity(itemintent);
							mActivity.finish();
						}
					});
					
				}
				
			}
			else if(message.arg1 == 101 && data != null) {
				mActivity.notification("Download already, Please check in My Sticker.", "");
			}
			else {
				mActivity.notification("Download Error.", "Download unsuccessfully.");
			}
		}
	}
	
	/**
	 * Device key stored in each purchase log and used with the package id to find earlier
	 * purchases.
	 */
	private String getAndroidId(){
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Simple modal message with one OK button that only dismisses it. Billing errors and failed
	 * verification use it.
	 */
	private void alertMessage(String message){
		 AlertDialog.Builder bld = new AlertDialog.Builder(this);
	     bld.setMessage(message);
	     bld.setNeutralButton("OK", null);
	     bld.create().show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_screenlock);
		
		Bundle bundle=getIntent().getBundleExtra(Intent.EXTRA_INTENT);
		if(bundle!=null){
			// Without this extra nothing is shown and no button action is set up. Only the back
			// header gets a listener.
			info=(MainPageInfo)bundle.getSerializable("MainPageInfo");
			if(info!=null){
				TextView txtTitle = (TextView) findViewById(R.id.content_title);
				txtTitle.setText(info.getTitle());	
				TextView txtPrice = (TextView) findViewById(R.id.content_price);
				txtPrice.setText(info.getPrice());
				if(info.isFree()){
					// The free flag overrides the price text, e.g. price "0.99" with isFree true
					// shows "Free".
					txtPrice.setText("Free");		
				}
			
				// Only the first two URLs are loaded: index 0 into imgScreen and index 1 into
				// imgWallpaper. With three URLs the third is ignored; with one, imgWallpaper keeps
				// its layout content.
				ArrayList<String> imageList = info.getImagePackage();
				if(imageList != null) {
				for (int i=0; i<imageList.size(); i++) {	
					if(i==0){
						imagePreview = (ImageView) findViewById(R.id.imgScreen);
						ImageLoader screenloader = new ImageLoader();
						screenloader.activity = this;
						screenloader.imageView = imagePreview;
						screenloader.execute(new String[]{imageList.get(i)});
					}					
					if(i==1){
						imagePreview = (ImageView) findViewById(R.id.imgWallpaper);
						ImageLoader screenloader = new ImageLoader();
						screenloader.activity = this;
						screenloader.imageView = imagePreview;
						screenloader.execute(new String[]{imageList.get(i)});
					}
				}
				}
			}
			
			dbHelper = new DatabaseHelper(this);
			purchaseLogInfo = dbHelper.getPurchaseLogByDeviceIdAndPackageId(
					getAndroidId(), info.getId()+"");
			// An existing log means this device already bought or claimed the package. Billing is
			// then skipped entirely.
			if (purchaseLogInfo != null) {
				setDownloadAgain(purchaseLogInfo);
			}
			else {
				if (info.isFree()) {
					setDownloadFree();
				}
				else {
					setupPurchase();
				}
			}
			
		}		
		TextView btBack = (TextView) findViewById(R.id.txtHead);
		btBack.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * Billing steps run in order through callbacks: setup, then inventory query, then consume.
	 * Buying only works after setup has finished, because launchPurchaseFlow uses mHelper.
	 */
	private void setupPurchase(){
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(IS_DEBUG);
        
        // Start async setting up, the listener will be called when setup completes  
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// There was a problem.
					alertMessage("Problem setting up in-app billing: " + result);
					return;
				}
				// IAB is set up; query purchases and consume owned ones
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
        });
    }
	
	/**
	 * Buy button handler. It does nothing when no package info was passed in.
	 */
	public void onBuyStikerButtonClicked(View view) {
		if (info != null) {
			// Sent as the developer payload. verifyDeveloperPayload does not check it.
			String stickerId = "";
			try	{
				// Any exception from starting the flow is swallowed, so the click then has no
				// visible effect.
				mHelper.launchPurchaseFlow(this, SKU_SCREEN_LOCK, RC_REQUEST, mPurchaseFinishedListener, stickerId);
	    	}		
			catch (Exception e){
			}
		}
	}

	//--------------------------------------------------------------------
	
	public void setDownloadPurchased(Purchase purchase, IabResult result) {
		String orderId = purchase.getOrderId();
		int responseCode = result.getResponse();
		String responseMessage = result.getMessage();
		String packageName = purchase.getPackageName();
		String productId = purchase.getSku();
		long purchaseTime = purchase.getPurchaseTime();
		int purchaseState = purchase.getPurchaseState();
		String developerPayLoad = purchase.getDeveloperPayload();
		String purchaseToken = purchase.getToken();
		String deviceId = getAndroidId();
		// Same package key format as the lookup in onCreate, so the next visit finds this row and
		// goes to setDownloadAgain.
		String packageId = info.getId()+"";
		
		purchaseLogInfo = new PurchaseLogInfo();
		purchaseLogInfo.setOrderId(orderId);
		// Numeric fields are stored as text, e.g. response 0 becomes "0".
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
		dbHelper.insertPurchaseLogInfo(purchaseLogInfo);
		
		// The log row was just inserted here, and the flag asks the loader to insert the purchase
		// log as well.
		requestContent(purchaseLogInfo, R.drawable.bt_download, true);
	}
	
	/**
	 * Builds a purchase-like row for a free package so the download path matches the paid one.
	 */
	public void setDownloadFree() {
		String deviceId = getAndroidId();
		String packageId = info.getId()+"";
		
		purchaseLogInfo = new PurchaseLogInfo();
		// Free items have no store order, so the current time in milliseconds, as text, serves as
		// the order id.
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
		
		// Unlike the paid path, this row is not inserted here. The true/false flag is left to
		// DownloadPageLoader.
		requestContent(purchaseLogInfo, R.drawable.bt_download, false);
	}

	/**
	 * Repeat visit for a logged package. Without a download log it arms a new download with the
	 * stored purchase row. With exactly one content image row it opens that file. Any other row
	 * count leaves the button as set by the layout.
	 */
	public void setDownloadAgain(PurchaseLogInfo purchaseLogInfo) { // call open file
		Button btPurchase = (Button) findViewById(R.id.btPurchase);		
		
		downloadLogInfo=dbHelper.getDownloadLogByPackageId(info.getId()+"");
		if(downloadLogInfo == null){
			requestContent(purchaseLogInfo, R.drawable.bt_download, true);
			btPurchase.setBackgroundResource(R.drawable.bt_download);
		}
		else {
			// Content rows are fetched with the download log's package id, not directly with
			// info's id.
			final ArrayList<ContentImageLogInfo> list = dbHelper.getContentImageLogByPackageId(downloadLogInfo.getPackageId());
			
			if (list != null && list.size() == 1) {
				btPurchase.setBackgroundResource(R.drawable.bt_open);
				final ContentImageLogInfo contentImageLogInfo = list.get(0);
				btPurchase.setOnClickListener(new View.OnClickListener() {				
					public void onClick(View arg0) {
						// The stored image path serves as the APK path passed to
						// OpenFileApkActivity.
						String fileApkPath = contentImageLogInfo.getImagePath();
						Intent itemintent = new Intent(StoreScreenLockActivity.this,OpenFileApkActivity.class);
						Bundle b=new Bundle();
						b.putString("fileApkPath",fileApkPath);
						itemintent.putExtra(Intent.EXTRA_INTENT, b);
						startActivity(itemintent);
						
						finish();
					}
				});
			}
		}
	}
	
	/**
	 * Posts a status notification with the default sound and an empty progress bar. Tapping it
	 * fires an empty intent and clears it.
	 */
	public void notification(String title, String description) {
		// notification
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(title)
		        .setContentText(description)
		        .setWhen(System.currentTimeMillis())
		        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		        .setAutoCancel(true)
		        .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0))
		        .setProgress(100, 0, false);
		// A fixed id of 1 means each new notification replaces the previous one.
		NotificationManager mNotificationManager =
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(1, mBuilder.build());
	}
	
	/**
	 * Nothing is downloaded here; the button only gets a listener. Each click starts a new
	 * DownloadPageLoader for the APK, so repeated clicks start repeated downloads. Results come
	 * back to handler.
	 */
	private void requestContent(final PurchaseLogInfo purchaseLogInfo, int btPurchaseId, final boolean isInsertPurchaseLog) {
		Button btPurchase = (Button) findViewById(R.id.btPurchase);
		btPurchase.setBackgroundResource(btPurchaseId);
		btPurchase.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View arg0) {
				DownloadPageLoader downloadLoader = new DownloadPageLoader();
				downloadLoader.activity = StoreScreenLockActivity.this;
				downloadLoader.purchaseLogInfo = purchaseLogInfo;
				downloadLoader.isInsertPurchaseLog = isInsertPurchaseLog;
				downloadLoader.handler = handler;
				downloadLoader.isLoadApk = true;
				downloadLoader.execute(new String[]{});
			}
		});
	}	
}
