package com.lanveria.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.lanveria.enginelnbenxiqp.main.R;

/**
 * A small loading box (spinner and message). showDialog closes it by itself after the display time;
 * showDialogForever keeps it until it is dismissed.
 */
public class LoadingDialog extends Dialog {

	/** Display time when none is given, as Game's loading command defaults to. */
	private static final long DEFAULT_DISPLAY_TIME = 10000L;

	private final long mDisplayTime;
	/**
	 * Bound to the main looper, so the timer fires on the UI thread, where dismiss runs.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mAutoDismiss = new Runnable() {
		@Override
		public void run() {
			// The box may have been dismissed already.
			if (isShowing()) {
				dismiss();
			}
		}
	};

	public LoadingDialog(Context context) {
		this(context, DEFAULT_DISPLAY_TIME);
	}

	public LoadingDialog(Context context, long displayTime) {
		super(context, R.style.lanveria_loading_scene_dialog);
		mDisplayTime = displayTime;
		setContentView(R.layout.lanveria_loading);
		setCanceledOnTouchOutside(false);
	}

	/** Shows the message and closes the box after the display time. */
	public void showDialog(String msg, boolean cancelable) {
		showText(msg, cancelable);
		mHandler.postDelayed(mAutoDismiss, mDisplayTime);
	}

	/** Shows the message until the box is dismissed; Back does not close it. */
	public void showDialogForever(String msg) {
		showText(msg, false);
	}

	private void showText(String msg, boolean cancelable) {
		// Drops a pending auto-dismiss from an earlier showDialog. Without this, an old timer
		// could close a forever box, and a new timer would not start fresh.
		mHandler.removeCallbacks(mAutoDismiss);
		((TextView) findViewById(R.id.text)).setText(msg);
		setCancelable(cancelable);
		show();
	}

	@Override
	public void dismiss() {
		// A manual dismiss cancels the timer so it cannot close a later showing.
		mHandler.removeCallbacks(mAutoDismiss);
		super.dismiss();
	}
}
