package com.lanveria.app.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanveria.enginelnbenxiqp.main.R;

/**
 * The loading scene shown over the whole game while Lua logs in (handler 515): a spinner with the
 * message Lua gives. Back does not close it; the game closes it (517).
 */
public class LoadingSceneDialog extends Dialog {

	private final String mMessage;

	public LoadingSceneDialog(Context context, String msg) {
		super(context, R.style.lanveria_loading_scene_dialog);
		mMessage = msg;
		// Back does nothing; only a dismiss from the game closes it.
		setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanveria_loading);
		// Makes the window fill the screen instead of wrapping the layout.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		// With no message the layout's own text stays.
		if (!TextUtils.isEmpty(mMessage)) {
			((TextView) findViewById(R.id.text)).setText(mMessage);
		}
	}
}
