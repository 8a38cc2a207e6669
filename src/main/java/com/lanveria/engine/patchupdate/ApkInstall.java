package com.lanveria.engine.patchupdate;

import com.lanveria.app.debug.Log;
import com.lanveria.downloader.util.ApkInstallHelper;
import com.lanveria.enginelnbenxiqp.main.GameActivity;

/**
 * Installs a new APK of the game that is already on the device (1240).
 */
public class ApkInstall {

	public void startInstall(String apkPath) {
		try {
			GameActivity.mActivity.startActivity(
					ApkInstallHelper.getInstallApkIntentbypassQQ(GameActivity.mActivity, apkPath));
		} catch (Exception e) {
			Log.e("ApkInstall", "startInstall " + apkPath + ": " + e);
		}
	}
}
