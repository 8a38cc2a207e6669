package com.lanveria.customerservice;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Images for customer service: where a picked image lives, and its compressed copy that goes to Lua.
 */
public class IMImageUtils {

	/** Longest side, in pixels, of the image handed to Lua. */
	private static final int MAX_SIDE = 1280;
	/**
	 * JPEG quality on the 0-100 scale.
	 */
	private static final int JPEG_QUALITY = 80;

	/**
	 * The file path of the image a gallery (request 100) or camera answer points at: the path of a
	 * file uri, or the media store's data column of a content uri; null when it has none.
	 */
	public static String getPath(Context context, Uri uri, int requestCode) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks the
				// column. It is caught below, and the method returns null.
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Writes srcPath as a JPEG to savePath, scaled down by powers of two until its longest side is at
	 * most MAX_SIDE. Returns whether the file was written.
	 */
	public static boolean compressImage(String srcPath, String savePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int sample = 1;
		// For example, 4000x3000 tries sample 1 (4000), then 2 (2000), then 4 (1000 ≤ 1280),
		// giving 1000x750. An unreadable file reports -1, so the loop ends at 1 and the decode
		// below returns null.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			return false;
		}
		File parent = new File(savePath).getParentFile();
		if (parent != null) {
			// A failed mkdirs shows up as FileNotFoundException when the file is opened below.
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(savePath);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
