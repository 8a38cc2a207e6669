/*
 * Shows an on-screen log panel drawn over the activity. Colored lines are added to a scrolling
 * text view inside a frame that can be moved and resized, with a blue button bar on top, and a
 * small show button brings the panel back after it is hidden. The public methods clear, log and
 * show each post their work to the UI thread, where the private do-methods touch the views; all
 * view references and layout values are static and shared. Nothing is built until show(true) runs,
 * so log and clear calls made before then are dropped. Panel position and size come from padding
 * on a full-window frame, not from view coordinates.
 */
package com.lanveria.engine.device;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class PopupLogger {
    /**
     * Type codes accepted by log; doLog maps each to a text color, and any other value is shown in
     * the info color.
     */
    static private final int   LOG_TYPE_INFO    = 0;
    static private final int   LOG_TYPE_WARNING = 1;
    static private final int   LOG_TYPE_DEBUG   = 2;
    static private final int   LOG_TYPE_ERROR   = 3;
    
    /**
     * Line cap enforced both by setMaxLines and by logString, which trims the oldest lines once
     * getLineCount passes it.
     */
    static private final int   MAX_LINES        = 5000;
    /**
     * Height of the button bar and side of the show button, converted with inchToPixel; at an xdpi
     * of 320 this is round(102.4) = 102 px.
     */
    static private final float BUTTON_INCHES    = 0.32f;
    /**
     * Fraction of the display taken by the panel's padding, not by the panel: at 0.5 the padding
     * adds up to half the width and height, so the panel covers the other half.
     */
    static private final float INIT_SCALE       = 0.5f;
    /**
     * Each zoom click multiplies or divides scale by this; zoom in turns 0.5 into 0.45, growing
     * the panel from half to 55% of the display.
     */
    static private final float ZOOM_MULTIPLIER  = 0.9f;
    /**
     * Zoom in stops once scale is below 0.2 and zoom out once it is above 0.6; because the check
     * comes before the step, scale can end one step past either bound, e.g. 0.21 * 0.9 = 0.189.
     */
    static private final float ZOOM_MIN_VALUE   = 0.2f;
    static private final float ZOOM_MAX_VALUE   = 0.6f;
    
    static private FrameLayout layoutMain = null; // main panel
    static private ScrollView scroll = null; // add to layoutMain
    static private TextView textView = null; // add to scroll
    
    static private LinearLayout layoutBar = null; // add to layoutMain
    static private Button btnClose = null; // top-left move to hidden
    static private Button btnZoomIn = null; // enlarge panel
    static private Button btnZoomOut = null; // shrink panel
    static private Button btnPin = null; // pin/unpin scroll
    static private Button btnClear = null; // clear all string
    
    static private FrameLayout layoutShow = null; // add to contentview, off at first
    static private Button btnShow = null; // add to layoutShow, off at first
    
    /**
     * Display size in pixels, read once when the panel is built and used by every padding
     * calculation.
     */
    static private int dispW = 0;
    static private int dispH = 0;
    /**
     * Top-left corner of the panel, applied as left and top padding of layoutMain; changed only
     * when a drag on the button bar ends.
     */
    static private int originX = 0;
    static private int originY = 0;
    static private float scale = INIT_SCALE;
    
    /**
     * Raw screen coordinates of the last ACTION_DOWN on the bar; drag offsets are measured from
     * here.
     */
    static private float lastTouchX = 0.0f;
    static private float lastTouchY = 0.0f;
    
    /**
     * When true, new log lines no longer scroll the view to the bottom, so the reader can stay on
     * an earlier line.
     */
    static private boolean bPin = false;

    public static void Init() {
    }
    
    /**
     * May be called from any thread; the clear itself is posted to the UI thread through the
     * activity.
     */
    public static void clear() {
        Device.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doClear();
            }
        });
    }
    
    private static void doClear() {
        // Does nothing until show(true) has built the views.
        if (textView != null) {
            textView.setText("");
        }
    }
    
    /**
     * Runs on the UI thread; adds str1 and str2 joined by a space as one line in the type's color,
     * then scrolls to the end unless pinned.
     */
    private static void doLog(int type, String str1, String str2) {
        if (textView != null) {
            int color;
            switch (type) {
            case LOG_TYPE_INFO:
                color = Color.parseColor("#48BB31");
                break;
            case LOG_TYPE_WARNING:
                color = Color.parseColor("#BBBB23");
                break;
            case LOG_TYPE_DEBUG:
                color = Color.parseColor("#0070BB");
                break;
            case LOG_TYPE_ERROR:
                color = Color.parseColor("#FF0006");
                break;
            default:
                color = Color.parseColor("#48BB31");
                break;
            }
            // Example: log(3, "A", "b") adds "A b" plus a newline in the error color.
            logString(color, str1 + " " + str2 + "\n");
            if (bPin == false) {
                // posted, so it scrolls once the new line is laid out
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }
    }
    
    /**
     * With true, builds the whole panel the first time and does nothing if it already exists; with
     * false, hides the panel and shows the [o] button at the panel origin. Must run on the UI
     * thread.
     */
    private static void doShow(boolean bShow) {
        if (bShow == true) {
            if (layoutMain == null) {
                // create components
                layoutMain = new FrameLayout(Device.getActivity());
                // The size is stored in dispW and dispH here only; later padding uses these values
                // and never reads the display again.
                Display d = Device.getActivity().getWindowManager().getDefaultDisplay();
                final Point size = new Point();
                d.getSize(size);
                dispW = size.x;
                dispH = size.y;
                // Right and bottom padding are reduced by the origin so total padding stays
                // dispW*scale by dispH*scale; e.g. dispW 1080, scale 0.5, originX 100 gives left
                // 100, right 440 and a 540 px wide panel.
                layoutMain.setPadding(originX,
                                      originY,
                                      (int)(dispW * scale) - originX,
                                      (int)(dispH * scale) - originY);
                // Added over the activity's content and covering the whole window; only the area
                // inside the padding shows the panel.
                Device.getActivity().addContentView(layoutMain, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                int buttonSize = inchToPixel(BUTTON_INCHES);
                
                scroll = new ScrollView(Device.getActivity());
                scroll.setLayoutParams(new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                // Top padding keeps the first lines from sitting under the button bar, which is
                // added to layoutMain later and so drawn over the scroll view.
                scroll.setPadding(0, buttonSize, 0, 0);
                scroll.setBackgroundColor(Color.WHITE);
                layoutMain.addView(scroll);
                
                textView = new TextView(Device.getActivity());
                textView.setLayoutParams(new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                textView.setBackgroundColor(Color.WHITE);
                // Caps the view at MAX_LINES displayed lines; logString drops the oldest lines past
                // that, so the newest stay in view.
                textView.setMaxLines(MAX_LINES);
                scroll.addView(textView);
                
                layoutBar = new LinearLayout(Device.getActivity());
                layoutBar.setLayoutParams(new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, buttonSize));
                layoutBar.setOrientation(LinearLayout.HORIZONTAL);
                layoutBar.setBackgroundColor(Color.BLUE);
                // Dragging the bar moves the panel: MOVE redraws it at the origin plus the offset
                // since DOWN, and UP adds that offset to the origin so the new place is kept.
                layoutBar.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: // touch down
                            lastTouchX = event.getRawX();
                            lastTouchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP: // touch up
                            {
                                float touchX = event.getRawX();
                                float touchY = event.getRawY();
                                float diffX = touchX - lastTouchX;
                                float diffY = touchY - lastTouchY;
                                // Compound assignment truncates the float sum back to int, so
                                // fractional pixels are dropped at the end of each drag.
                                originX += diffX;
                                originY += diffY;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE: // touch move
                            {
                                float touchX = event.getRawX();
                                float touchY = event.getRawY();
                                float diffX = touchX - lastTouchX;
                                float diffY = touchY - lastTouchY;
                                // Right and bottom padding shrink by the same offset, so the panel
                                // keeps its size while it moves.
                                layoutMain.setPadding((int)(originX + diffX),
                                                      (int)(originY + diffY),
                                                      (int)(dispW * scale - originX - diffX),
                                                      (int)(dispH * scale - originY - diffY));
                                layoutMain.invalidate();
                            }
                            break;
                        default:
                            break;
                        }
                        // Consuming every event keeps the DOWN, MOVE and UP of one gesture coming
                        // to this listener.
                        return true;
                    }
                });
                
                btnClose = new Button(Device.getActivity());
                btnClose.setTextColor(Color.BLUE);
                btnClose.setText("[x]");
                btnClose.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Already on the UI thread, so doShow is called directly rather than
                        // through show.
                        doShow(false);
                    }
                });
                layoutBar.addView(btnClose);
                
                btnClear = new Button(Device.getActivity());
                btnClear.setTextColor(Color.BLUE);
                btnClear.setText("[c]");
                btnClear.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears at once, since click handlers run on the UI thread.
                        textView.setText("");
                    }
                });
                layoutBar.addView(btnClear);
                
                btnPin = new Button(Device.getActivity());
                btnPin.setTextColor(Color.BLUE);
                // An underlined v marks auto-scroll on; the plain [v] set below marks the pinned
                // state.
                btnPin.setText(Html.fromHtml("[<u>v</u>]"));
                btnPin.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bPin = !bPin;
                        if (bPin == true) {
                            btnPin.setText("[v]");
                        } else {
                            btnPin.setText(Html.fromHtml("[<u>v</u>]"));
                        }
                    }
                });
                layoutBar.addView(btnPin);
                
                btnZoomIn = new Button(Device.getActivity());
                btnZoomIn.setTextColor(Color.BLUE);
                btnZoomIn.setText("[+]");
                btnZoomIn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Zoom in lowers scale, which shrinks the padding and so enlarges the
                        // panel.
                        if (scale < ZOOM_MIN_VALUE) {
                            return;
                        }
                        scale *= ZOOM_MULTIPLIER;
                        // Padding is recomputed from the kept origin, so the top-left corner stays
                        // put while width and height change.
                        layoutMain.setPadding(originX,
                                              originY,
                                              (int)(dispW * scale) - originX,
                                              (int)(dispH * scale) - originY);
                        layoutMain.requestLayout();
                    }
                });
                layoutBar.addView(btnZoomIn);
                
                btnZoomOut = new Button(Device.getActivity());
                btnZoomOut.setTextColor(Color.BLUE);
                btnZoomOut.setText("[-]");
                btnZoomOut.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Zoom out raises scale, widening the padding and so shrinking the panel;
                        // e.g. 0.5 / 0.9 gives about 0.556.
                        if (scale > ZOOM_MAX_VALUE) {
                            return;
                        }
                        scale /= ZOOM_MULTIPLIER;
                        layoutMain.setPadding(originX,
                                              originY,
                                              (int)(dispW * scale) - originX,
                                              (int)(dispH * scale) - originY);
                        layoutMain.requestLayout();
                    }
                });
                layoutBar.addView(btnZoomOut);
                
                layoutMain.addView(layoutBar);
                
                // A second full-window frame holds the [o] button; its right and bottom padding
                // leave a buttonSize square at the top-left, as the origin is still zero when the
                // panel is first built.
                layoutShow = new FrameLayout(Device.getActivity());
                layoutShow.setPadding(originX,
                                      originY,
                                      dispW - buttonSize,
                                      dispH - buttonSize);
                Device.getActivity().addContentView(layoutShow, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                
                btnShow = new Button(Device.getActivity());
                btnShow.setTextColor(Color.BLUE);
                btnShow.setText("[o]");
                // Hides the show button and shows the panel again at its last position and size.
                btnShow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layoutShow.setVisibility(View.INVISIBLE);
                        layoutMain.setVisibility(View.VISIBLE);
                    }
                });
                layoutShow.addView(btnShow);
                
                // Starts hidden; it is shown only when the panel is closed.
                layoutShow.setVisibility(View.INVISIBLE);
            }
        } else {
            // Hiding before the panel exists does nothing.
            if (layoutMain != null) {
                int buttonSize = inchToPixel(BUTTON_INCHES);
                layoutMain.setVisibility(View.INVISIBLE);
                // Re-pads so the square button sits at the panel's current origin, wherever it was
                // dragged.
                layoutShow.setPadding(originX,
                                      originY,
                                      dispW - buttonSize - originX,
                                      dispH - buttonSize - originY);
                layoutShow.setVisibility(View.VISIBLE);
                layoutShow.requestLayout();
            }
        }
    }
    
    /**
     * Uses the horizontal dpi only; e.g. 0.32 inch at 420 xdpi is round(134.4) = 134 px.
     */
    private static int inchToPixel(float inches) {
        DisplayMetrics metrics = new DisplayMetrics();
        Device.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return Math.round(metrics.xdpi * inches);
    }
    
    /**
     * May be called from any thread; the line is added later on the UI thread.
     */
    public static void log(final int type, final String str1, final String str2) {
        Device.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doLog(type, str1, str2);
            }
        });
    }
    
    /**
     * Wraps the whole string in one color span and appends it, then keeps removing text up to and
     * including the first newline while the view reports more than MAX_LINES lines. Must run on
     * the UI thread after textView is built.
     */
    private static void logString(int color, final String str) {
        Spannable span = new SpannableString(str);  
        span.setSpan(new ForegroundColorSpan(color), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(span);
        Editable text = textView.getEditableText();
        int end;
        // The newline check ends the loop when one unbroken line still wraps past the cap, since
        // then nothing can be cut.
        while (textView.getLineCount() > MAX_LINES && (end = TextUtils.indexOf(text, '\n')) >= 0) {
            text.delete(0, end + 1);
        }
    }
    
    /**
     * Posts doShow to the UI thread; show(true) after the panel exists and was closed leaves it
     * hidden, as only the [o] button reopens it.
     */
    public static void show(final boolean bShow) {
        Device.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doShow(bShow);
            }
        });
    }
}
