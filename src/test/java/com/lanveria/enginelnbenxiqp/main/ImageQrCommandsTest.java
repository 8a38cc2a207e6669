package com.lanveria.enginelnbenxiqp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanveria.engine.device.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Image uploads to a server on this machine, QR scan and create, the save-image result. */
public class ImageQrCommandsTest extends GameTestCase {

	/**
	 * Starts a fresh server on a free port before each test and stops it after.
	 */
	@Rule
	public final LocalServer server = new LocalServer();

	private String url() {
		return server.base + "/up";
	}

	/**
	 * The crop result carries an 8x8 bitmap in the "data" extra, which the game is expected to
	 * upload as a PNG.
	 */
	private static Intent cropAnswer() {
		return new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void feedbackImageFromCameraIsUploaded() throws Exception {
		// Registers MediaStoreProvider under MediaStore's authority, so the camera path has a
		// content provider to talk to.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		luaCall("chooseImage", "{\"url\":\"" + url() + "\",\"type\":\"camera\",\"params\":{\"uid\":\"42\"}}");
		ShadowActivity activity = shadowOf(game);
		// The camera permission must be requested with code 1300 before any activity starts. The
		// test grants it directly (0 is PERMISSION_GRANTED).
		assertEquals(1300, activity.getLastRequestedPermission().requestCode);
		game.onRequestPermissionsResult(1300, new String[] { Manifest.permission.CAMERA }, new int[] { 0 });
		ShadowActivity.IntentForResult photo = activity.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
		// The camera answers RESULT_OK with no data. The next started activity must then be the
		// crop, under request code 4099.
		activity.receiveResult(photo.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = activity.getNextStartedActivityForResult();
		assertEquals(4099, crop.requestCode);
		activity.receiveResult(crop.intent, Activity.RESULT_OK, cropAnswer());
		List<String> answer = awaitLua("call_lua");
		assertEquals(1, server.uploads.size());
		assertTrue(server.uploads.get("/up").contains("name=\"uid\"\r\n\r\n42\r\n"));
		assertTrue(server.uploads.get("/up").contains("filename=\"choose_image_upload.png\"\r\nContent-Type: image/png\r\n\r\n\u0089PNG"));
		assertEquals("[call_lua event_call {LuaEventCall.LuaEventCall=chooseImage, chooseImage.CallResult=0, "
				+ "chooseImage.chooseImage_result={\"got\":" + server.uploads.get("/up").length() + "}}]", answer.toString());
	}

	@Test
	public void headImageFromGalleryIsUploaded() throws Exception {
		// The gallery path has no permission step. The picked content URI must be passed to the
		// crop intent unchanged as its data.
		luaCall("UploadHeadImage", "{\"url\":\"" + url() + "\"}");
		ShadowActivity activity = shadowOf(game);
		ShadowActivity.IntentForResult pick = activity.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		activity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
		ShadowActivity.IntentForResult crop = activity.getNextStartedActivityForResult();
		assertEquals("content://media/external/images/media/3", crop.intent.getDataString());
		activity.receiveResult(crop.intent, Activity.RESULT_OK, cropAnswer());
		List<String> answer = awaitLua("call_lua");
		assertEquals("[call_lua event_call {LuaEventCall.LuaEventCall=UploadHeadImage, UploadHeadImage.CallResult=0, "
				+ "UploadHeadImage.UploadHeadImage_result={\"got\":" + server.uploads.get("/up").length() + "}}]", answer.toString());
	}

	@Test
	public void feedbackImageFileIsUploaded() throws Exception {
		// Writes 8 ASCII bytes, so the check can find them verbatim after the image/jpeg header.
		// "field" sets the name of the form part.
		File file = new File(game.getCacheDir(), "shot.jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write("JPEGDATA".getBytes(StandardCharsets.US_ASCII));
		out.close();
		luaCall("uploadFeedbackImage", "{\"url\":\"" + url() + "\",\"path\":\"" + file + "\",\"field\":\"img\"}");
		List<String> answer = awaitLua("call_lua");
		assertTrue(server.uploads.get("/up").contains("name=\"img\"; filename=\"shot.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEGDATA\r\n"));
		assertEquals("[call_lua event_call {LuaEventCall.LuaEventCall=uploadFeedbackImage, uploadFeedbackImage.CallResult=0, "
				+ "uploadFeedbackImage.uploadFeedbackImage_result={\"got\":" + server.uploads.get("/up").length() + "}}]", answer.toString());
	}

	@Test
	public void uploadRefusedByTheServerReachesLuaAsFailure() throws Exception {
		File file = new File(game.getCacheDir(), "shot.jpg");
		// An empty file posted to /none gets a 404 from LocalServer; Lua must see CallResult=1
		// with no result entry.
		new FileOutputStream(file).close();
		luaCall("uploadFeedbackImage", "{\"url\":\"" + url().replace("/up", "/none") + "\",\"path\":\"" + file + "\"}");
		assertEquals("[call_lua event_call {LuaEventCall.LuaEventCall=uploadFeedbackImage, uploadFeedbackImage.CallResult=1}]",
				awaitLua("call_lua").toString());
	}

	@Test
	public void qrScanAnswersLua() {
		// Command 1269 starts the scanner for result under code 4102. The text in the "result"
		// extra comes back to Lua with isSuccess 1.
		luaCall("1269", "");
		ShadowActivity.IntentForResult scan = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(4102, scan.requestCode);
		shadowOf(game).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "T-17"));
		settle();
		assertEquals("[call_lua event_call {LuaEventCall.LuaEventCall=onScanQRCallBack, onScanQRCallBack.CallResult=0, "
				+ "onScanQRCallBack.onScanQRCallBack_result={\"isSuccess\":1,\"result\":\"T-17\"}}]", lua("call_lua").toString());
	}

	@Test
	public void qrCreateWritesThePictureAndAnswersLua() {
		File png = new File(game.getCacheDir(), "qr/code.png");
		// Command 1270 must write a PNG 120 pixels wide at savePath, which sits in a qr directory
		// the test never creates. The pixel at (10,10) is expected black.
		luaCall("1270", "{\"content\":\"http://127.0.0.1/invite?id=9\",\"savePath\":\"" + png + "\",\"size\":120}");
		Bitmap picture = BitmapFactory.decodeFile(png.getPath());
		assertEquals(120, picture.getWidth());
		assertEquals(Color.BLACK, picture.getPixel(10, 10));
		// Slashes in the answer's path are expected escaped as \/, so each / in the expected
		// string is replaced.
		assertEquals("[call_lua event_call {LuaEventCall.LuaEventCall=onCreateQRCallBack, onCreateQRCallBack.CallResult=0, "
				+ "onCreateQRCallBack.onCreateQRCallBack_result={\"isSuccess\":1,\"savePath\":\"" + png.getPath().replace("/", "\\/") + "\"}}]",
				lua("call_lua").toString());
	}

	@Test
	public void saveImageResultReachesLua() {
		// Command 1278 answers with its input, with "path" renamed to "imagePath".
		luaCall("1278", "{\"path\":\"/sdcard/DCIM/a.png\",\"photoName\":\"a.png\",\"isSuccess\":1}");
		assertEquals("[call_lua event_call {LuaEventCall.LuaEventCall=saveImageToPhotoAlbumCallBack, saveImageToPhotoAlbumCallBack.CallResult=0, "
				+ "saveImageToPhotoAlbumCallBack.saveImageToPhotoAlbumCallBack_result={\"imagePath\":\"\\/sdcard\\/DCIM\\/a.png\",\"isSuccess\":1,\"photoName\":\"a.png\"}}]",
				lua("call_lua").toString());
	}
}
