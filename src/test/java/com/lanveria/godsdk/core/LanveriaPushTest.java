/*
 * Runs `LanveriaPush` end to end: `GodSDK` starts it, the push library logs in to a test server,
 * and messages are pushed and acknowledged. The library's service is one instance, started once
 * and then fed each further start. The app's message service runs on every `pushMessage` intent
 * the library sends and turns it into a notification plus a `GodSDKPush` broadcast. Service starts
 * and broadcasts happen asynchronously, so helpers wait for them. Broadcasts are counted before a
 * step runs, so that only the ones that step causes are looked at.
 */
package com.lanveria.godsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanveria.android.push.PushTestBase;
import com.lanveria.android.push.bean.LanveriaPushProto.ClientPushAck;
import com.lanveria.android.push.bean.LanveriaPushResultCodeProto.ResultCode;
import com.lanveria.godsdk.protocol.PushPluginProtocol;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** LanveriaPush through GodSDK, against the push server stand-in. */
public class LanveriaPushTest extends PushTestBase {

	/**
	 * The push library's own service class, compared with the component names of started intents.
	 */
	private static final String PUSH_SERVICE = "com.lanveria.android.push.main.LanveriaPushService";

	/**
	 * Created on the first start. Later starts go to this same instance, as the service would
	 * receive them on a device.
	 */
	private com.lanveria.android.push.main.LanveriaPushService pushService;
	/**
	 * Raised before each later start, so the second start gets id 2.
	 */
	private int startId = 1;

