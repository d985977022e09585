/*
 * Reads a Bundle nested under EXTRA_INTENT and builds an ACTION_VIEW intent for the file at its
 * fileApkPath, typed as a package archive. It starts that intent and then finishes without showing
 * a screen.
 */
package com.telbetra.android.kittylock.animate.store;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Hands a downloaded theme APK to the package installer.
 */
public class OpenFileApkActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getBundleExtra(Intent.EXTRA_INTENT);
		if (extras != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(extras.getString("fileApkPath"))),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}
		// Finishing even when the bundle is missing keeps this activity from staying open with
		// nothing to show.
		finish();
	}
}
