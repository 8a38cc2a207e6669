/*
 * Drives the embedded web view, its page-side JavaScript bridge and the secrecy view through Lua
 * commands, checking views, loaded URLs and what reaches Lua. `NewWebView` builds
 * `EmbedWebView.instance` from a JSON layout. The tests then act on it through its web client, its
 * `df_interface` object and further commands. Both views are held by singletons, which is why each
 * test ends by deleting them. Callbacks posted to the main looper only run once `settle()` or an
 * explicit idle lets them.
 */
package com.lanveria.enginelnbenxiqp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanveria.app.EmbedWebView;
import com.lanveria.app.WebHanlder;
import com.lanveria.downloader.service.DownloadService;
import com.lanveria.entity.secrecy.SecrecyViewUtil;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The embedded web view, its page's df_interface, the secrecy view. */
public class WebViewCommandsTest extends GameTestCase {

	/**
	 * Robolectric's WebView records the URLs it is asked to load and does not fetch them, so this
	 * address is only compared.
	 */
	private static final String PAGE = "http://127.0.0.1:8080/act.html";
	/**
	 * x and y become the inner frame's padding, and bx becomes the back button's left margin. tip
	 * is the text shown until the page finishes loading. mid and money are echoed back through
	 * `df_interface` `getData`.
	 */
	private static final String NEW = "{\"x\":10,\"y\":20,\"w\":300,\"h\":200,\"bx\":5,\"by\":6,\"bw\":93,\"bh\":93,"
			+ "\"url\":\"" + PAGE + "\",\"tip\":\"Wait\",\"mid\":7,\"money\":900}";

	/** Chromium's WebView hands back the attached view's UI-thread handler; Robolectric's gives null. */
	@Implements(WebView.class)
	public static class AttachedWebView extends ShadowWebView {
		@Implementation
		protected Handler getHandler() {
			// Each call returns a new handler on the main looper, so anything posted through the
			// web view runs when the tests idle that looper.
			return new Handler(Looper.getMainLooper());
		}
	}

	@After
	public void closeViews() {
		// Both views are singletons. Without this cleanup, one test's view would still be attached
		// when the next test starts.
		EmbedWebView.instance.delView(null);
		SecrecyViewUtil.getInstance().delView();
	}

	private ViewGroup content() {
		return (ViewGroup) game.findViewById(android.R.id.content);
	}

	@Test
	public void createLoadGoBackHideShowDestroy() {
		luaCall("NewWebView", NEW);
		WebView web = EmbedWebView.instance.getWebView();
		ShadowWebView shadow = shadowOf(web);
		FrameLayout inner = (FrameLayout) web.getParent();
		ImageButton back = EmbedWebView.instance.getBackBtn();
		assertEquals(PAGE, shadow.getLastLoadedUrl());
		assertEquals(Arrays.asList(10, 20), Arrays.asList(inner.getPaddingLeft(), inner.getPaddingTop()));
		assertEquals(5, ((FrameLayout.LayoutParams) back.getLayoutParams()).leftMargin);
		// The back button starts out invisible. Page command 2000 with status 1 shows it.
		assertEquals(View.INVISIBLE, back.getVisibility());
		// The pressed and normal states give different drawables, which means the background is
		// state-dependent.
		back.setPressed(true);
		Drawable pressed = back.getBackground().getCurrent();
		back.setPressed(false);
		assertNotSame(pressed, back.getBackground().getCurrent());
		assertEquals("Wait", ((TextView) game.findViewById(R.id.text)).getText().toString());
		shadow.getWebViewClient().onPageFinished(web, PAGE);
		// Finishing the page removes the tip text view.
		assertNull(game.findViewById(R.id.text));
		shadow.getWebViewClient().onReceivedError(web, -2, "unreachable", PAGE);
		settle();
		luaCall("SetWebViewUrl", "{\"url\":\"" + PAGE + "?p=2\"}");
		assertEquals(PAGE + "?p=2", shadow.getLastLoadedUrl());
		// No history exists yet, so this call does not invoke `goBack`. After the two history
		// entries below are pushed, the second call does, and the invocation count becomes 1.
		luaCall("GoBackWebViewUrl", "");
		shadow.pushEntryToHistory(PAGE);
		shadow.pushEntryToHistory(PAGE + "?p=2");
		luaCall("GoBackWebViewUrl", "");
		assertEquals(1, shadow.getGoBackInvocations());
		luaCall("HideEmbedWebView", "");
		assertEquals(View.GONE, web.getVisibility());
		luaCall("ShowEmbedWebView", "");
		assertEquals(View.VISIBLE, web.getVisibility());
		// Deleting clears the instance, empties the inner frame and destroys the web view.
		luaCall("DelWebView", "");
		assertNull(EmbedWebView.instance.getWebView());
		assertEquals(0, inner.getChildCount());
		assertTrue(shadow.wasDestroyCalled());
		// Order matters: only two `onWebState` events, with states 1 and 2, and a single
		// `GoBackWebViewUrl` answer reach Lua.
		assertEquals(Arrays.asList(
				"call_lua event_call {LuaEventCall.LuaEventCall=onWebState, onWebState.CallResult=0, onWebState.onWebState_result={\"state\":1}}",
				"call_lua event_call {LuaEventCall.LuaEventCall=onWebState, onWebState.CallResult=0, onWebState.onWebState_result={\"state\":2}}",
				"call_lua event_call {GoBackWebViewUrl.CallResult=0, GoBackWebViewUrl.GoBackWebViewUrl_result={\"State\":0}, LuaEventCall.LuaEventCall=GoBackWebViewUrl}"),
				lua("call_lua"));
	}

