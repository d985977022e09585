/*
 * Robolectric tests for DatabaseHelper's log tables; each test inserts records through the helper
 * and reads them back through its lookup, list and delete methods. Each table is checked for its
 * uniqueness rule: a second insert of the same key returns -1 instead of a row id, and the counts
 * show that no duplicate row was added. The size assertions assume that each test starts with
 * empty tables.
 */
package com.telbetra.android.kittylock.animate.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	/**
	 * A field initializer, so it runs for each test instance, and JUnit creates one instance per
	 * test method.
	 */
	private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

	/**
	 * Builds an image record whose URL and path are derived from the name; packageId and
	 * appsClassName vary so that the tests reach each filter rule.
	 */
	private static ContentImageLogInfo image(String packageId, String name, String appsClassName) {
		ContentImageLogInfo info = new ContentImageLogInfo();
		info.setPackageId(packageId);
		info.setImageName(name);
		info.setImageUrl("http://store.example/" + name);
		info.setImagePath("/sdcard/HelloKittyStore/" + name);
		info.setAppsClassName(appsClassName);
		return info;
	}

	@Test
	public void purchaseLogIsFoundByDeviceAndPackageAndKeyedByOrder() {
		PurchaseLogInfo purchase = new PurchaseLogInfo();
		purchase.setOrderId("order-1");
		purchase.setResponseCode("200");
		purchase.setPurchaseTime(1234567890123L);
		purchase.setDeviceId("device");
		purchase.setPackageId("7");
		assertTrue(db.insertPurchaseLogInfo(purchase) > 0);
		// Inserting the same order id again returns -1 rather than a row id, which marks the
		// duplicate as rejected.
		assertEquals(-1, db.insertPurchaseLogInfo(purchase));

		PurchaseLogInfo found = db.getPurchaseLogByDeviceIdAndPackageId("device", "7");
		assertEquals("order-1", found.getOrderId());
		assertEquals(1234567890123L, found.getPurchaseTime());
		// The lookup needs both the device and the package to match, so a different device with
		// the same package finds nothing.
		assertNull(db.getPurchaseLogByDeviceIdAndPackageId("other", "7"));
		assertEquals(1, db.getAllPurchaseLog().size());
	}

	@Test
	public void downloadAndContentLogsAreKeyedAndDeletedByPackage() {
		DownloadLogInfo download = new DownloadLogInfo();
		download.setToken("token-1");
		download.setUrlToken("http://store.example/content");
		download.setPackageId("7");
		assertTrue(db.insertDownloadLogInfo(download) > 0);
		assertEquals(-1, db.insertDownloadLogInfo(download));
		assertEquals("http://store.example/content", db.getDownloadLogByPackageId("7").getUrlToken());
		assertEquals(1, db.deleteDownloadLog("7"));
		assertNull(db.getDownloadLogByPackageId("7"));

		ContentLogInfo content = new ContentLogInfo();
		content.setPackageId("7");
		content.setTitle("Pink Kitty");
		assertTrue(db.insertContentLogInfo(content) > 0);
		assertEquals(-1, db.insertContentLogInfo(content));
		assertEquals("Pink Kitty", db.getContentLogByPackageId("7").getTitle());
		assertEquals(1, db.getAllContentLog().size());
		assertEquals(1, db.deleteContentLog("7"));
		assertNull(db.getContentLogByPackageId("7"));
	}

	@Test
	public void imageLogsAreUniqueByNameAndApkRowsHaveAClassName() {
		// An empty class name and a null class name both count as non-APK rows; only the row with
		// a class name appears in the APK list below.
		assertTrue(db.insertContentImageLogInfo(image("7", "garden_1", "")) > 0);
		assertTrue(db.insertContentImageLogInfo(image("7", "garden_2", null)) > 0);
		assertTrue(db.insertContentImageLogInfo(image("8", "theme", "LockScreenActivity")) > 0);
		assertEquals(-1, db.insertContentImageLogInfo(image("8", "theme", "LockScreenActivity")));

		assertEquals(2, db.getContentImageLogByPackageId("7").size());
		ArrayList<ContentImageLogInfo> apks = db.getContentImageLogApkList();
		assertEquals(1, apks.size());
		assertEquals("theme", apks.get(0).getImageName());
		// Delete by package returns the number of rows removed, here both rows stored under
		// package 7.
		assertEquals(2, db.deleteContentImageLog("7"));
		assertEquals(0, db.getContentImageLogByPackageId("7").size());
	}

	@Test
	public void favouritesAreUniqueByNameAndDeletedByName() {
		assertTrue(db.insertContentImageFavoriteInfo(image("7", "garden_1", null)) > 0);
		// Favourites are keyed on the image name alone: the same name under package 9 is refused,
		// and the stored row keeps package 7.
		assertEquals(-1, db.insertContentImageFavoriteInfo(image("9", "garden_1", null)));
		assertEquals("7", db.getAllContentImageFavorite().get(0).getPackageId());
		// Deletion matches by name, so a record with a null package still removes the row.
		assertEquals(1, db.deleteContentImageFavoriteInfo(image(null, "garden_1", null)));
		assertEquals(0, db.getAllContentImageFavorite().size());
	}
}
