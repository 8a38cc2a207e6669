package com.lanveria.app.download;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lanveria.downloader.service.DownloadService;

import java.io.File;

/**
 * Downloads that a web page asks for (WebHanlder's CMD_SEND_DOWNLOAD): DownloadService fetches
 * the file as an online download into the app's download folder.
 */
public class DownloadHandler {

	private Context mContext;

	public DownloadHandler(Context context) {
		mContext = context;
	}

	public void startDownload(String url) {
		// The app's own external folder, so the file belongs to this app and is removed with it.
		File saveDir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		Intent intent = new Intent(mContext, DownloadService.class);
		intent.putExtra(DownloadService.KEY_DOWNLOAD_PATH, url);
		intent.putExtra(DownloadService.KEY_SAVE_PATH, saveDir.getAbsolutePath());
		intent.putExtra(DownloadService.KEY_START_TYPE, DownloadService.TYPE_DOWNLOAD_ONLINE_VERSION);
		mContext.startService(intent);
	}
}
