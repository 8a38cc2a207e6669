/*
 * Plays Lua's SMS, dialing and web-page commands and reads what Game hands to Android: the last
 * text sent through SmsManager's shadow, or the next activity the game started, with its action,
 * data and extras. started() takes intents off Robolectric's queue one by one, so each test clears
 * the queue first to drop activities started during setup.
 */
package com.lanveria.enginelnbenxiqp.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

/** SMS, phone calls, web pages. */
public class PhoneSmsPageCommandsTest extends GameTestCase {

	private Intent started() {
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void smsIsSentOrItsScreensOpen() {
		// Command 520 sends the text directly through SmsManager.
		luaCall("520", "{\"phone\":\"10086\",\"content\":\"REG 42\"}");
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10086", sent.getDestinationAddress());
		assertEquals("REG 42", sent.getText());
		shadowOf(game).clearNextStartedActivities();
		luaCall("1265", "{\"text\":\"come and play\"}");
		Intent sms = started();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("come and play", sms.getStringExtra("sms_body"));
		luaCall("openSmsEdit", "{\"phone\":\"10010\",\"content\":\"hi\"}");
		Intent edit = started();
		assertEquals(Intent.ACTION_SENDTO, edit.getAction());
		assertEquals("smsto:10010", edit.getDataString());
		assertEquals("hi", edit.getStringExtra("sms_body"));
	}

	@Test
	public void dialsAtOnceOrLetsThePlayerChoose() {
		shadowOf(game).clearNextStartedActivities();
		// autoDial takes the bare number, not JSON. It must start ACTION_CALL, which places the
		// call, while autoSelectDial must start ACTION_DIAL, which only fills in the dialer.
		luaCall("autoDial", "10086");
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10086", call.getDataString());
		luaCall("autoSelectDial", "10010");
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10010", dial.getDataString());
	}

	@Test
	public void pagesOpenInTheBrowser() {
		shadowOf(game).clearNextStartedActivities();
		luaCall("openWebPage", "http://127.0.0.1:8080/notice.html");
		Intent page = started();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://127.0.0.1:8080/notice.html", page.getDataString());
		// Command 1212 takes no argument; the address it opens is fixed inside Game.
		luaCall("1212", "");
		assertEquals("http://www.gamestudio.example/mobile/termsofservice1.html", started().getDataString());
	}
}