	@Test
	public void qqTelAndOwnLinksAreHandedOnNotLoaded() {
		luaCall("NewWebView", NEW);
		WebView web = EmbedWebView.instance.getWebView();
		// Each of these URLs is claimed by the client (it returns true), and an activity is
		// started with that URI instead of loading it in the view.
		for (String url : new String[] { "mqqopensdkapi://bizAgent/qm/qr?url=x", "tel:10086", EmbedWebView.lanveriaSchemes + "x" }) {
			assertTrue(url, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
			assertEquals(Uri.parse(url), shadowOf(game).getNextStartedActivity().getData());
		}
	}

	@Test
	public void jsonMissingAKeyLeavesNoView() {
		int views = content().getChildCount();
		// Without the money key, `NewWebView` adds nothing to the content view.
		luaCall("NewWebView", NEW.replace(",\"money\":900", ""));
		assertEquals(views, content().getChildCount());
	}

	@Test
	@Config(shadows = AttachedWebView.class)
	public void pageCallsDfInterface() throws Exception {
		luaCall("NewWebView", NEW);
		WebView web = EmbedWebView.instance.getWebView();
		WebHanlder.JavaScriptInterface js = (WebHanlder.JavaScriptInterface) shadowOf(web).getJavascriptInterface("df_interface");
		// mid and money come from `NEW`; the rest is filled in from the device.
		assertEquals("{\"mid\":7,\"money\":900,\"platformid\":1,\"deviceid\":\"\",\"macaddr\":\"02:00:00:00:00:00\",\"version\":1}",
				js.getData("{\"cmd\":1001}"));

		js.sendData("{\"cmd\":1002,\"url\":\"http://127.0.0.1:8080/a.apk\"}");
		Intent service = null;
		// Drains all started services and keeps the last one, which is the download service
		// started by command 1002.
		for (Intent i; (i = shadowOf(game).getNextStartedService()) != null;) {
			service = i;
		}
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8080/a.apk", service.getStringExtra(DownloadService.KEY_DOWNLOAD_PATH));

		ImageButton back = EmbedWebView.instance.getBackBtn();
		// Status 1 makes the back button visible once the main looper has been advanced. Status 0
		// hides it again after a settle.
		js.sendData("{\"cmd\":2000,\"status\":1}");
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(View.VISIBLE, back.getVisibility());
		js.sendData("{\"cmd\":2000,\"status\":0}");
		settle();
		assertEquals(View.INVISIBLE, back.getVisibility());

		// Command 1013 opens a text dialog filled with value. Confirming it loads a `javascript:`
		// call to `cb_func` with the edited text.
		js.sendData("{\"cmd\":1013,\"cb_func\":\"onName\",\"value\":\"Tom\"}");
		settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText edit = (EditText) shadowOf(dialog).getView();
		assertEquals("Tom", edit.getText().toString());
		edit.setText("Ann \"A\"");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The quotes inside the text are escaped as \" so that they stay inside the JavaScript
		// string literal.
		assertEquals("javascript:onName(\"Ann \\\"A\\\"\")", shadowOf(web).getLastLoadedUrl());

		js.sendData("{\"cmd\":1014}");
		js.sendData("{\"cmd\":3001,\"gameid\":4}");
		settle();
		// Command 3001 is handed to Lua unchanged, as the result of `OnWebViewCall`.
		assertEquals(Arrays.asList(
				"call_lua event_call {GoBackWebViewUrl.CallResult=0, GoBackWebViewUrl.GoBackWebViewUrl_result={\"State\":0}, LuaEventCall.LuaEventCall=GoBackWebViewUrl}",
				"call_lua event_call {LuaEventCall.LuaEventCall=OnWebViewCall, OnWebViewCall.CallResult=0, OnWebViewCall.OnWebViewCall_result={\"cmd\":3001,\"gameid\":4}}"),
				lua("call_lua"));
	}

	@Test
	public void secrecyViewOpensHidesAndCloses() {
		luaCall("1115", "{\"url\":\"" + PAGE + "\"}");
		// Command 1115 adds its layout as the last child of the content view, with the web view as
		// that layout's first child.
		ViewGroup layout = (ViewGroup) content().getChildAt(content().getChildCount() - 1);
		WebView web = (WebView) layout.getChildAt(0);
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		// "2000" hides the secrecy web view, and "1116" detaches the whole layout.
		luaCall("2000", "");
		assertEquals(View.GONE, web.getVisibility());
		luaCall("1116", "");
		assertNull(layout.getParent());
	}
}
