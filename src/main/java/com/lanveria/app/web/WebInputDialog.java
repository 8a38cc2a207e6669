package com.lanveria.app.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * The text input a web page asks for (df_interface 1013): an edit box holding the page's value;
 * confirming hands the text to the callback. It may be shown from any thread (the page calls from
 * its JavaScript thread): the dialog is built and shown on the UI thread.
 */
public class WebInputDialog {

	public interface WebInputDialogCallBack {
		public void onCallBack(String result);
	}

	private final Context mContext;
	private final WebInputDialogCallBack mCallBack;

	public WebInputDialog(Context context, WebInputDialogCallBack callBack) {
		mContext = context;
		mCallBack = callBack;
	}

	public void showDialog(final String value) {
		// Views must be created and shown on the main thread. Posting lets the page call from its
		// own thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final EditText edit = new EditText(mContext);
				edit.setSingleLine(true);
				edit.setText(value);
				// Puts the cursor after the prefilled text.
				edit.setSelection(edit.getText().length());
				// Cancel has no listener: it only dismisses, and the callback is never called.
				AlertDialog dialog = new AlertDialog.Builder(mContext)
						.setView(edit)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								mCallBack.onCallBack(edit.getText().toString());
							}
						})
						.setNegativeButton("取消", null)
						.create();
				// Opens the keyboard together with the dialog, so typing can start at once.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.show();
			}
		});
	}
}
