package com.lanveria.extension;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanveria.app.debug.Log;

/**
 * Opens a web page in the system browser (1228); the argument is the page's URL.
 */
public class WebPage {

	public static void load(Context context, String url) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			Log.e("WebPage", "load " + url + ": " + e);
		}
	}
}
