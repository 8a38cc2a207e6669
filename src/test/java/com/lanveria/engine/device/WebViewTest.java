/*
 * Exercises the web view that Lua creates over the game and then the popup log panel. The web view
 * tests cover layout, the loading overlay, clipping, page callbacks, the SSL prompt, JavaScript in
 * both directions, the close button, pull-to-refresh and the back key. WebViewImpl.create returns
 * a WebViewParam whose webview, layout and swipeLayout fields the test inspects directly. Page
 * events are driven by calling the shadow web view's client by hand, and they reach Lua as
 * nativeEvent(id, code), with the id given to create.
 */
package com.lanveria.engine.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The plug-in web view and its events, the popup logger. */
public class WebViewTest extends EngineTestCase {

	private static final String PAGE = "http://127.0.0.1:8080/table.html";

	/**
	 * Writes a 16×16 PNG into the cache directory and returns its path, for the image arguments
	 * that the web view calls take.
	 */
	private String picture(String name) throws Exception {
		return png(new File(activity.getCacheDir(), name), 16, 16).getPath();
	}

	/**
	 * Sends one touch at x 5 and the given y, with down time and event time both now, and settles
	 * so the handlers have run.
	 */
	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, y, 0));
		settle();
	}

	@Test
	public void pageLoadsJsTalksBothWaysAndEventsReachLua() throws Exception {
		// The arguments are id 4, left 10, top 20 and a size of 300 by 200; the left margin is
		// checked below.
		WebViewImpl.WebViewParam web = (WebViewImpl.WebViewParam) engine(WebViewImpl.class, "create", 4, 10, 20, 300, 200);
		engine(WebViewImpl.class, "enableLoadingDialog", web, picture("spin.png"), 48, 24, "Loading", 0);
		engine(WebViewImpl.class, "loadUrl", web, PAGE);
		WebView view = web.webview;
		assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
		assertEquals(10, ((FrameLayout.LayoutParams) web.layout.getLayoutParams()).leftMargin);
		// While loading, the layout holds the web view's frame and the loading overlay; the
		// spinner sits two levels inside the overlay at the 48×24 that was asked for.
		assertEquals(2, web.layout.getChildCount());
		ViewGroup.LayoutParams spinner = ((ViewGroup) ((ViewGroup) web.layout.getChildAt(1)).getChildAt(0)).getChildAt(0).getLayoutParams();
		assertEquals(Arrays.asList(48, 24), Arrays.asList(spinner.width, spinner.height));
		// Enabling a clip sets the web view's clip bounds to the rectangle; disabling clears them
		// to null.
		engine(WebViewImpl.class, "setClipRect", web, true, 0, 0, 100, 50);
		assertEquals(new Rect(0, 0, 100, 50), web.webview.getClipBounds());
		engine(WebViewImpl.class, "setClipRect", web, false, 0, 0, 100, 50);
		assertNull(web.webview.getClipBounds());
		// Finishing the page removes the overlay and injects the script that defines native_call.
		shadowOf(view).getWebViewClient().onPageFinished(view, PAGE);
		assertEquals(1, web.layout.getChildCount());
		assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("function native_call(stringData)"));
		// Page finish and this error account for events 0 and 1 in the expected trace, which come
		// before the JS call's line.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "unreachable", PAGE);
		final boolean[] proceededCancelled = new boolean[2];
		// The handler records which of proceed and cancel it receives.
		shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
			public void proceed() {
				proceededCancelled[0] = true;
			}

			public void cancel() {
				proceededCancelled[1] = true;
			}
		}, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, PAGE));
		AlertDialog sslDialog = ShadowAlertDialog.getLatestAlertDialog();
		sslDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		sslDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		// Both buttons of the SSL dialog are pressed, yet only cancel reaches the handler.
		assertEquals("[false, true]", Arrays.toString(proceededCancelled));
		// The bytes are sent as a double-quoted JS string: the newline becomes backslash-n and the
		// single quote stays as it is.
		engine(WebViewImpl.class, "callJs", web, "onScore", "it's\n12".getBytes());
		assertEquals("javascript:onScore(\"it's\\n12\")", shadowOf(view).getLastEvaluatedJavascript());
		// Calls from the page go through the interface registered under lanveria_webview: call
		// forwards its text as nativeJsCall, and close sends event 2.
		WebViewImpl.JsInterface js = (WebViewImpl.JsInterface) shadowOf(view).getJavascriptInterface("lanveria_webview");
		js.call("{\"bet\":5}");
		js.close();
		engine(WebViewImpl.class, "loadData", web, "<p>rules</p>".getBytes(), PAGE);
		assertEquals("<p>rules</p>", shadowOf(web.webview).getLastLoadDataWithBaseURL().data);
		// close drops the layout reference and adds no event of its own.
		engine(WebViewImpl.class, "close", web);
		assertNull(web.layout);
		assertEquals(Arrays.asList("native WebViewImpl.nativeEvent(4, 0)", "native WebViewImpl.nativeEvent(4, 1)",
				"native WebViewImpl.nativeJsCall(4, {\"bet\":5})", "native WebViewImpl.nativeEvent(4, 2)"), lua("native"));
	}

	@Test
	public void closeButtonPullToRefreshAndBackKey() throws Exception {
		WebViewImpl.WebViewParam web = (WebViewImpl.WebViewParam) engine(WebViewImpl.class, "create", 6, 0, 0, 320, 400);
		engine(WebViewImpl.class, "enableCloseButton", web, WebViewImpl.TOP_RIGHT, picture("x.png"), 40, 40);
		engine(WebViewImpl.class, "enableRefresh", web, "Pull down", "Let go", picture("up.png"), picture("down.png"), 20, 20, "Lobby");
		engine(WebViewImpl.class, "enableBackKey", web, true);
		engine(WebViewImpl.class, "enableBackOrForward", web, true);
		engine(WebViewImpl.class, "loadUrl", web, PAGE);

		// the web view's frame, the close button's frame, the loading overlay
		ViewGroup button = (ViewGroup) web.layout.getChildAt(1);
		// A down followed by an up on the close button's view acts as a tap, which gives event 2
		// in the expected trace.
		touch(button.getChildAt(0), MotionEvent.ACTION_DOWN, 5);
		touch(button.getChildAt(0), MotionEvent.ACTION_UP, 5);

		SwipeRefreshLayout swipe = web.swipeLayout;
		// Dragging from 10 down to 600 pulls far enough for the header title to switch to the
		// release text.
		touch(swipe, MotionEvent.ACTION_DOWN, 10);
		touch(swipe, MotionEvent.ACTION_MOVE, 60);
		touch(swipe, MotionEvent.ACTION_MOVE, 600);
		TextView title = (TextView) ((ViewGroup) ((ViewGroup) swipe.getChildAt(0)).getChildAt(1)).getChildAt(1);
		assertEquals("Let go", title.getText().toString());
		// Letting go there triggers the refresh, which appears as event 3 in the trace.
		touch(swipe, MotionEvent.ACTION_UP, 600);

		// With two history entries the web view can go back, so the back key is consumed and
		// goBack runs once.
		shadowOf(web.webview).pushEntryToHistory(PAGE);
		shadowOf(web.webview).pushEntryToHistory(PAGE + "#rules");
		assertTrue(web.webview.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web.webview).getGoBackInvocations());
		engine(WebViewImpl.class, "close", web);
		assertEquals(Arrays.asList("native WebViewImpl.nativeEvent(6, 2)", "native WebViewImpl.nativeEvent(6, 3)"), lua("native"));
	}

	@Test
	public void popupLoggerShowsLogsAndClears() throws Exception {
		engine(PopupLogger.class, "show", true);
		engine(PopupLogger.class, "log", 3, "net", "timeout");
		engine(PopupLogger.class, "log", 0, "lobby", "ready");
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The panel is taken as the second-to-last child of the activity's content view; its text
		// lists each entry as tag, space, message and newline, with the level not shown.
		FrameLayout panel = (FrameLayout) content.getChildAt(content.getChildCount() - 2);
		TextView text = (TextView) ((ScrollView) panel.getChildAt(0)).getChildAt(0);
		assertEquals("net timeout\nlobby ready\n", text.getText().toString());
		// Hiding leaves the panel in place as INVISIBLE, and clear empties the text.
		engine(PopupLogger.class, "show", false);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		engine(PopupLogger.class, "clear");
		assertEquals("", text.getText().toString());
	}
}
