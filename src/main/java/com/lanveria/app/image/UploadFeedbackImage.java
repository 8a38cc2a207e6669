package com.lanveria.app.image;

import android.content.Context;
import android.os.Bundle;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginelnbenxiqp.main.GameActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads an image to the URL Lua gives as a multipart/form-data POST (handler 1247) and hands Lua
 * the server's answer under uploadFeedbackImage. Lua's data (Bundle "data") is JSON: url, path (the
 * image file), and optionally field (the file's form field, default "file") and params (an object of
 * text fields sent along). Lua gets the response body when the server answers 200, else the failure
 * flag.
 */
public class UploadFeedbackImage {

	/**
	 * Multipart headers and parts are separated by CRLF, as multipart/form-data requires.
	 */
	private static final String TAG = "UploadFeedbackImage";
	private static final String LINE_END = "\r\n";

	private final String mData;
	private final String mPath;
	private final String mEvent;

	public UploadFeedbackImage(Context context, Bundle bundle) {
		// A null path makes upload() read the file path from Lua's JSON.
		this(bundle.getString("data"), null, HandlerManager.kUploadFeedbackImage);
	}

	/** An upload of the file at path (null: Lua's "path") whose answer goes to Lua under event. */
	UploadFeedbackImage(String data, String path, String event) {
		mData = data;
		mPath = path;
		mEvent = event;
	}

	/** Uploads on a worker thread; the answer reaches Lua on the Lua thread. */
	public void doUploadPhotoAction() {
		new Thread() {
			@Override
			public void run() {
				// The upload runs here because Android forbids network calls on the main thread.
				callLua(mEvent, upload());
			}
		}.start();
	}

	/** The response body of a 200 answer, or null. */
	private String upload() {
		HttpURLConnection conn = null;
		try {
			JSONObject json = new JSONObject(mData);
			File file = new File(mPath != null ? mPath : json.getString("path"));
			JSONObject params = json.optJSONObject("params");
			// Every part starts with "--" plus this boundary, and the body ends with it plus "--".
			// The header below must name the same string.
			String boundary = "----lanveria" + System.currentTimeMillis();
			conn = (HttpURLConnection) new URL(json.getString("url")).openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Iterator<String> keys = params.keys(); keys.hasNext();) {
					String key = keys.next();
					out.write(("--" + boundary + LINE_END + "Content-Disposition: form-data; name=\"" + key
							+ "\"" + LINE_END + LINE_END + params.optString(key) + LINE_END).getBytes("UTF-8"));
				}
			}
			// The type is guessed from the extension only. An unknown extension gives null, which
			// is sent as application/octet-stream.
			String type = URLConnection.guessContentTypeFromName(file.getName());
			out.write(("--" + boundary + LINE_END + "Content-Disposition: form-data; name=\""
					+ json.optString("field", "file") + "\"; filename=\"" + file.getName() + "\"" + LINE_END
					+ "Content-Type: " + (type != null ? type : "application/octet-stream") + LINE_END + LINE_END)
					.getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			// The CRLF ends the file bytes. The closing delimiter carries a trailing "--".
			out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
			out.flush();
			// The body must be complete before getResponseCode sends the request and waits for the
			// answer.
			out.close();
			int code = conn.getResponseCode();
			Log.d(TAG, "upload " + file + ": " + code);
			// Any other code, other 2xx codes included, reaches Lua as the failure flag.
			if (code != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream response = conn.getInputStream();
			try {
				copy(response, body);
			} finally {
				response.close();
			}
			return body.toString("UTF-8");
		} catch (JSONException e) {
			// Lua's data without url or path ends here too, and Lua gets null.
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		} finally {
			if (conn != null) {
				// Runs on every path, including the 200 return.
				conn.disconnect();
			}
		}
		return null;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/** Hands Lua the result under event on the Lua thread; null reaches Lua as the failure flag. */
	static void callLua(final String event, final String result) {
		GameActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				HandlerManager.getHandlerManager().luaCallEvent(event, result);
			}
		});
	}
}
