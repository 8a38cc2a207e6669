package android.support.v4.view;

import android.graphics.Rect;
import android.view.View;

/**
 * Stand-in for the support library's ViewCompat (not served on Maven Central): the members this
 * project calls, each handed to the framework API it wraps.
 */
public class ViewCompat {

	/**
	 * This needs API 18; the library does nothing below it.
	 */
	public static void setClipBounds(View view, Rect clipBounds) {
		view.setClipBounds(clipBounds);
	}
}
