package com.lanveria.entity.QRUtil;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanveria.app.common.SDTools;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginelnbenxiqp.main.Game;
import com.lanveria.enginelnbenxiqp.main.GameActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QR codes. Scan: a scanner activity is asked with SCAN_ACTION and answers Game's onActivityResult at
 * AR_SCAN_QR_REQUEST_CODE (4102) with the text under "result"; Lua gets onScanQRCallBack (1271).
 * Create: Lua's JSON {content, savePath, and optionally size in pixels, default 300} becomes a PNG at
 * savePath; Lua gets onCreateQRCallBack (1270). Both answers are JSON {isSuccess 1/0, result / savePath}.
 */
public class QRUtil {

	public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
	private static QRUtil instance;

	public static synchronized QRUtil getInstance() {
		if (instance == null) {
			instance = new QRUtil();
		}
		return instance;
	}

	public void scanQR() {
		Intent intent = new Intent(SCAN_ACTION);
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		try {
			GameActivity.mActivity.startActivityForResult(intent, HandlerManager.AR_SCAN_QR_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			Log.e("QRUtil", e.toString());
			responseScanQR(false, "");
		}
	}

	public void responseScanQR(boolean isSuccess, String result) {
		answer(HandlerManager.HANDLER_SCAN_QR_RESULT, isSuccess, "result", result);
	}

	public void createQR(String data) {
		String savePath = null;
		boolean isSuccess = false;
		try {
			JSONObject json = new JSONObject(data);
			savePath = json.getString("savePath");
			int size = json.optInt("size", 300);
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(json.getString("content"), BarcodeFormat.QR_CODE,
					size, size, hints);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			File file = new File(savePath);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			isSuccess = SDTools.saveBitmap(GameActivity.mActivity, file.getParent() + File.separator,
					file.getName(), bitmap);
		} catch (JSONException e) {
			Log.e("QRUtil", e.toString());
		} catch (WriterException e) {
			Log.e("QRUtil", e.toString());
		}
		answer(HandlerManager.HANDLER_CREATE_QR_RESULT, isSuccess, "savePath", savePath);
	}

	/** Posts the answer to Game's handler, which hands it to Lua. */
	private void answer(int what, boolean isSuccess, String key, String value) {
		JSONObject json = new JSONObject();
		try {
			json.put("isSuccess", isSuccess ? 1 : 0);
			json.put(key, value == null ? "" : value);
		} catch (JSONException e) {
			Log.e("QRUtil", e.toString());
		}
		Game.getGameHandler().obtainMessage(what, json.toString()).sendToTarget();
	}
}
