package com.lanveria.entity.secrecy;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.lanveria.app.debug.Log;
import com.lanveria.enginelnbenxiqp.main.GameActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The privacy (secrecy) page over the game: open (1115) with Lua's JSON {url, and optionally the
 * rectangle x, y, w, h; the whole screen without it}, hide its web view (2000), close (1116).
 */
public class SecrecyViewUtil {

	private static SecrecyViewUtil instance;
	private FrameLayout mLayout;
	private WebView mWebView;

	public static synchronized SecrecyViewUtil getInstance() {
		if (instance == null) {
			instance = new SecrecyViewUtil();
		}
		return instance;
	}

	/** Opens the page; a JSON without url leaves no view. An open page is replaced. */
	public void init(String data) {
		String url;
		int x, y, w, h;
		try {
			JSONObject json = new JSONObject(data);
			url = json.getString("url");
			x = json.optInt("x");
			y = json.optInt("y");
			w = json.optInt("w");
			h = json.optInt("h");
		} catch (JSONException e) {
			Log.e("SecrecyViewUtil", e.toString());
			return;
		}
		delView();
		mWebView = new WebView(GameActivity.mActivity);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		mLayout = new FrameLayout(GameActivity.mActivity);
		mLayout.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (w > 0 && h > 0) {
			DisplayMetrics dm = GameActivity.mActivity.getResources().getDisplayMetrics();
			mLayout.setPadding(x, y, dm.widthPixels - w - x, dm.heightPixels - h - y);
		}
		GameActivity.mActivity.addContentView(mLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mWebView.loadUrl(url);
	}

	public void hideWebView() {
		if (mWebView != null) {
			mWebView.setVisibility(View.GONE);
		}
	}

	public void delView() {
		if (mLayout != null && mLayout.getParent() != null) {
			((ViewGroup) mLayout.getParent()).removeView(mLayout);
		}
		if (mWebView != null) {
			mWebView.destroy();
		}
		mLayout = null;
		mWebView = null;
	}
}
