/*
 * Checks which push plug-ins `GodSDK.init` loads from the app's manifest meta-data and
 * permissions, and the two `GodSDKPush` broadcasts. The tests edit Robolectric's mutable package
 * info before `init` runs: they remove requested permissions or meta-data keys to make a plug-in
 * ask for permissions or fail to load. `LanveriaPush` registers by starting the push library's
 * service, and the tests collect those starts. The last test receives the broadcasts through a
 * receiver registered on the application.
 */
package com.lanveria.godsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** GodSDK loads the plug-ins; GodSDKPush's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class GodSDKTest {

	private Application app;
	private PackageInfo packageInfo;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// This is the live package info, so edits made before `init` change what `init` reads.
		packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
	}

	/** Robolectric grants the app what its manifest asks for; a permission it does not ask for is denied. */
	private void denyPermissions() {
		// With no permissions requested, every runtime permission check is denied, so `init` has
		// to ask for them.
		packageInfo.requestedPermissions = new String[0];
	}

	/** The intents that started the push library's service. */
	private List<Intent> pushServiceStarts() {
		List<Intent> result = new ArrayList<Intent>();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			// Only the push library's service is kept. Other starts are drained and dropped, so
			// the next call sees only new ones.
			if ("com.lanveria.android.push.main.LanveriaPushService".equals(started.getComponent().getClassName())) {
				result.add(started);
			}
		}
		return result;
	}

	private List<String> pushNames() {
		List<String> names = new ArrayList<String>();
		for (Object p : GodSDK.getInstance().getPluginsByType(PluginType.PUSH)) {
			// Names are listed in the order `GodSDK` returns its push plug-ins.
			names.add(((com.lanveria.godsdk.protocol.PushPluginProtocol) p).getPushName());
		}
		return names;
	}

	@Test
	public void pluginsLoadWithTheirSettings() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(GodSDK.getInstance().init(activity));
		assertEquals(java.util.Arrays.asList("getuiPush", "LanveriaPush"), pushNames());

		// LanveriaPush registers at once with the manifest's app_id
		List<Intent> starts = pushServiceStarts();
		assertEquals(1, starts.size());
		// Start action 101, with a bundle holding the app id and the package name.
		assertEquals(101, starts.get(0).getIntExtra("startServiceAction", 0));
		Bundle bundle = starts.get(0).getBundleExtra("startServiceBundle");
		assertEquals("1001", bundle.getString("appId"));
		assertEquals(app.getPackageName(), bundle.getString("packageName"));
	}

	@Test
	public void permissionResultReachesLanveriaPush() {
		denyPermissions();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(GodSDK.getInstance().init(activity));
		// `init` asks for permissions with request code 123 and registers nothing until the result
		// arrives.
		assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertTrue(pushServiceStarts().isEmpty());

		// Phone state is granted and storage denied, and that is enough for `LanveriaPush` to
		// register once.
		GodSDK.getInstance().onRequestPermissionsResult(activity, 123,
				new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		List<Intent> starts = pushServiceStarts();
		assertEquals(1, starts.size());
		assertEquals("1001", starts.get(0).getBundleExtra("startServiceBundle").getString("appId"));
	}

	@Test
	public void missingSettingIsReportedAndInitFails() {
		// Without the Getui key, `init` returns false, the Getui plug-in is not loaded, and an
		// error is logged under the tag "GodSDK". `LanveriaPush` still loads.
		packageInfo.applicationInfo.metaData.remove("PUSH_APPKEY");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(GodSDK.getInstance().init(activity));
		assertEquals(java.util.Arrays.asList("LanveriaPush"), pushNames());
		boolean reported = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GodSDK")) {
			// Accumulated with |= so that a matching error anywhere in the log counts.
			reported |= item.type == Log.ERROR && "GetuiSDK初始化参数为空".equals(item.msg);
		}
		assertTrue(reported);

		// no app_id: LanveriaPush registers nothing and answers false
		packageInfo.applicationInfo.metaData.remove("app_id");
		// Drops the start left over from the first `init`, so the check below sees only what the
		// second one does.
		pushServiceStarts();
		// With both settings removed, `init` on the same activity loads no push plug-ins and
		// starts nothing.
		assertFalse(GodSDK.getInstance().init(activity));
		assertTrue(pushNames().isEmpty());
		assertTrue(pushServiceStarts().isEmpty());
	}

	@Test
	public void broadcastsCarryValueAndPushName() {
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter(GodSDKPush.ACTION_GET_REGISTRATION_ID);
		filter.addAction(GodSDKPush.ACTION_RECEIVE_RAW_DATA);
		// The receiver is registered on the application, and its calls only run when the main
		// looper is idled.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// The two static helpers put the value and the push name into each intent's extras.
		GodSDKPush.broadcastGetRegistrationId(app, "cid-1", "LanveriaPush");
		GodSDKPush.broadcastReceiveRawData(app, "{\"a\":1}", "getuiPush");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, received.size());
		assertEquals(GodSDKPush.ACTION_GET_REGISTRATION_ID, received.get(0).getAction());
		assertEquals("cid-1", received.get(0).getStringExtra(GodSDKPush.EXTRA_VALUE));
		assertEquals("LanveriaPush", received.get(0).getStringExtra(GodSDKPush.EXTRA_PUSH_NAME));
		assertEquals("{\"a\":1}", received.get(1).getStringExtra(GodSDKPush.EXTRA_VALUE));
		assertEquals("getuiPush", received.get(1).getStringExtra(GodSDKPush.EXTRA_PUSH_NAME));
		// app-local: the broadcast is limited to the app's own package
		assertEquals(app.getPackageName(), received.get(1).getPackage());
	}
}
