/*
 * Opens the gallery for a folder on external storage. It takes a relative directory from a Bundle
 * passed under the EXTRA_INTENT key and lists the files there. It then hands the first file to
 * SingleMediaScanner, whose finish callback closes the activity.
 */
package com.telbetra.android.kittylock.animate.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.telbetra.android.util.SingleMediaScanner;

import java.io.File;

public class OpenGalleryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Without this Bundle the activity does nothing.
		Bundle extras = intent.getBundleExtra(Intent.EXTRA_INTENT);
		if (extras != null) {
			String dir = extras.getString("directory");

			// dir is appended as is, so it must begin with a separator, e.g. "/Pictures".
			File myPath = new File(
					Environment.getExternalStorageDirectory().getPath() + dir);

			// listFiles returns null when the path is not a readable directory; openGallery
			// ignores null or empty arrays.
			File[] list = myPath.listFiles();

			openGallery(list);
		}
	}

	private void openGallery(final File[] filesToScan) {
		if (filesToScan != null && filesToScan.length > 0) {
			this.finish();
			// Only the first listed file is passed to the scanner.
			new SingleMediaScanner(this, filesToScan[0],
					new SingleMediaScanner.ScanListener() {
						@Override
						public void onScanFinish() {
							OpenGalleryActivity.this.finish();
						}
					});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
