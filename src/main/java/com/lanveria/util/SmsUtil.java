package com.lanveria.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.lanveria.app.debug.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SMS commands: the SMS screen with a text (1265), the SMS editor (1273) and the registration
 * SMS (520). The editor and the registration SMS take Lua's JSON {"phone": number, "content": text}.
 */
public class SmsUtil {

	private static final String TAG = "SmsUtil";

	/** Opens the messaging app's compose screen with text filled in; the player picks the number. */
	public static void OpenSms(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// This MIME type opens the messaging app's compose screen. No recipient is set.
		intent.setType("vnd.android-dir/mms-sms");
		intent.putExtra("sms_body", text);
		context.startActivity(intent);
	}

	/** Opens the SMS editor addressed to the number with the content filled in. */
	public static void openSmsEdit(Context context, String data) {
		try {
			JSONObject json = new JSONObject(data);
			// optString gives an empty value for a missing key, so the editor opens without a
			// number or text instead of failing.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + json.optString("phone")));
			intent.putExtra("sms_body", json.optString("content"));
			context.startActivity(intent);
		} catch (JSONException e) {
			Log.e(TAG, "openSmsEdit: " + e);
		}
	}

	/** Sends the registration SMS itself, without a screen. */
	public static void sendSms(Context context, Object data) {
		try {
			// data must be a String of JSON; anything else fails the cast and is only logged.
			// Unlike openSmsEdit, getString requires both keys.
			JSONObject json = new JSONObject((String) data);
			SmsManager.getDefault().sendTextMessage(json.getString("phone"), null,
					json.getString("content"), null, null);
		} catch (Exception e) {
			Log.e(TAG, "sendSms: " + e);
		}
	}
}
