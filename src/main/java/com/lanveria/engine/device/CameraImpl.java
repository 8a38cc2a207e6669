/*
 * Takes a photo through the system camera app and hands the result to native code. open() picks a
 * random .jpg name under path and starts a capture that writes there, and the host activity must
 * forward its results to onActivityResult. With edit set, the capture then goes through a crop
 * intent; otherwise Utils.saveBitmap re-encodes it. Each outcome ends in onResultSuccess or
 * onResultFailed, which delete the capture and post nativeEvent to the render thread.
 */
package com.lanveria.engine.device;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;

/**
 * 相机设备实现类。
 */
public class CameraImpl {
	/**
	 * Result codes passed to nativeEvent; they match the values documented on it.
	 */
	private static final int CAMERA_OPEN_ERROR = -1;
	private static final int CAMERA_OPEN_SUCCESS = 1;
	private static final int CAMERA_OPEN_CANCEL = 0;
	private static final int CAMERA_OPEN_NO_PERMISSION = -2;
	/**
	 * Values of format: IMAGE_PNG selects PNG output, any other value JPEG.
	 */
	private static final int IMAGE_PNG = 0;
	private static final int IMAGE_JPG = 1;
	private static final int DEFAULT_CAMERA = 0;
	private static final int FRONT_CAMERA = 1;

	/**
	 * Request codes passed to startActivityForResult and compared in onActivityResult, camera
	 * first.
	 */
	public static int REQ_ID_CAMERA = 0;
	public static int REQ_ID_CROP = 0;

	/**
	 * Options set by the caller before open: target directory, output size, whether to crop,
	 * format and compression quality.
	 */
	public String path;
	public int id;
	public int width;
	public int height;
	public boolean edit;
	public int format;
	public int quality;
	
	private String cameraImageName;
	private String cropImageName;
	/**
	 * Capture written by the camera app; reset to null once a result has been reported.
	 */
	private File cameraImageFile = null;

	// CHECKSTYLE:OFF
    /**
     * 调用摄像头并处理图片。
     * 
     * @param code
     *            调用摄像头的结果码：<br/>
     *            1: 成功；<br/>
     *            0: 取消；<br/>
     *            -1: 失败；<br/>
     *            -2: 没有权限。
     * @param filename
     *            拍照文件的保存地址。
     */
    static native void nativeEvent(int code, String filename);
    // CHECKSTYLE:ON

	private void onResultFailed(final int flag) {
		// Removes the capture before reporting, then runs nativeEvent with an empty file name on
		// the render thread.
		if (cameraImageFile != null) {
			cameraImageFile.delete();
			cameraImageFile = null;
		}
		Device.getInstance().runOnRenderThread(new Runnable() {
			// CHECKSTYLE:OFF
            public void run() {
				CameraImpl.nativeEvent(flag, "");
			}
			// CHECKSTYLE:ON
		});
	}

	private void onResultSuccess(final String name) {
		if (cameraImageFile != null) {
			cameraImageFile.delete();
			cameraImageFile = null;
		}
		Device.getInstance().runOnRenderThread(new Runnable() {
			// CHECKSTYLE:OFF
            public void run() {
				CameraImpl.nativeEvent(CAMERA_OPEN_SUCCESS, name);
			}
			// CHECKSTYLE:ON
		});
	}

	private void onResultCamera(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Cropping keeps the capture on disk because crop() reads it as input; it is deleted
			// once the crop result is reported.
			if (edit) {
				crop();
			} else if (cameraImageFile.exists()) {
				// Re-encodes the capture into the path field's directory with the requested size,
				// format and quality; a null return is reported as an error.
				String path = Utils.saveBitmap(cameraImageFile, width,
						height, this.path, (format == IMAGE_PNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG), quality);
				if (path != null) {
					onResultSuccess(path);
				} else {
					onResultFailed(CAMERA_OPEN_ERROR);
				}
			} else {
				onResultFailed(CAMERA_OPEN_ERROR);
			}
		} else {
			onResultFailed(CAMERA_OPEN_CANCEL);
		}
	}

	private void onResultCrop(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// A successful crop with no returned Intent counts as an error; otherwise
			// cropImageName is reported.
			if (data == null) {
				onResultFailed(CAMERA_OPEN_ERROR);
			} else {
				onResultSuccess(cropImageName);
			}
		} else {
			onResultFailed(CAMERA_OPEN_CANCEL);
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for request codes it does not own, so the caller can route them elsewhere.
		boolean handled = true;
		if (requestCode == REQ_ID_CAMERA) {
			onResultCamera(resultCode, data);
		} else if (requestCode == REQ_ID_CROP) {
			onResultCrop(resultCode, data);
		} else {
			handled = false;
		}
		return handled;
	}

	public void open() {
		cameraImageName = Utils.randomFileName(".jpg");
		// Adds a trailing separator, e.g. "/sdcard/pics" becomes "/sdcard/pics/", so joining a
		// file name onto path in crop() forms a valid path.
		if (path.lastIndexOf(File.separator) != path.length() - 1) {
			path = path + File.separator;
		}
		cameraImageFile = new File(path, cameraImageName);
		final Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(cameraImageFile));
		
		// From API 21 the intent is resolved first; finding no camera app or catching a
		// SecurityException is reported as no permission.
		if (Build.VERSION.SDK_INT >= 21) {
			if (intent.resolveActivity(Device.getActivity().getPackageManager()) != null) {
				try {
					Device.getActivity().startActivityForResult(intent, REQ_ID_CAMERA);
				} catch (java.lang.SecurityException e) {
					e.printStackTrace();
					onResultFailed(CAMERA_OPEN_NO_PERMISSION);
				}
			} else {
				onResultFailed(CAMERA_OPEN_NO_PERMISSION);
			}
			return;
		}
		
		// Older APIs rely on exceptions instead: no camera app gives an error code, a
		// SecurityException gives no permission.
		try {
			Device.getActivity().startActivityForResult(intent, REQ_ID_CAMERA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			onResultFailed(CAMERA_OPEN_ERROR);
		} catch (java.lang.SecurityException e) {
			e.printStackTrace();
			onResultFailed(CAMERA_OPEN_NO_PERMISSION);
		}	
	}

	private void crop() {
		try {
			Uri input = Uri.fromFile(cameraImageFile);
			cropImageName = Utils.randomFileName(format == IMAGE_PNG ? ".png"
					: ".jpg");
			if (path.lastIndexOf(File.separator) != path.length() - 1) {
				path = path + File.separator;
			}
			// The aspect and output extras both use the computed scale size, so the crop returns
			// exactly that many pixels.
			Point scaleSize = Utils.calcScaleSize(cameraImageFile.getAbsolutePath(), width, height);
			Uri output = Uri.parse("file://" + path + cropImageName);
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(input, "image/*");
			intent.putExtra("aspectX", scaleSize.x);
			intent.putExtra("aspectY", scaleSize.y);
			intent.putExtra("outputX", scaleSize.x);
			intent.putExtra("outputY", scaleSize.y);
			intent.putExtra("scale", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat",
					(format == IMAGE_PNG ? Bitmap.CompressFormat.PNG.toString()
							: Bitmap.CompressFormat.JPEG.toString()));
			Device.getActivity().startActivityForResult(intent, REQ_ID_CROP);
		} catch (Exception e) {
			e.printStackTrace();
			onResultFailed(CAMERA_OPEN_ERROR);
		}
	}
}
