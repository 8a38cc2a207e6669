/*
 * Checks two routes out of Game. Pay commands 710 and 719 must go unchanged to the HandlerManager
 * listeners registered under the same code, with no answer to Lua. Results posted to Game's
 * handler or returned through onActivityResult must reach Lua under their callback names, checked
 * with assertAnswer from SystemInfoCommandsTest.
 */
package com.lanveria.enginelnbenxiqp.main;

import static com.lanveria.enginelnbenxiqp.main.SystemInfoCommandsTest.assertAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.lanveria.app.core.HandlerManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pay requests reach the payment SDK's listeners; other parts' results reach Lua. */
public class ResultCommandsTest extends GameTestCase {

	@Test
	public void payRequestsReachTheListenersAndNothingAnswersPaid() {
		final List<String> requests = new ArrayList<String>();
		for (int code : new int[] {710, 719}) {
			final int c = code;
			// Each code's listener is added just before its call, and that code's listeners are
			// removed right after, so each sees only its own request.
			HandlerManager.getHandlerManager().addEventListener(code, new HandlerManager.EventFunc() {
				@Override
				public void run(Object data) {
					requests.add(c + " " + data);
				}
			});
			luaCall(String.valueOf(code), "{\"pmode\":" + code + "}");
			HandlerManager.getHandlerManager().removeEventListeners(code);
		}
		assertEquals(Arrays.asList("710 {\"pmode\":710}", "719 {\"pmode\":719}"), requests);
		assertTrue(lua("call_lua event_call").isEmpty());
	}

	@Test
	public void resultsReachLuaUnderTheirNames() {
		Bundle share = new Bundle();
		share.putInt("isSuccess", 1);
		share.putString("shareChannel", "weibo");
		// Message 1209 carries its fields in a Bundle, not in obj, and Lua's answer is built from
		// the bundle's entries.
		Message msg = Game.getGameHandler().obtainMessage(1209);
		msg.setData(share);
		msg.sendToTarget();
		// A cancelled result for 4100 must answer qq with isSuccess 0; RESULT_OK for 4101 must
		// answer weiXin with isSuccess 1.
		game.onActivityResult(4100, Activity.RESULT_CANCELED, new Intent());
		settle();
		assertAnswer("getWeiChatCallback", "{\"isSuccess\":1,\"shareChannel\":\"weibo\"}");
		assertAnswer("openShareAppCallBack", "{\"isSuccess\":0,\"shareChannel\":\"qq\"}");
		game.onActivityResult(4101, Activity.RESULT_OK, null);
		settle();
		assertAnswer("openShareAppCallBack", "{\"isSuccess\":1,\"shareChannel\":\"weiXin\"}");
		int[] codes = {1279, 1118, 1119, 1215, 1264};
		String[] names = {"onCustomerServiceCallBack", "sendFeedback", "reSendFeedback", "closeTicket",
				"kImSdkResultCallBack"};
		for (int i = 0; i < codes.length; i++) {
			// Each of these codes carries a JSON string in obj that must reach Lua unchanged. The
			// loop settles after each message so the answers are checked one at a time.
			Game.getGameHandler().obtainMessage(codes[i], "{\"code\":" + i + "}").sendToTarget();
			settle();
			assertAnswer(names[i], "{\"code\":" + i + "}");
		}
	}
}
