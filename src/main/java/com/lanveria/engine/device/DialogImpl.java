/*
 * Shows native-driven alert dialogs with one or two buttons, keyed by an id the caller chooses.
 * show records the dialog in a shared map and builds it on the UI thread. A button press removes
 * the entry and reports the button index through the render thread, while close removes it and
 * cancels the window without reporting. onPause and onResume gate whether new dialogs appear.
 */
package com.lanveria.engine.device;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DialogImpl {

	private static final int BUTTON_IDX_0 = 0;

	private static final int BUTTON_IDX_1 = 1;

	/**
	 * Concurrent because show and close run on the caller's thread while button handlers remove
	 * entries on the UI thread.
	 */
	private static Map<Integer, DialogImpl> dialogs = new ConcurrentHashMap<Integer, DialogImpl>();

	private static boolean pause = false;

	public AlertDialog dialog = null;

	public String btn1Text;

	public String btn2Text;

	public int id;

	public String message;

	public String title;

	DialogImpl() {
		super();
	}

	/**
	 * Unknown ids are ignored; the entry is removed before cancelling, and no cancel listener is
	 * set, so nativeEvent is not called.
	 */
	public static void close(int dialogId) {

		final DialogImpl dialogImpl = dialogs.get(dialogId);

		if (dialogImpl != null) {
			dialogs.remove(dialogImpl.id);

			Runnable r = new Runnable() {
				public void run() {
					dialogImpl.dialog.cancel();
				}
			};

			Device.getActivity().runOnUiThread(r);
		}
	}

	public static void init() {
		// nothing to do
	}

	static native void nativeEvent(int id, int btnIndex);

	/**
	 * idx is 0 for the first button and 1 for the second; the report runs on the render thread.
	 */
	private void onCloseEvent(final int idx) {

		Runnable runnable = new Runnable() {
			public void run() {
				DialogImpl.nativeEvent(id, idx);
			}
		};

		Device.getInstance().runOnRenderThread(runnable);
	}

	/**
	 * Every open dialog is dismissed without a native callback, and new ones are refused until
	 * onResume; one still waiting to be built on the UI thread is never built.
	 */
	public static void onPause() {

		pause = true;

		for (DialogImpl dialogImpl : dialogs.values()) {
			if (dialogImpl.dialog != null)
				dialogImpl.dialog.dismiss();
		}

		dialogs.clear();
	}

	public static void onResume() {
		pause = false;
	}

	public static void show(int id, String title, String message, String btn1Text, String btn2Text) {

		if (pause)
			return;

		final DialogImpl dialogImpl = new DialogImpl();
		dialogImpl.id = id;
		dialogImpl.title = title;
		dialogImpl.message = message;
		dialogImpl.btn1Text = btn1Text;
		dialogImpl.btn2Text = btn2Text;
		dialogs.put(id, dialogImpl);

		Runnable runnable = new Runnable() {
			public void run() {
				dialogImpl.show();
			}
		};

		Device.getActivity().runOnUiThread(runnable);
	}

	public void show() {

		if (pause)
			return;

		AlertDialog.Builder b = new AlertDialog.Builder(Device.getActivity());
		b.setTitle(title);
		b.setMessage(message);

		// Two buttons only when both labels are non-empty; otherwise a single button labelled
		// btn1Text that reports index 0.
		if (btn1Text.length() > 0 && btn2Text.length() > 0) {

			b.setPositiveButton(btn1Text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					DialogImpl.dialogs.remove(id);
					onCloseEvent(BUTTON_IDX_0);
				}
			});

			b.setNegativeButton(btn2Text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					DialogImpl.dialogs.remove(id);
					onCloseEvent(BUTTON_IDX_1);
				}
			});

		} else {

			b.setPositiveButton(btn1Text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					DialogImpl.dialogs.remove(id);
					onCloseEvent(BUTTON_IDX_0);
				}
			});
		}

		// Only a button closes it, so the native side always gets an answer.
		b.setCancelable(false);
		dialog = b.create();
		dialog.show();
	}
}
