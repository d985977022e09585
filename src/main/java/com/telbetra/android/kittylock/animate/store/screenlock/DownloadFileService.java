package com.telbetra.android.kittylock.animate.store.screenlock;

import com.telbetra.android.util.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * DownloadService for a screen-lock theme: the package's content is the theme APK, which is
 * saved in the store folder and replied as "fileApkPath".
 */
public class DownloadFileService extends DownloadService {

	@Override
	protected String getFileExtension() {
		return ".apk";
	}

	@Override
	protected void saveContentFile(FileUtil fileUtil, String url, String fileName, File file) throws IOException {
		if (!fileUtil.writeFileApk(url, file)) {
			throw new IOException("Download failed: " + url);
		}
		fileApkPath = file.getAbsolutePath();
	}
}
