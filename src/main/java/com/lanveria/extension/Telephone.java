package com.lanveria.extension;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanveria.app.debug.Log;

/**
 * Phone calls asked for by Lua; the argument is the phone number.
 */
public class Telephone {

	private static final String TAG = "Telephone";

	/** Calls the number at once (1226). */
	public static void autoDial(Context context, String number) {
		dial(context, Intent.ACTION_CALL, number);
	}

	/** Opens the dialer with the number, so the player chooses to call (1272). */
	public static void autoSelectDial(Context context, String number) {
		dial(context, Intent.ACTION_DIAL, number);
	}

	private static void dial(Context context, String action, String number) {
		try {
			context.startActivity(new Intent(action, Uri.parse("tel:" + number)));
		} catch (Exception e) {
			Log.e(TAG, action + ": " + e);
		}
	}
}
