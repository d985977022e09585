/*
 * Robolectric tests of the store's purchase and download flow, run from a tapped row through the
 * package activity and the download service to the files written under external storage, with
 * StoreServer answering the requests. Each test gets a fixed ANDROID_ID so that records can be
 * looked up by device. It also gets a provider registered under the media authority so that media
 * scans return a content URI, and a freshly started server. tearDown stops the server and resets
 * the billing answer. The tests check the purchase logs the server received, the DatabaseHelper
 * tables and the files on disk, so each download is verified from the app's side, the database's
 * side and the server's side.
 */
package com.telbetra.android.kittylock.animate.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.telbetra.android.kittylock.animate.MainActivity;
import com.telbetra.android.kittylock.animate.R;
import com.telbetra.android.kittylock.animate.StoreFragment;
import com.telbetra.android.kittylock.animate.TestSupport;
import com.telbetra.android.kittylock.animate.db.ContentImageLogInfo;
import com.telbetra.android.kittylock.animate.db.DatabaseHelper;
import com.telbetra.android.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class StorePurchaseTest {
	/**
	 * The ANDROID_ID set in setUp; purchase logs are expected under this id.
	 */
	private static final String DEVICE = "device-1";
	private final Application app = RuntimeEnvironment.getApplication();
	private final DatabaseHelper db = new DatabaseHelper(app);
	private StoreServer server;

	/**
	 * Host fix, not app code: the device's media store, which the host lacks. It answers a scan
	 * with a content URI for the file.
	 */
	public static class MediaStoreHostFix extends ContentProvider {
		/**
		 * Answers any method with a URI whose last segment is built from the argument's hash, so
		 * the same argument always gives the same URI.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + Math.abs(arg.hashCode())));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		/**
		 * Every other operation does nothing and returns null or 0.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
		Robolectric.setupContentProvider(MediaStoreHostFix.class, "media");
		// The server must be running before the store opens, because the pages fetch their feeds
		// as soon as they are shown.
		server = StoreServer.start(80);
	}

	@After
	public void tearDown() {
		server.stop();
		// The billing answer is a static switch, so it is reset to keep a paid answer from
		// carrying into the next test.
		IabHelper.answerPaidForTest(false);
	}

	/** Opens the package at index on a store page, as a tap on its row does. */
	private Activity openPackage(int page, int index) throws Exception {
		MainActivity main = StorePagesTest.openStore();
		AbsListView list = StorePagesTest.loadedPage(main, page);
		// Passes index as both the position and the id. The tap only records the started intent,
		// and start() then builds that activity.
		list.performItemClick(null, index, index);
		return start(shadowOf(main).getNextStartedActivity());
	}

	private static Activity start(Intent intent) throws Exception {
		// Resolves the activity class named in the intent and builds it with that same intent, so
		// the extras reach onCreate as they would on a device.
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int button(Activity activity) {
		// The purchase button's background resource shows its state: bt_download before the
		// download and bt_open after it.
		return shadowOf(activity.findViewById(R.id.btPurchase).getBackground()).getCreatedFromResId();
	}

	/** Taps the download button and runs the download service that it starts, until Open shows. */
	private void download(final Activity activity) throws Exception {
		activity.findViewById(R.id.btPurchase).performClick();
		// Robolectric only records started services without running them, so the helper waits for
		// the record, then builds and runs the service itself.
		TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service)
				.create().startCommand(0, 1);
		// The download is finished once the activity has swapped its button to bt_open.
		TestSupport.waitFor(() -> button(activity) == R.drawable.bt_open);
	}

	private Intent nextView() throws Exception {
		// Polls until some activity start has been recorded on the application, then checks that
		// it is a view intent.
		TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view;
	}

	@Test
	public void freeScreenLockDownloadsTheThemeApkAndOpensTheInstaller() throws Exception {
		final Activity store = openPackage(StoreFragment.PAGE_SCREEN_LOCK, 0);
		assertTrue(store instanceof StoreScreenLockActivity);
		assertEquals("Pink Kitty", text(store, R.id.content_title));
		assertEquals("Free", text(store, R.id.content_price));
		TestSupport.waitFor(() -> ((ImageView) store.findViewById(R.id.imgScreen)).getDrawable() != null
				&& ((ImageView) store.findViewById(R.id.imgWallpaper)).getDrawable() != null);
		assertEquals(R.drawable.bt_download, button(store));

		download(store);
		// The last purchase log the server received belongs to this download; FREE as the product
		// id marks a free package.
		Map<String, String> sent = StoreServer.purchaseLogs().get(StoreServer.purchaseLogs().size() - 1);
		assertEquals("1", sent.get("packId"));
		assertEquals("FREE", sent.get("prodId"));
		assertEquals("200", sent.get("sCode"));
		assertNotNull(db.getPurchaseLogByDeviceIdAndPackageId(DEVICE, "1"));
		assertTrue(db.getDownloadLogByPackageId("1").getUrlToken().contains("GetPackageContent?packId=1"));
		ArrayList<ContentImageLogInfo> apks = db.getContentImageLogByPackageId("1");
		assertEquals(1, apks.size());
		assertEquals("com.telbetra.android.kittylock.theme.pinkkitty", apks.get(0).getAppsPackageName());
		// The APK is saved in a folder named after the package title on external storage, and its
		// path is stored in the image log.
		File apk = new File(Environment.getExternalStorageDirectory(), "HelloKittyStore/Pink Kitty/kitty_theme.apk");
		assertEquals(apk.getAbsolutePath(), apks.get(0).getImagePath());
		// The first two bytes must be P then K, the start of a zip archive, which is the format of
		// an APK.
		assertEquals('P', Files.readAllBytes(apk.toPath())[0]);
		assertEquals('K', Files.readAllBytes(apk.toPath())[1]);

		// Once downloaded, the button opens instead of downloading. The activity it starts has to
		// be built itself before the installer's view intent appears.
		store.findViewById(R.id.btPurchase).performClick();
		start(shadowOf(store).getNextStartedActivity());
		Intent install = nextView();
		// The installer intent carries the APK MIME type and a file URI that points to the saved
		// file.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());

		// A fresh activity built from the same intent reads the stored logs and shows Open
		// straight away.
		Activity again = start(store.getIntent());
		assertEquals(R.drawable.bt_open, button(again));
	}

	@Test
	public void freeWallpaperDownloadsItsImagesAndOpensTheGallery() throws Exception {
		Activity store = openPackage(StoreFragment.PAGE_WALLPAPER, 0);
		assertTrue(store instanceof StoreWallpaperActivity);
		assertEquals("Kitty Garden", text(store, R.id.content_title));
		assertEquals("Free", text(store, R.id.content_price));
		// The three images in the preview grid correspond to the three garden files checked below.
		assertEquals(3, ((GridView) store.findViewById(R.id.gridview)).getAdapter().getCount());

		download(store);
		assertEquals("3", StoreServer.purchaseLogs().get(StoreServer.purchaseLogs().size() - 1).get("packId"));
		assertEquals("Kitty Garden", db.getContentLogByPackageId("3").getTitle());
		assertEquals(3, db.getContentImageLogByPackageId("3").size());
		for (int i = 1; i <= 3; i++) {
			File image = new File(Environment.getExternalStorageDirectory(), "HelloKittyStore/Kitty Garden/garden_" + i + ".png");
			// decodeFile returns a bitmap only if the file holds decodable image data.
			assertNotNull(BitmapFactory.decodeFile(image.getAbsolutePath()));
		}

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 is the completion notice, and its content intent opens
		// OpenGalleryActivity.
		android.app.Notification done = shadowOf(notifications).getNotification(1);
		assertEquals("Download Complete.", shadowOf(done).getContentTitle());
		Intent gallery = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(OpenGalleryActivity.class.getName(), gallery.getComponent().getClassName());

		store.findViewById(R.id.btPurchase).performClick();
		// Both the Open button and the notification's route end in a view intent on a content URI
		// from the media provider.
		assertTrue(nextView().getDataString().startsWith("content://media/"));
		start(gallery);
		assertTrue(nextView().getDataString().startsWith("content://media/"));
	}

	@Test
	public void paidPackageDownloadsOnlyOnceBillingAnswersPaid() throws Exception {
		Activity store = openPackage(StoreFragment.PAGE_SCREEN_LOCK, 1);
		assertEquals("$1.99", text(store, R.id.content_price));
		// The server's log count before any click, used to show that the unpaid click sent
		// nothing.
		int sent = StoreServer.purchaseLogs().size();

		store.findViewById(R.id.btPurchase).performClick();
		// A condition that is already true makes waitFor idle the main looper once, which lets any
		// posted work run before the assertions.
		TestSupport.waitFor(() -> true);
		assertNull(db.getPurchaseLogByDeviceIdAndPackageId(DEVICE, "2"));
		assertNull(shadowOf(app).peekNextStartedService());
		assertEquals(sent, StoreServer.purchaseLogs().size());

		// From here on, billing reports the package as paid, and the very next assertion expects
		// the purchase to be recorded by the time the click returns.
		IabHelper.answerPaidForTest(true);
		store.findViewById(R.id.btPurchase).performClick();
		assertEquals("screenlock", db.getPurchaseLogByDeviceIdAndPackageId(DEVICE, "2").getProductId());
		assertEquals(R.drawable.bt_download, button(store));
		download(store);
		// Index sent is the first log added after the earlier count, so it is the one for this
		// purchase.
		assertEquals("screenlock", StoreServer.purchaseLogs().get(sent).get("prodId"));
		assertEquals(1, db.getContentImageLogByPackageId("2").size());
	}

	@Test
	public void aFileThatCouldNotBeFetchedOrDecryptedIsReportedAndNotWritten() throws Exception {
		// missing has no file on the server, and plain points to an image served as is, which the
		// writers below fail to decrypt.
		String missing = "http://store.example/HelloKittyAndroidStoreServer/files/missing.png";
		String plain = "http://store.example/HelloKittyAndroidStoreServer/themes/theme_apple.png";
		FileUtil fileUtil = new FileUtil();
		assertFalse(fileUtil.writeImageUrl(missing, "missing.png", "HelloKittyStore/Test"));
		assertFalse(fileUtil.writeImageUrl(plain, "plain.png", "HelloKittyStore/Test"));
		assertFalse(fileUtil.writeFileUrl(missing, "missing.txt", "HelloKittyStore/Test", false));
		File apk = new File(Environment.getExternalStorageDirectory(), "missing.apk");
		assertFalse(fileUtil.writeFileApk(missing, apk));
		// A failed APK fetch must leave no partial file behind.
		assertFalse(apk.exists());
		// Loading the plain image also fails and returns null instead of a bitmap.
		assertNull(fileUtil.loadImageFromUrl(plain));
	}
}
