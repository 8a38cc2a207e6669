/*
 * Exercises Device.openCamera, openGallery and GalleryImpl.saveImageToGallery. Each started
 * activity is answered by calling Device.onActivityResult directly, and the native events that
 * LuaRecord kept are read back. Each test gets a fresh MediaStoreProvider and writes PNG files
 * with EngineTestCase.png. The tests check the size of the saved picture, the crop request, and
 * the codes reported for a cancel, a missing camera and an unreadable document.
 */
package com.lanveria.engine.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Camera and gallery, each reporting the picture to the native event. */
public class MediaTest extends EngineTestCase {

	@org.junit.Before
	public void installMediaStore() {
		org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/** The file the camera app is to write: the one file in the folder once the camera opened. */
	private File captureFile() {
		// This assumes the folder holds exactly one file, so it must be called before any other
		// file is written there.
		return folder().listFiles()[0];
	}

	private File folder() {
		File folder = new File(activity.getCacheDir(), "pics");
		// The folder is made up front so that openCamera and listFiles find it.
		folder.mkdirs();
		return folder;
	}

	private void installCamera() {
		ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
		// An implicit intent started as an activity only resolves to filters with
		// CATEGORY_DEFAULT, so the fake camera declares that category along with the capture
		// action.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
	}

	@Test
	public void photoIsResizedIntoTheFolderAndReported() throws Exception {
		installCamera();
		engine(Device.class, "openCamera", 7, 50, 50, 0, 90, folder().getPath(), false);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		File capture = captureFile();
		// Plays the camera app by writing a 200x100 picture into the file it was given.
		png(capture, 200, 100);
		assertTrue(Device.getInstance().onActivityResult(started.requestCode, Activity.RESULT_OK, null));
		settle();
		String line = lua("native").get(0);
		assertTrue(line, line.startsWith("native CameraImpl.nativeEvent(1, " + folder().getPath() + "/") && line.endsWith(".png)"));
		String saved = line.substring(line.indexOf(", ") + 2, line.length() - 1);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved, size);
		// Fitting 200x100 inside 50x50 keeps the ratio with the width as the bound: 200/4 = 50 and
		// 100/4 = 25.
		assertEquals("50x25", size.outWidth + "x" + size.outHeight);
		// The full-size capture is deleted once the resized copy is saved.
		assertFalse(capture.exists());
	}

	@Test
	public void cameraCropCancelAndNoCamera() throws Exception {
		installCamera();
		engine(Device.class, "openCamera", 7, 50, 50, 1, 90, folder().getPath(), true);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		png(captureFile(), 200, 100);
		// With crop on, the capture result at 100 starts a crop at 101, sized to the same 50x25
		// fit.
		Device.getInstance().onActivityResult(100, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(101, crop.requestCode);
		assertEquals(50, crop.intent.getIntExtra("outputX", 0));
		assertEquals(25, crop.intent.getIntExtra("outputY", 0));
		String cropName = ((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
		// The crop's result is reported with the last segment of the crop output URI.
		Device.getInstance().onActivityResult(101, Activity.RESULT_OK, new Intent());
		engine(Device.class, "openCamera", 8, 50, 50, 0, 90, folder().getPath(), false);
		// A cancelled capture reports 0, and with the camera removed, openCamera reports -2.
		Device.getInstance().onActivityResult(100, Activity.RESULT_CANCELED, null);
		shadowOf(activity.getPackageManager()).removeActivity(new ComponentName("camera.app", "camera.app.Capture"));
		engine(Device.class, "openCamera", 9, 50, 50, 0, 90, folder().getPath(), false);
		settle();
		assertEquals(java.util.Arrays.asList("native CameraImpl.nativeEvent(1, " + cropName + ")",
				"native CameraImpl.nativeEvent(0, )", "native CameraImpl.nativeEvent(-2, )"), lua("native"));
	}

	@Test
	public void galleryPickIsResizedReportedAndSavedToTheGallery() throws Exception {
		File picked = new File(activity.getCacheDir(), "picked.png");
		png(picked, 200, 100);
		engine(Device.class, "openGallery", 40, 40, 1, 80, folder().getPath(), false, "Pick");
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// The gallery opens through a chooser.
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Device.getInstance().onActivityResult(102, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		settle();
		String line = lua("native").get(0);
		// A picked file URI is resized and saved as a .jpg in the folder.
		assertTrue(line, line.startsWith("native GalleryImpl.nativeEvent(1, " + folder().getPath() + "/") && line.endsWith(".jpg)"));

		// a downloads document whose id is not a number is reported as an error
		ResolveInfo downloads = new ResolveInfo();
		downloads.providerInfo = new ProviderInfo();
		downloads.providerInfo.authority = "com.android.providers.downloads.documents";
		// DocumentsContract only treats a URI as a document when its authority belongs to a
		// provider that answers PROVIDER_INTERFACE, so the downloads provider is registered.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
		engine(Device.class, "openGallery", 40, 40, 1, 80, folder().getPath(), false, "Pick");
		Device.getInstance().onActivityResult(102, Activity.RESULT_OK, new Intent().setData(
				DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "msf:12")));
		settle();
		assertEquals("native GalleryImpl.nativeEvent(-1, )", lua("native").get(1));

		assertEquals(true, engine(GalleryImpl.class, "saveImageToGallery", picked.getPath()));
		long end = System.currentTimeMillis() + 5000;
		// saveImageToGallery returns before the media store sees the row, so the test waits up to
		// five seconds for the insert.
		while (MediaStoreProvider.inserted.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// The source file is a PNG, yet the row is saved as JPEG.
		assertEquals("image/jpeg", MediaStoreProvider.inserted.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
	}
}
