/*
 * Wraps the system clipboard for plain text reads and writes; init must run first, and until then
 * getString returns "" and setString does nothing.
 */
package com.lanveria.engine.device;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 剪切板设备实现类。
 */
public class ClipboardImpl {

	private static ClipboardManager clipboard = null;

	/**
	 * 初始化剪切板设备。 
	 */
	public static void init() {
		clipboard = (ClipboardManager) 
				Device.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
	}

	/**
	 * 获取剪切板数据。 
	 * 
	 * @return 剪切板数据。
	 */
	public static String getString() {
		// Returns "" when the clipboard is empty, the first item has no text, or reading it
		// throws.
		String result = "";
		if (clipboard != null) {
			ClipData clipData = clipboard.getPrimaryClip();
			if (clipData != null && clipData.getItemCount() > 0) {
				ClipData.Item clipItem = clipData.getItemAt(0);
				
				try {
					CharSequence charSequence = clipItem.getText();
					if (charSequence != null) {
						if (charSequence instanceof String) {
							result = (String) charSequence;
						} else {
							result = charSequence.toString();
						}
					}
				} catch (Throwable e) {
				}
			}
		}

		return result;
	}

	/**
	 * 设置剪切板数据。 
	 * 
	 * @param value 剪切板数据。
	 */
	public static void setString(String value) {
		if (clipboard != null) {
			// Stores value as plain text with an empty label, replacing the current clip.
			ClipData clipData = ClipData.newPlainText("", value);
			clipboard.setPrimaryClip(clipData);
		}
	}
}
