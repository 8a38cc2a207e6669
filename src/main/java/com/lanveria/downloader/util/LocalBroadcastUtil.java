package com.lanveria.downloader.util;

import android.content.Intent;

import com.lanveria.downloader.service.DownloadService;
import com.lanveria.enginelnbenxiqp.main.GameActivity;

/**
 * Broadcasts that stay inside the app (the intent is limited to its own package).
 */
public class LocalBroadcastUtil {

	public static final String ACTION_DOWNLOAD_UPDATE = "com.lanveria.downloader.DOWNLOAD_UPDATE";

	/** Tells the app's receivers the download's progress in percent (extra KEY_PROGRESS). */
	public static void sendDownloadUpdateBroadcast(int progress) {
		Intent intent = new Intent(ACTION_DOWNLOAD_UPDATE);
		// The intent is limited to this app's package; otherwise any app registered for the action
		// would receive it.
		intent.setPackage(GameActivity.mActivity.getPackageName());
		intent.putExtra(DownloadService.KEY_PROGRESS, progress);
		GameActivity.mActivity.sendBroadcast(intent);
	}
}
