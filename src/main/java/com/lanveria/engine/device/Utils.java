package com.lanveria.engine.device;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Image helpers for the camera and gallery: scale a picture into the caller's folder and hand a
 * file to the system gallery.
 */
public class Utils {

	public static String randomFileName(String extension) {
		// 32 hex characters from a random UUID without dashes, then the extension.
		return UUID.randomUUID().toString().replace("-", "") + extension;
	}

	/**
	 * The image's size scaled to fit inside width x height with its aspect ratio kept; a width or
	 * height of 0 or less keeps the image's own size.
	 */
	public static Point calcScaleSize(String imagePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		// An unreadable image reports -1; the minimum of 1 avoids dividing by zero below.
		int w = Math.max(options.outWidth, 1);
		int h = Math.max(options.outHeight, 1);
		if (width <= 0 || height <= 0) {
			return new Point(w, h);
		}
		// Example: 4000x3000 into 800x800 gives scale min(0.2, 0.267) = 0.2, so 800x600. A larger
		// box scales the image up.
		float scale = Math.min((float) width / w, (float) height / h);
		return new Point(Math.max(Math.round(w * scale), 1), Math.max(Math.round(h * scale), 1));
	}

	/**
	 * Saves the image scaled by calcScaleSize into folder under a new name; returns the saved
	 * file's path, or null when the image cannot be read or written.
	 */
	public static String saveBitmap(File image, int width, int height, String folder,
			Bitmap.CompressFormat format, int quality) {
		// A full decode at the original size. calcScaleSize then decodes the bounds again.
		Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
		if (bitmap == null) {
			return null;
		}
		Point size = calcScaleSize(image.getAbsolutePath(), width, height);
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size.x, size.y, true);
		// Any format other than PNG, WEBP included, gets ".jpg".
		File out = new File(folder, randomFileName(format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg"));
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(out);
			if (!scaled.compress(format, quality, stream)) {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return out.getAbsolutePath();
	}

	/** Adds the image file to the system gallery; returns the new entry's URI, or null. */
	public static String insertImage(ContentResolver resolver, String path, String title,
			String description) throws FileNotFoundException {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			// An undecodable file is reported the same way as a missing one.
			throw new FileNotFoundException(path);
		}
		// The gallery's insertImage returns null when the insert fails.
		return MediaStore.Images.Media.insertImage(resolver, bitmap, title, description);
	}
}
