package com.lanveria.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * The game's toast: one at a time, a new message replaces the one still showing.
 */
public class LanveriaToast {

	private static LanveriaToast instance;
	private Toast mToast;

	public static synchronized LanveriaToast getInstance() {
		if (instance == null) {
			instance = new LanveriaToast();
		}
		return instance;
	}

	/** @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1) */
	public void show(Context context, String message, int duration) {
		if (mToast != null) {
			// Cancelling first keeps toasts from queuing up behind each other.
			mToast.cancel();
		}
		// The application context keeps the toast from holding an activity after that activity
		// closes.
		mToast = Toast.makeText(context.getApplicationContext(), message, duration);
		mToast.show();
	}
}
