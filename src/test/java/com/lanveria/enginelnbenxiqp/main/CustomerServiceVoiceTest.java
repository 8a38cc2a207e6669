/*
 * Calls the customer-service static methods and the voice-chat helper as Lua would, and checks
 * what comes back. Device details come from shadow connectivity and Wi-Fi state. Gallery and
 * camera requests are followed through the activity started for result and answered with
 * receiveResult, after which the picture path reaches Lua as a GhostLib line. Voice-chat results
 * arrive as call_lua lines, whose JSON the test extracts in order.
 */
package com.lanveria.enginelnbenxiqp.main;

import static com.lanveria.engine.device.EngineTestCase.engine;
import static com.lanveria.engine.device.EngineTestCase.png;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;

import com.lanveria.customerservice.LuaCallManager;
import com.lanveria.engine.device.MediaStoreProvider;
import com.lanveria.entity.videosdk.VideoSDKHelper;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Customer service's static calls from Lua, voice chat. */
public class CustomerServiceVoiceTest extends GameTestCase {

	/**
	 * Runs the call on the game's Lua thread and settles, so any work it posted has finished
	 * before the next step.
	 */
	private void onLua(Runnable call) {
		game.runOnLuaThread(call);
		settle();
	}

	/** The activity started for requestCode (others started before it are passed over). */
	private ShadowActivity.IntentForResult started(int requestCode) {
		ShadowActivity.IntentForResult next;
		// Pulls started-for-result activities off the shadow queue in order until one carries
		// requestCode; earlier ones are discarded.
		while ((next = shadowOf(game).getNextStartedActivityForResult()).requestCode != requestCode) {
		}
		return next;
	}

	@Test
	public void customerServiceAnswersLuaAndHandsItThePicture() throws Exception {
		// The active network is Wi-Fi, so getConnectivity answers TYPE_WIFI, and the IP and MAC
		// address are read from this Wi-Fi info.
		shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"));
		shadowOf(wifi).setMacAddress("a0:b1:c2:d3:e4:f5");
		shadowOf(game.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		assertEquals(ConnectivityManager.TYPE_WIFI, engine(LuaCallManager.class, "getConnectivity"));
		// The device detail and OS version are the values the test environment reports.
		assertEquals("robolectric", engine(LuaCallManager.class, "getDeviceDetail"));
		assertEquals("192.168.1.23", engine(LuaCallManager.class, "getIP"));
		assertEquals("a0:b1:c2:d3:e4:f5", engine(LuaCallManager.class, "getMacAddress"));
		assertEquals("15", engine(LuaCallManager.class, "getOSVersion"));

		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "com.example.gallery";
		gallery.activityInfo.name = "com.example.gallery.Pick";
		// A gallery activity is registered for picking images, so the pick intent resolves.
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);
		File chosen = new File(game.getCacheDir(), "chosen.png");
		// The chosen image is 2000×1000, and the copy saved at the path Lua gave comes out 1000
		// wide, half the source.
		png(chosen, 2000, 1000);
		File save = new File(game.getCacheDir(), "kefu/pick.jpg");
		engine(LuaCallManager.class, "RequestGallery", 31, save.getPath());
		// Gallery requests run under request code 100 and camera requests under 101.
		shadowOf(game).receiveResult(started(100).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		settle();
		assertEquals(1000, BitmapFactory.decodeFile(save.getPath()).getWidth());

		// MediaStoreProvider is registered under the MediaStore authority for the capture request.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		File photo = new File(game.getCacheDir(), "photo.jpg");
		engine(LuaCallManager.class, "RequestCapture", 32, photo.getPath());
		Intent camera = started(101).intent;
		// The photo is written only after the intent has started, as a camera would write it, and
		// the OK result carries no data; the picture keeps its 200 px height.
		png(photo, 300, 200);
		shadowOf(game).receiveResult(camera, Activity.RESULT_OK, null);
		settle();
		// Each answer names the id Lua passed and the file path.
		assertEquals(Arrays.asList("GhostLib 31(" + save + ")", "GhostLib 32(" + photo + ")"), lua("GhostLib"));
		assertEquals(200, BitmapFactory.decodeFile(photo.getPath()).getHeight());
	}

	@Test
	public void voiceLoginMicrophoneWithPromptAndLogoutReachLua() throws Exception {
		// With the microphone permission granted, each openMicrophone shows a prompt first,
		// reported as cmd_dialog_showing.
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		final VideoSDKHelper voice = (VideoSDKHelper) engine(VideoSDKHelper.class, "getInstance");
		onLua(() -> voice.login(7, 1001, 55, true, 1));
		onLua(() -> voice.openMicrophone(""));
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		// The neutral button confirms, so the microphone opens and user 1001 turns enabled.
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		// Closing reports microphone_close and user 1001 as disabled; the next prompt, dismissed
		// with back, reports microphone_operate_fail.
		onLua(() -> voice.closeMicrophone());
		onLua(() -> voice.openMicrophone(""));
		// the back key dismisses the prompt as its cancel button does
		ShadowDialog.getLatestDialog().onBackPressed();
		settle();
		onLua(() -> voice.logout());
		// Keeps only the JSON after videoResultCallback_result= in each call_lua line, dropping
		// the closing brace of the surrounding map.
		List<String> calls = lua("call_lua");
		String[] results = new String[calls.size()];
		for (int i = 0; i < results.length; i++) {
			results[i] = calls.get(i).replaceAll(".*videoResultCallback_result=(.*)}$", "$1");
		}
		// logout ends the list with a final disabled status for user 1001.
		assertEquals(Arrays.asList("{\"cmd\":\"cmd_login_success\"}",
				"{\"cmd\":\"cmd_users_status_change\",\"isEnable\":1,\"userId\":1001}",
				"{\"cmd\":\"cmd_dialog_showing\"}",
				"{\"cmd\":\"cmd_microphone_open\"}",
				"{\"cmd\":\"cmd_users_status_change\",\"isEnable\":1,\"userId\":1001}",
				"{\"cmd\":\"cmd_microphone_close\"}",
				"{\"cmd\":\"cmd_users_status_change\",\"isEnable\":0,\"userId\":1001}",
				"{\"cmd\":\"cmd_dialog_showing\"}",
				"{\"cmd\":\"cmd_microphone_operate_fail\"}",
				"{\"cmd\":\"cmd_users_status_change\",\"isEnable\":0,\"userId\":1001}"), Arrays.asList(results));
	}
}
