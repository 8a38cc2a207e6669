package com.lanveria.downloader.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Message;

import com.lanveria.app.debug.Log;

import java.io.File;

/**
 * Hands downloaded APKs to the system's package installer.
 */
public class ApkInstallHelper {

	/** Installs the APK whose path is the command's "data" (1208). */
	public static void installApk(Context context, Message msg) {
		String apkPath = msg.getData().getString("data");
		try {
			context.startActivity(getInstallApkIntentbypassQQ(context, apkPath));
		} catch (Exception e) {
			// ActivityNotFoundException, raised when nothing handles APKs, ends here and is only
			// logged.
			Log.e("ApkInstallHelper", "installApk " + apkPath + ": " + e);
		}
	}

	/**
	 * The install intent for the APK, aimed at a system installer when one answers it, so that
	 * an app that also claims APKs (such as QQ) is bypassed.
	 */
	public static Intent getInstallApkIntentbypassQQ(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		// Required when context is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
			// The first system app wins. If none matches, the package stays unset and the system
			// picks the handler.
			if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				intent.setPackage(info.activityInfo.packageName);
				break;
			}
		}
		return intent;
	}
}
