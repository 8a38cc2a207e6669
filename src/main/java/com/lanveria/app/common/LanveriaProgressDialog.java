package com.lanveria.app.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The game's progress dialog: a spinner with a tip text, not closed by touching outside it.
 */
public class LanveriaProgressDialog extends ProgressDialog {

	public LanveriaProgressDialog(Context context) {
		super(context);
	}

	/** Builds, shows and returns a progress dialog with the given tip. */
	public static LanveriaProgressDialog show(Context context, String tips) {
		// Must run on the UI thread, since it creates and shows a dialog; ThreadTask changes the
		// cancelable setting afterwards.
		LanveriaProgressDialog dialog = new LanveriaProgressDialog(context);
		dialog.setMessage(tips);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}
}
