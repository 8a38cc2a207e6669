/*
 * Drives the runtime-permission and alert-dialog bridges as Lua would, through the engine helper,
 * and then checks the trace that lua(prefix) returns. Permission requests are read off the shadow
 * activity and answered by calling Device.onRequestPermissionsResult by hand. Dialogs are answered
 * by clicking buttons on the latest shadow alert dialog. Each answer must reach Lua as a
 * nativeEvent carrying the id Lua passed in, and settle() runs pending work before the trace is
 * read.
 */
package com.lanveria.engine.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.lanveria.engine.made.AppActivity;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runtime permissions and the native alert dialog, answered through the native event. */
public class PermissionDialogTest extends EngineTestCase {

	private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
	private static final int DENIED = PackageManager.PERMISSION_DENIED;

	/**
	 * Clicks a button of the most recently shown alert dialog, then settles so the click's
	 * callback has run before the next step reads state or the trace.
	 */
	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	@Test
	public void requestAsksTheUserAndHandsTheAnswerToLua() throws Exception {
		// Type 1 starts out ungranted, so the status reads 0 and request 42 must ask the system;
		// the assertion below checks that exactly the camera permission was asked for.
		engine(PermissionsImpl.class, "getStatus", 1);
		engine(PermissionsImpl.class, "request", 1, 42);
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
		// The result is fed back under the request code the code itself chose, which routes the
		// grant to request 42's nativeEvent.
		Device.getInstance().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {GRANTED});
		// Granting in the shadow application makes the second round find the permission held: the
		// status reads 1 and request 43 answers true with no result fed in.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		engine(PermissionsImpl.class, "getStatus", 1);
		engine(PermissionsImpl.class, "request", 1, 43);
		settle();
		// lua("") returns the whole trace in order, with calls, returns and native events mixed
		// together.
		assertEquals(Arrays.asList("return PermissionsImpl.getStatus(1) = 0", "call PermissionsImpl.request(1, 42)",
				"native PermissionsImpl.nativeEvent(42, true)", "return PermissionsImpl.getStatus(1) = 1",
				"call PermissionsImpl.request(1, 43)", "native PermissionsImpl.nativeEvent(43, true)"), lua(""));
	}

	@Test
	public void reasonDialogRequestsOnConfirmAndRefusesOnCancel() throws Exception {
		// Type 5 with a reason shows an explanatory dialog first; its positive button must start
		// the real request, here under request code 204.
		engine(PermissionsImpl.class, "requestReason", 5, 7, "to record", "Sure", "No");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(204, shadowOf(activity).getLastRequestedPermission().requestCode);
		// This grant answers id 7 with true; the same call again with id 8 then shows a fresh
		// dialog.
		Device.getInstance().onRequestPermissionsResult(204, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {GRANTED});
		engine(PermissionsImpl.class, "requestReason", 5, 8, "to record", "Sure", "No");
		// Back must not dismiss the reason dialog; only the negative button closes it, and that
		// refusal answers id 8 with false without any system request.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("native PermissionsImpl.nativeEvent(7, true)", "native PermissionsImpl.nativeEvent(8, false)"),
				lua("native"));
	}

	@Test
	public void locationCountsEitherPermissionAndAnInterruptedRequestIsRefused() throws Exception {
		// Type 6 asks for both location permissions under request code 205.
		String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
		engine(PermissionsImpl.class, "request", 6, 1);
		// Fine location denied but coarse granted still counts as granted, so id 1 gets true.
		Device.getInstance().onRequestPermissionsResult(205, location, new int[] {DENIED, GRANTED});
		engine(PermissionsImpl.class, "request", 6, 2);
		// An empty results array, as an interrupted request delivers, answers id 2 with false.
		Device.getInstance().onRequestPermissionsResult(205, location, new int[0]);
		settle();
		assertEquals(Arrays.asList("native PermissionsImpl.nativeEvent(1, true)", "native PermissionsImpl.nativeEvent(2, false)"),
				lua("native"));
	}

	@Test
	public void dialogButtonsReachLuaAndCloseIsSilent() throws Exception {
		// Pressing No on dialog 7 reports 1, while pressing the positive button on dialog 8
		// reports 0, per the expected trace.
		engine(DialogImpl.class, "show", 7, "Quit?", "Leave the table", "Yes", "No");
		AlertDialog two = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No", two.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		press(DialogInterface.BUTTON_NEGATIVE);
		engine(DialogImpl.class, "show", 8, "Note", "Saved", "OK", "");
		// An empty negative label hides that button instead of showing a blank one.
		assertEquals(android.view.View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		press(DialogInterface.BUTTON_POSITIVE);
		engine(DialogImpl.class, "show", 9, "Wait", "Loading", "OK", "");
		// close dismisses dialog 9 and, as the trace shows, sends Lua nothing for it.
		engine(DialogImpl.class, "close", 9);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		engine(DialogImpl.class, "show", 10, "Note", "Saved", "OK", "");
		// Back leaves dialog 10 open, so only a button can answer it.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("native DialogImpl.nativeEvent(7, 1)", "native DialogImpl.nativeEvent(8, 0)",
				"native DialogImpl.nativeEvent(10, 0)"), lua("native"));
	}

	@Test
	public void pauseBeforeTheRequestedDialogIsBuiltDropsIt() throws Exception {
		// engineCall queues the show and waits for the call itself to return; pausing before
		// settle must then drop the dialog, so no alert dialog is ever shown.
		AppActivity.engineCall(DialogImpl.class, "show", 11, "Note", "Saved", "OK", "").get(10, TimeUnit.SECONDS);
		Device.getInstance().onPause();
		settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
