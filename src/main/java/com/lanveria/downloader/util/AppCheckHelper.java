package com.lanveria.downloader.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Reads package information out of APK files that are not installed.
 */
public class AppCheckHelper {

	/** The package information of the APK at apkPath, or null when it is not a readable APK. */
	public static PackageInfo getUninstalledApkInfo(Context context, String apkPath) {
		// Flags 0 fill in only the basic fields, with no activities or signatures.
		return context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
	}
}
