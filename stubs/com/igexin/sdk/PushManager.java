/*
 * Stand-in for the Getui push SDK's PushManager (com.igexin.sdk), which cannot be had here.
 * A small local push service: initialize gives the app a client id, kept in the app's
 * preferences; the registered GTIntentService is started with that client id, and with each
 * payload handed to transmit() (what Getui's servers would push) while push is turned on.
 * setTag checks the tags and keeps them; feedback reports are kept in feedbacks.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PushManager {

	public static final String EXTRA_CLIENT_ID = "igexin.clientid";
	public static final String EXTRA_PAYLOAD = "igexin.payload";

	private static final PushManager INSTANCE = new PushManager();

	/** Feedback reports received, each as "taskid/messageid/actionid". */
	public final List<String> feedbacks = new ArrayList<String>();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("igexin_standin", Context.MODE_PRIVATE);
	}

	public void initialize(Context context, Class<?> userPushService) {
		SharedPreferences prefs = prefs(context);
		if (prefs.getString("clientid", null) == null) {
			prefs.edit().putString("clientid", UUID.randomUUID().toString().replace("-", "")).commit();
		}
		startIntentService(context, new Intent().putExtra(EXTRA_CLIENT_ID, getClientid(context)));
	}

	public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
		prefs(context).edit().putString("service", service.getName()).commit();
		startIntentService(context, new Intent().putExtra(EXTRA_CLIENT_ID, getClientid(context)));
	}

	/** Pushes a payload to the app, as Getui's servers do. */
	public void transmit(Context context, byte[] payload) {
		if (isPushTurnedOn(context)) {
			startIntentService(context, new Intent().putExtra(EXTRA_PAYLOAD, payload));
		}
	}

	private void startIntentService(Context context, Intent intent) {
		String service = prefs(context).getString("service", null);
		if (service != null && getClientid(context) != null) {
			intent.setClassName(context.getPackageName(), service);
			context.startService(intent);
		}
	}

	public String getClientid(Context context) {
		return prefs(context).getString("clientid", null);
	}

	/** 0 when kept; 20004 not initialized, 20006 no tag, 20001 more than 200, 20003 a tag twice. */
	public int setTag(Context context, Tag[] tags, String sn) {
		if (getClientid(context) == null) {
			return 20004;
		}
		if (tags.length == 0) {
			return 20006;
		}
		if (tags.length > 200) {
			return 20001;
		}
		Set<String> names = new HashSet<String>();
		for (Tag tag : tags) {
			if (tag.getName() == null || tag.getName().length() == 0) {
				return 20006;
			}
			if (!names.add(tag.getName())) {
				return 20003;
			}
		}
		prefs(context).edit().putStringSet("tags", names).commit();
		return 0;
	}

	public void turnOnPush(Context context) {
		prefs(context).edit().putBoolean("on", true).commit();
	}

	public void turnOffPush(Context context) {
		prefs(context).edit().putBoolean("on", false).commit();
	}

	public boolean isPushTurnedOn(Context context) {
		return getClientid(context) != null && prefs(context).getBoolean("on", true);
	}

	/**
	 * A fixed string, not the SDK version the real PushManager reports.
	 */
	public String getVersion(Context context) {
		return "standin-1.0";
	}

	/** Accepted when initialized and both ids are given. */
	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		if (getClientid(context) == null || taskid == null || messageid == null) {
			return false;
		}
		feedbacks.add(taskid + "/" + messageid + "/" + actionid);
		return true;
	}
}
