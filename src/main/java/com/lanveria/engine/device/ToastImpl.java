/*
 * Shows a text toast on the UI thread, mapping a duration in milliseconds to the platform's short
 * or long length and a position code to its gravity.
 */
package com.lanveria.engine.device;

import android.view.Gravity;
import android.widget.Toast;

public class ToastImpl {
    private static final int TOP = 0;
    private static final int CENTER = 1;
    private static final int BOTTOM = 2;

    static public void showToast(final String text, final int pos, final int duration) {
        // The toast is created and shown on the UI thread, so callers may be on any thread.
        Device.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only two lengths exist: 3000 ms or less gives LENGTH_SHORT, while e.g. 3500
                // gives LENGTH_LONG.
                int toastDuration = (duration > 3000) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(Device.getActivity(), text, toastDuration);
                // A pos other than 0, 1 or 2 leaves the toast's default gravity.
                switch (pos) {
                    case TOP:
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        break;
                    case CENTER:
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        break;
                    case BOTTOM:
                        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        break;
                }
                toast.show();
            }
        });
    }
}
