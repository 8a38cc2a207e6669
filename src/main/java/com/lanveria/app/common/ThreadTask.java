package com.lanveria.app.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Runs a task's work on a worker thread, then its UI part on the main thread. With a non-empty
 * tips text a progress dialog shows while the work runs.
 */
public class ThreadTask {

	/**
	 * @param tips       text of the progress dialog; empty for no dialog
	 * @param cancelable whether Back may close the dialog, which then calls onUIBackPressed
	 */
	public static void start(final Context context, final String tips, final boolean cancelable,
			final OnThreadTask task) {
		// Everything starts from the main looper, so start may be called from any thread while the
		// dialog is still made on the UI thread.
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				final LanveriaProgressDialog dialog = TextUtils.isEmpty(tips) ? null
						: LanveriaProgressDialog.show(context, tips);
				if (dialog != null) {
					dialog.setCancelable(cancelable);
					// Closing the dialog does not stop the work: onThreadRun carries on and
					// onAfterUIRun still runs afterwards.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface d) {
							task.onUIBackPressed();
						}
					});
				}
				new Thread() {
					@Override
					public void run() {
						task.onThreadRun();
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								// Back may already have closed the dialog.
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
								task.onAfterUIRun();
							}
						});
					}
				}.start();
			}
		});
	}
}
