package com.lanveria.app.image;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;

import com.lanveria.app.common.SDTools;
import com.lanveria.app.core.HandlerManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user take a photo or pick one from the gallery, crops it square, saves it and uploads it
 * (UploadFeedbackImage) to the URL Lua gives: a feedback image (1246, answered under chooseImage) or
 * a head image (813, answered under UploadHeadImage). Lua's data (Bundle "data") is JSON: url, type
 * ("camera" or, by default, the gallery), and optionally size (the crop's edge in pixels, default
 * 200), field and params as UploadFeedbackImage reads them. The steps come back through Game:
 * permission 1300, then activity results 4097 (photo), 4098 (gallery) and 4099 (crop).
 */
public class ChooseImageHandler {

	private static final String PHOTO_FILE = "choose_image_photo.jpg";
	private static final String UPLOAD_FILE = "choose_image_upload.png";
	/**
	 * One shared instance keeps mData and mEvent while the camera, gallery and crop activities
	 * run, so only one request is in progress at a time; a new start replaces the old one.
	 */
	private static ChooseImageHandler instance;

	private Activity mActivity;
	/** Lua's data and answer event of the request in progress. */
	private String mData;
	private String mEvent;

	public static synchronized ChooseImageHandler getInstance(Activity activity) {
		if (instance == null) {
			instance = new ChooseImageHandler();
		}
		// Each call replaces the Activity, so later steps use the one Game passed last.
		instance.mActivity = activity;
		return instance;
	}

	public void startUploadFeedbackImage(Bundle bundle) {
		start(bundle, HandlerManager.kChooseImage);
	}

	public void startUploadHeadImage(Bundle bundle) {
		start(bundle, HandlerManager.kUploadHeadImage);
	}

	private void start(Bundle bundle, String event) {
		mData = bundle.getString("data");
		mEvent = event;
		JSONObject json = request();
		if (json == null) {
			// Missing or unreadable JSON is answered to Lua with null, as every failed step is.
			UploadFeedbackImage.callLua(mEvent, null);
		} else if ("camera".equals(json.optString("type"))) {
			if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				doTakePhoto();
			} else {
				// Game hands the answer back to doTakePhoto once the camera is allowed.
				ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.CAMERA }, HandlerManager.OPEN_CANMER);
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startForResult(intent, HandlerManager.AR_PICK_GALLERY_REQUEST_CODE);
		}
	}

	/** Asks the camera for a photo written to the photo file. */
	public void doTakePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dir(), PHOTO_FILE)));
		startForResult(intent, HandlerManager.AR_TAKE_PHOTO_REQUEST_CODE);
	}

	public void onTakePhotoFinish(Intent data) {
		// The camera wrote the photo to the file named in EXTRA_OUTPUT, so the returned Intent is
		// not needed.
		doCropPhoto(Uri.fromFile(new File(dir(), PHOTO_FILE)));
	}

	public void onPickPhotoFromGalleryFinish(Intent data) {
		if (data == null || data.getData() == null) {
			UploadFeedbackImage.callLua(mEvent, null);
		} else {
			doCropPhoto(data.getData());
		}
	}

	private void doCropPhoto(Uri uri) {
		JSONObject json = request();
		// The crop is square: size 120 gives a 120 x 120 bitmap; missing or unreadable JSON gives
		// 200 x 200.
		int size = json == null ? 200 : json.optInt("size", 200);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		// Asks for the bitmap in the result Intent's "data" extra, which onSaveBitmap reads.
		intent.putExtra("return-data", true);
		startForResult(intent, HandlerManager.AR_CROP_PHOTO_REQUEST_CODE);
	}

	/** Saves the cropped bitmap the crop answer carries in "data", then uploads it. */
	public void onSaveBitmap(Intent data) {
		Bitmap bitmap = data == null ? null : (Bitmap) data.getParcelableExtra("data");
		File dir = dir();
		if (!SDTools.saveBitmap(mActivity, dir.getPath() + File.separator, UPLOAD_FILE, bitmap)) {
			UploadFeedbackImage.callLua(mEvent, null);
			return;
		}
		new UploadFeedbackImage(mData, new File(dir, UPLOAD_FILE).getPath(), mEvent).doUploadPhotoAction();
	}

	private void startForResult(Intent intent, int requestCode) {
		try {
			mActivity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			// No app for the intent ends the request with null to Lua.
			UploadFeedbackImage.callLua(mEvent, null);
		}
	}

	private JSONObject request() {
		try {
			return mData == null ? null : new JSONObject(mData);
		} catch (JSONException e) {
			return null;
		}
	}

	/** Where the photo and the image to upload are kept: a folder the camera app can write to. */
	private File dir() {
		File dir = mActivity.getExternalCacheDir();
		// The external cache can be null when shared storage is unavailable; the internal cache is
		// used then.
		return dir != null ? dir : mActivity.getCacheDir();
	}
}
