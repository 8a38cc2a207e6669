package com.lanveria.extension;

import android.content.ClipboardManager;
import android.content.Context;

/**
 * The game's clipboard, taken once from the activity at start so that it is at hand later.
 */
public class Clipboard {

	private static ClipboardManager sClipboard;

	public static void init(Context context) {
		sClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}
}
