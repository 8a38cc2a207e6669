/*
 * Runs the Getui push plug-in through `GodSDK`. `setUp` initialises `GodSDK` on a fresh activity
 * and picks the `GetuiPush` plug-in from its push plug-ins. Getui delivers its events by starting
 * `GetuiIntentService`, and `runGetuiServices` runs those starts by hand, returning the broadcasts
 * they caused. The tests check that the client id and payloads come back out as `GodSDKPush`
 * broadcasts, what the plug-in's listener calls answer, and how feedback messages are passed to
 * `PushManager`.
 */
package com.lanveria.godsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.igexin.sdk.PushManager;
import com.lanveria.godsdk.protocol.PushPluginProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Getui plug-in against the Getui stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GetuiTest {

	private Application app;
	private Activity activity;
	/**
	 * Set in `setUp` and never null afterwards, which `setUp` asserts. If several push plug-ins
	 * were `GetuiPush`, the last one would be kept.
	 */
	private GetuiSDK.GetuiPush push;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		GodSDK.getInstance().init(activity);
		for (Object p : GodSDK.getInstance().getPluginsByType(PluginType.PUSH)) {
			if (p instanceof GetuiSDK.GetuiPush) push = (GetuiSDK.GetuiPush) p;
		}
		assertNotNull(push);
	}

	/** Runs the GetuiIntentService starts the stand-in made; returns the broadcasts they sent. */
	private List<Intent> runGetuiServices() {
		// The broadcast count is taken before running, so only broadcasts caused by this run are
		// returned.
		int before = shadowOf(app).getBroadcastIntents().size();
		Intent started;
		// Drains every started service. Only `GetuiIntentService` starts are run; the others are
		// dropped.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (GetuiIntentService.class.getName().equals(started.getComponent().getClassName())) {
				// Each start gets a new service instance, started with flags 0 and start id 1.
				Robolectric.buildService(GetuiIntentService.class, started).create().startCommand(0, 1);
			}
		}
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		// The slice is copied into a new list, so the result does not depend on the shadow's list
		// once more broadcasts arrive.
		return new ArrayList<Intent>(all.subList(before, all.size()));
	}

	@Test
	public void clientIdAndPayloadReachGodSDKPush() {
		// `init` in `setUp` already queued Getui's start, and running it gives exactly one
		// registration broadcast carrying the client id.
		List<Intent> sent = runGetuiServices();
		String cid = PushManager.getInstance().getClientid(app);
		assertNotNull(cid);
		assertEquals(1, sent.size());
		assertEquals(GodSDKPush.ACTION_GET_REGISTRATION_ID, sent.get(0).getAction());
		assertEquals(cid, sent.get(0).getStringExtra(GodSDKPush.EXTRA_VALUE));
		assertEquals("getuiPush", sent.get(0).getStringExtra(GodSDKPush.EXTRA_PUSH_NAME));

		// The transmitted bytes come back as a raw-data broadcast, with the payload as UTF-8 text.
		PushManager.getInstance().transmit(app, "{\"k\":\"v\"}".getBytes(StandardCharsets.UTF_8));
		sent = runGetuiServices();
		assertEquals(1, sent.size());
		assertEquals(GodSDKPush.ACTION_RECEIVE_RAW_DATA, sent.get(0).getAction());
		assertEquals("{\"k\":\"v\"}", sent.get(0).getStringExtra(GodSDKPush.EXTRA_VALUE));
		assertEquals("getuiPush", sent.get(0).getStringExtra(GodSDKPush.EXTRA_PUSH_NAME));
	}

	@Test
	public void pluginCalls() {
		assertEquals(PushManager.getInstance().getClientid(app), push.getRegistrationId(app));

		RecordingPushListener listener = new RecordingPushListener();
		PushPluginProtocol protocol = push;
		// A non-empty list succeeds. The empty list and null both fail with code 40500, sub-code
		// -2, but with different messages. Aliases and tag removal are answered as unsupported.
		protocol.setTags(app, Arrays.asList("vip", "north"), listener);
		protocol.setTags(app, Collections.<String>emptyList(), listener);
		protocol.setTags(app, null, listener);
		protocol.addAlias(app, "alias", listener);
		protocol.removeAlias(app, "alias", listener);
		protocol.removeTags(app, Arrays.asList("vip"), listener);
		// Each entry reads: callback, code, sub-code, message, push name.
		assertEquals(Arrays.asList(
				"onSetTagsSuccess 40400 40400 个推设置标签成功 getuiPush",
				"onSetTagsFailed 40500 -2 设置标签失败, tag 为空 getuiPush",
				"onSetTagsFailed 40500 -2 个推设置标签发生异常 getuiPush",
				"onAddAliasFailed 40100 40101 个推不支持设置别名 getuiPush",
				"onRemoveAliasFailed 40300 40301 个推不支持去除别名 getuiPush",
				"onRemoveTagsFailed 40700 40701 个推不支持去除标签 getuiPush"), listener.answers);

		Map<String, Object> params = new HashMap<String, Object>();
		// The state and version calls read the context from params under the key "context".
		params.put("context", app);
		protocol.turnOffPush(activity);
		assertFalse(push.isPushTurnedOn(params, null));
		protocol.turnOnPush(activity);
		assertTrue(push.isPushTurnedOn(params, null));
		assertEquals(PushManager.getInstance().getVersion(app), push.getVersion(params, null));
	}

	@Test
	public void feedbackMessage() {
		Map<String, Object> params = new HashMap<String, Object>();
		// The feedback reaches `PushManager` as taskid/messageid/actionid joined with '/'.
		params.put("Activity", activity);
		params.put("taskid", "task-7");
		params.put("messageid", "msg-9");
		params.put("actionid", 90001);
		assertTrue(push.sendFeedbackMessage(params, null));
		assertTrue(PushManager.getInstance().feedbacks.contains("task-7/msg-9/90001"));

		// without an action id the call fails inside and answers false
		params.remove("actionid");
		assertFalse(push.sendFeedbackMessage(params, null));
	}
}