	@Before
	public void grantPhoneState() {
		// the user granted what LanveriaPush asks for
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	/** Waits for a service start of the given class or action, dropping the others. */
	private Intent awaitStart(String name) {
		// Action-only intents have no component, hence the null check before comparing class
		// names.
		return awaitStartedService(i -> name.equals(i.getAction())
				|| (i.getComponent() != null && name.equals(i.getComponent().getClassName())));
	}

	/** Waits for the next GodSDKPush broadcast sent after the first {@code from} ones. */
	private Intent awaitBroadcast(int from) {
		// A one-element array lets the lambda hand back the intent it found.
		Intent[] found = new Intent[1];
		await("a GodSDKPush broadcast", () -> {
			// The list is copied on each poll because broadcasts can still be added while it is
			// scanned.
			List<Intent> sent = new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
			for (Intent intent : sent.subList(from, sent.size())) {
				// Only `GodSDKPush` actions count; other broadcasts from the same period are
				// skipped.
				if (intent.getAction().startsWith("com.lanveria.godsdk.push.")) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Runs the app's message service (godsdk's LanveriaPushService) on the library's intent. */
	private void runMessageService(Intent intent) {
		// This is the `godsdk.core` message service, unlike the library's service held in
		// `pushService`.
		Robolectric.buildService(LanveriaPushService.class, intent).create().startCommand(0, 1);
	}

	private void runPushService(Intent intent) {
		if (pushService == null) {
			pushService = startPushService(intent);
		} else {
			pushService.onStartCommand(intent, 0, ++startId);
		}
	}

	/** GodSDK starts LanveriaPush; the library logs in; returns the registration broadcast. */
	private Intent register() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(GodSDK.getInstance().init(activity));
		// Running the library service logs in to the server. The library then starts the message
		// service with a registration message.
		runPushService(awaitStart(PUSH_SERVICE));
		int from = shadowOf(app).getBroadcastIntents().size();
		runMessageService(awaitStart("com.lanveria.android.push.pushMessage"));
		return awaitBroadcast(from);
	}

	private ClientPushAck awaitAck() {
		// Exactly one ack is expected, and it is the one returned.
		await("an ack", () -> !server.acks.isEmpty());
		assertEquals(1, server.acks.size());
		return server.acks.get(0);
	}

	private Intent pushMessage(long msgid) throws Exception {
		server.push(msgid, new JSONObject().put("appid", "1001").put("type", 1).put("title", "Daily bonus")
				.put("content", "Come and collect").put("time", "2024-05-01 10:00").toString());
		return awaitStart("com.lanveria.android.push.pushMessage");
	}

	@Test
	public void registrationReachesGodSDKPush() throws Exception {
		Intent broadcast = register();
		assertEquals(GodSDKPush.ACTION_GET_REGISTRATION_ID, broadcast.getAction());
		assertEquals(server.clientIds.get(0), broadcast.getStringExtra(GodSDKPush.EXTRA_VALUE));
		assertEquals("LanveriaPush", broadcast.getStringExtra(GodSDKPush.EXTRA_PUSH_NAME));
	}

	@Test
	public void pushedMessageIsShownHandedOnAndAcknowledged() throws Exception {
		register();
		Intent delivered = pushMessage(41);
		int from = shadowOf(app).getBroadcastIntents().size();
		runMessageService(delivered);

		Intent broadcast = awaitBroadcast(from);
		assertEquals(GodSDKPush.ACTION_RECEIVE_RAW_DATA, broadcast.getAction());
		JSONObject raw = new JSONObject(broadcast.getStringExtra(GodSDKPush.EXTRA_VALUE));
		assertEquals(41, raw.getLong("msgid"));
		assertEquals("Come and collect", raw.getString("content"));
		assertEquals("LanveriaPush", broadcast.getStringExtra(GodSDKPush.EXTRA_PUSH_NAME));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the message id, 41.
		Notification shown = shadowOf(nm).getNotification(41);
		assertNotNull(shown);
		assertEquals("Daily bonus", shadowOf(shown).getContentTitle().toString());

		// The library service sends the ack on its next start, which follows the handled message.
		runPushService(awaitStart(PUSH_SERVICE));
		ClientPushAck ack = awaitAck();
		assertEquals(41, ack.getMsgid());
		assertEquals(ResultCode.RESULT_SUCCESS, ack.getResult());
	}

	@Test
	public void notificationsOffGiveForbidden() throws Exception {
		register();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With notifications disabled, the message is acked as forbidden, no notification is
		// posted and no broadcast is sent.
		shadowOf(nm).setNotificationsEnabled(false);
		Intent delivered = pushMessage(42);
		int from = shadowOf(app).getBroadcastIntents().size();
		runMessageService(delivered);

		runPushService(awaitStart(PUSH_SERVICE));
		ClientPushAck ack = awaitAck();
		assertEquals(42, ack.getMsgid());
		assertEquals(ResultCode.RESULT_FORBIDDEN, ack.getResult());
		assertEquals(0, shadowOf(nm).size());
		assertEquals(from, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void pluginCalls() throws Exception {
		register();
		// Index 1 is `LanveriaPush`; `getuiPush` comes first among the push plug-ins.
		PushPluginProtocol push = (PushPluginProtocol) GodSDK.getInstance().getPluginsByType(PluginType.PUSH).get(1);
		assertEquals(server.clientIds.get(0), push.getRegistrationId(app));

		RecordingPushListener listener = new RecordingPushListener();
		push.addAlias(app, "hero", listener);
		push.removeAlias(app, "hero", listener);
		push.setTags(app, Arrays.asList("vip"), listener);
		push.removeTags(app, Arrays.asList("vip"), listener);
		// All four alias and tag calls are answered as unsupported, each with its own code pair.
		assertEquals(Arrays.asList(
				"onAddAliasFailed 40100 40101 LanveriaPush目前不支持设置别名 LanveriaPush",
				"onRemoveAliasFailed 40300 40301 LanveriaPush目前不支持去除别名 LanveriaPush",
				"onSetTagsFailed 40500 40501 LanveriaPush目前不支持设置标签 LanveriaPush",
				"onRemoveTagsFailed 40700 40701 LanveriaPush目前不支持去除标签 LanveriaPush"), listener.answers);

		// Logs are cleared so the two on/off calls are the only "GodSDK" entries. Each call
		// produces one log line.
		ShadowLog.clear();
		push.turnOffPush(app);
		push.turnOnPush(app);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GodSDK");
		assertEquals(2, logs.size());
		assertTrue(logs.get(0).msg.startsWith("LanveriaPushSDK turnOffPush"));
		assertTrue(logs.get(1).msg.startsWith("LanveriaPushSDK turnOnPush"));
	}
}
