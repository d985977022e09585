/*
 * The constructor connects at once. The connection callback starts the scan, and onScanCompleted
 * disconnects, launches ACTION_VIEW and then notifies the listener, so these steps always run in
 * that order.
 */
package com.telbetra.android.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Scans one file into the media store, then opens it in the gallery.
 */
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private MediaScannerConnection connection;
	private Context context;
	private File file;
	private ScanListener listener;

	public interface ScanListener {
		public void onScanFinish();
	}

	public SingleMediaScanner(Context context, File file, ScanListener listener) {
		this.context = context;
		this.file = file;
		this.listener = listener;
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		// A null MIME type lets the media scanner infer the type from the file extension.
		connection.scanFile(file.getAbsolutePath(), null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// If the scanner returns no content URI, the plain file URI is used instead.
		intent.setData(uri != null ? uri : Uri.fromFile(file));
		// NEW_TASK lets startActivity work even when the stored context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		listener.onScanFinish();
	}
}
