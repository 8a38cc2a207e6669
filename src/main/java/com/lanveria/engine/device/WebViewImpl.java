/*
 * Shows Android web views as overlays placed over the activity, one per WebViewParam, and bridges
 * each one to native code. A caller gets a param from create, sets options on it with the enable
 * and set methods, then calls loadUrl or loadData; these post _loadUrl to the UI thread, which
 * tears down any earlier view and builds a new web view, layout and overlays from the param. Page
 * loads, errors, close requests, pull-to-refresh and script calls go back by the param's id
 * through the native methods, always posted to the render thread. Calls from native code in the
 * other direction reach the page through callJs.
 */
package com.lanveria.engine.device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class WebViewImpl {
    /**
     * Event codes that onWebViewEvent passes to nativeEvent: 0 when a page finishes, 1 on a load
     * error, 2 when the close button or the page asks to close, and 3 when a pull-to-refresh ends.
     */
    public static final int EVENT_REFRESH = 3;
    private static final int EVENT_CLOSE = 2;
    private static final int EVENT_LOAD_FAILED = 1;
    private static final int EVENT_LOAD_SUCCESS = 0;
    /**
     * Close button positions stored in closeBtnPos. With TOP_LEFT and TOP_RIGHT, createLayout
     * insets the page by half the button size so the button sits over its edge. The INNER values
     * keep the page full size and draw the button inside it. ButtonView places any value other
     * than TOP_LEFT and TOP_LEFT_INNER at the right.
     */
    public static final int TOP_LEFT = 1;
    public static final int TOP_LEFT_INNER = 5;
    public static final int TOP_RIGHT = 2;
    public static final int TOP_RIGHT_INNER = 6;
    /**
     * Values for loadImageFlag. _loadUrl compares only against LOAD_IMAGE_ALL, so any other value
     * blocks network images when the device is not on Wi-Fi.
     */
    private static final int LOAD_IMAGE_ALL = 0;
    private static final int LOAD_IMAGE_WIFI = 1;
    /**
     * The inner classes are not static and need an outer instance, so create builds every param
     * through this one shared object.
     */
    private static WebViewImpl s_Impl = new WebViewImpl();

    /**
     * Enables cookies for file-scheme URLs. The platform only honours this before the first web
     * view exists, so it should run before any _loadUrl.
     */
    public static void Init() {
        CookieManager.setAcceptFileSchemeCookies(true);
    }

    /**
     * Runs on the UI thread, posted there by loadUrl and loadData, and rebuilds everything on each
     * load. It tears down the old overlays, handler, layout and web view, then configures a new
     * WebView from the param, wraps it in a new layout and attaches listeners and clients. Only
     * then does it load the data or URL. Options changed on the param afterwards apply only from
     * the next load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void _loadUrl(final WebViewParam param) {
        // Both overlays detach themselves through param.layout, so they have to go before
        // destroyLayout sets it to null.
        param.buttonView.destroy(param);
        param.loadingView.destroy(param);
        param.closeLoadingHandler();
        param.destroyLayout();
        // Handles the back key. If back navigation and the back key are both enabled, it steps
        // back through history while it can and otherwise falls through to default handling. Any
        // back press removes the loading overlay and cancels its timer, even when history is not
        // used.
        WebView webView = new WebView(Device.getActivity()) {
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    param.loadingView.destroy(param);
                    param.closeLoadingHandler();
                    if (Device.getActivity().getWindow().getDecorView().getRootView() != null && param.enableBackOrForward && param.enableBackKey && param.webview != null) {
                        if (!param.webview.canGoBack()) {
                            return super.onKeyDown(keyCode, event);
                        }
                        param.webview.goBack();
                        return true;
                    }
                }
                return super.onKeyDown(keyCode, event);
            }
        };
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Set before createLayout, which puts param.webview into the new layout tree.
        param.webview = webView;
        // The custom colour applies to one load only: the flag is cleared here, so the next load
        // is transparent unless setBackgroundColor is called again. onPageFinished also resets the
        // view to transparent, so the colour shows only while the first page is loading.
        if (param.isSetBackgroundColor) {
            param.isSetBackgroundColor = false;
            webView.setBackgroundColor(param.backgroundColor);
        } else {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
        webView.setHorizontalScrollBarEnabled(param.enableHScroll);
        webView.setVerticalScrollBarEnabled(param.enableVScroll);
        if (param.enableRefresh) {
            webView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        if (param.layerHardware) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        WebSettings ws = webView.getSettings();
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        // With the cache on, app cache files go in the app-private "cache" directory and normal
        // cache rules apply. With it off, every request bypasses the cache.
        if (param.enableCache) {
            ws.setAppCacheEnabled(true);
            ws.setAppCachePath(Device.getActivity().getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
            ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            ws.setAppCacheEnabled(false);
            ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        if (param.zoom) {
            // Pinch zoom is allowed but the on-screen zoom buttons stay hidden.
            ws.setSupportZoom(true);
            ws.setBuiltInZoomControls(true);
            ws.setDisplayZoomControls(false);
        } else {
            ws.setSupportZoom(false);
        }
        // Script has to run for the bridge to work. The two objects become the page globals
        // lanveria_webview and log, which the helpers added by inject call.
        ws.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(param.jsObj, "lanveria_webview");
        webView.addJavascriptInterface(param.jsLog, "log");
        // The page is laid out by its own viewport width and first shown zoomed out to fit the
        // view.
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        ws.setDefaultTextEncodingName("UTF-8");
        if (Build.VERSION.SDK_INT >= 16) {
            ws.setAllowFileAccessFromFileURLs(true);
            ws.setAllowUniversalAccessFromFileURLs(true);
        }
        // Network type is read once, at build time. For example, flag 1 on mobile data blocks
        // network images for this load, and flag 1 on Wi-Fi loads them. A later switch of network
        // does not change the setting.
        if (!(param.loadImageFlag == WebViewImpl.LOAD_IMAGE_ALL || NetworkInfoImpl.NETWORK_TYPE_WIFI == NetworkInfoImpl.getNetworkType())) {
            ws.setBlockNetworkImage(true);
        }
        // createLayout must run first, because both overlay create methods do nothing while
        // param.layout is null. The loading overlay is added after the button, so it is drawn on
        // top.
        param.createLayout();
        param.buttonView.create(param);
        param.loadingView.create(param);
        // Kept in the param so destroyLayout can remove it. When refresh is on, the swipe gesture
        // is enabled only while the page is scrolled to the very top. Lower down, a downward drag
        // scrolls the page instead of starting a refresh.
        webView.getViewTreeObserver().addOnScrollChangedListener(param.scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (param.enableRefresh && param.swipeLayout != null) {
                    if (param.webview.getScrollY() == 0) {
                        param.swipeLayout.setEnabled(true);
                    } else {
                        param.swipeLayout.setEnabled(false);
                    }
                }
            }
        });
        // Detects the soft keyboard closing from changes in the visible window height. The first
        // layout sets the baseline. After that, each height change is checked: if the covered part
        // is at most a quarter of the root view, the page is told. Example: root 2000, visible
        // height goes to 1900; 100 ≤ 500, so keyboardHide runs. A change to 1200 gives 800 > 500,
        // so nothing is sent, but the baseline still moves.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(param.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private int usableHeightPrevious = -1;

            private int computeUsableHeight() {
                if (param.webview != null) {
                    Rect r = new Rect();
                    param.webview.getWindowVisibleDisplayFrame(r);
                    return r.bottom - r.top;
                }
                // Once the web view is gone, this returns the last height. onGlobalLayout then
                // sees no change and never reaches param.webview.
                return this.usableHeightPrevious;
            }

            @Override
            public void onGlobalLayout() {
                int usableHeightNow = computeUsableHeight();
                if (-1 == this.usableHeightPrevious) {
                    this.usableHeightPrevious = usableHeightNow;
                }
                if (usableHeightNow != this.usableHeightPrevious) {
                    // Only reached when the height changed, which computeUsableHeight allows only
                    // while param.webview is non-null.
                    int rootHeight = param.webview.getRootView().getHeight();
                    // keyboard counts as hidden when at most a quarter of the root view is covered
                    if (rootHeight - usableHeightNow <= rootHeight / 4) {
                        param.jsObj.keyboardHide();
                    }
                    this.usableHeightPrevious = usableHeightNow;
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Any custom background set at build time is dropped here once a page has
                // finished.
                view.setBackgroundColor(Color.TRANSPARENT);
                // With back navigation off, history is cleared after each page, so canGoBack stays
                // false.
                if (!param.enableBackOrForward) {
                    webView.clearHistory();
                }
                // A new document loses the script added for the previous one, so the helpers are
                // injected again after every page. The page can use native_call and the other
                // helpers only from this point on.
                param.jsObj.inject();
                // The loading overlay goes at once, or loadingCloseTimeout ms later. The success
                // event is sent after inject, so native code hears of it once the helpers exist.
                param.closeLoadingWithTimeout();
                if (view.getVisibility() == View.VISIBLE) {
                    view.requestFocus();
                }
                WebViewImpl.onWebViewEvent(param.id, WebViewImpl.EVENT_LOAD_SUCCESS);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                param.closeLoadingWithTimeout();
                WebViewImpl.onWebViewEvent(param.id, WebViewImpl.EVENT_LOAD_FAILED);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // a certificate problem stops the page; the dialog tells the user why
                AlertDialog.Builder builder = new AlertDialog.Builder(Device.getActivity());
                String message = "SSL Certificate error.";
                // Only the primary error picks the text. Any code not listed, such as an invalid
                // date, keeps the generic message.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message + " The page cannot be opened.");
                // The dialog's only button answers the handler with cancel, so the request never
                // proceeds.
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.create().show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // The custom-view callbacks do nothing, so requests for a full-screen view such as
            // video get no view.
            public void onShowCustomView(View view, CustomViewCallback callback) {
            }

            public void onHideCustomView() {
            }

            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Console output goes to logcat under the tag "Device" at the matching level, with
                // source and line added. Returning false leaves default console handling in place.
                String message = String.format("%s source(%s) line(%d)", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
                switch (consoleMessage.messageLevel()) {
                    case DEBUG:
                        Log.d("Device", message);
                        break;
                    case ERROR:
                        Log.e("Device", message);
                        break;
                    case TIP:
                        Log.v("Device", message);
                        break;
                    case WARNING:
                        Log.w("Device", message);
                        break;
                    case LOG:
                        Log.i("Device", message);
                        break;
                }
                return false;
            }
        });
        // Non-empty data takes priority. It is loaded with url as the base for relative links, and
        // the null MIME type means text/html. loadUrl sets data to "" to choose the URL branch. A
        // param fresh from create has null data, so one of the two load methods must run first.
        if (0 < param.data.length()) {
            webView.loadDataWithBaseURL(param.url, param.data, null, "utf-8", null);
        } else {
            webView.loadUrl(param.url);
        }
    }

    /**
     * Safe to call from any thread; the call is posted to the UI thread, where web views must be
     * used. The bytes are decoded with the platform default charset.
     */
    public static void callJs(final WebViewParam param, final String method, final byte[] data) {
        Device.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                param.jsObj.callJs(method, new String(data));
            }
        });
    }

    /**
     * Removes the overlays, cancels the loading timer and destroys the layout and web view. The
     * param itself stays usable, and a later loadUrl builds everything again.
     */
    public static void close(final WebViewParam param) {
        Device.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                param.loadingView.destroy(param);
                param.closeLoadingHandler();
                param.buttonView.destroy(param);
                param.destroyLayout();
            }
        });
    }

    /**
     * Returns a new param with its id and pixel rectangle. createLayout turns the rectangle into
     * margins measured from the screen size. Options should be set after this and before the first
     * load.
     */
    public static WebViewParam create(int id, int x, int y, int width, int height) {
        WebViewParam param = s_Impl.createParam();
        param.id = id;
        param.x = x;
        param.y = y;
        param.width = width;
        param.height = height;
        return param;
    }

    /**
     * Like the other enable and config setters below, this only stores the value. _loadUrl reads
     * it, so it takes effect on the next loadUrl or loadData.
     */
    public static void enableBackKey(WebViewParam param, boolean enable) {
        param.enableBackKey = enable;
    }

    public static void enableBackOrForward(WebViewParam param, boolean enable) {
        param.enableBackOrForward = enable;
    }

    public static void enableCache(WebViewParam param, boolean enable) {
        param.enableCache = enable;
    }

    /**
     * btnPosition should be one of the TOP_ constants. w and h set both the button box and the
     * padding around the page and the button. The image is read from path each time the button is
     * built.
     */
    public static void enableCloseButton(WebViewParam param, int btnPosition, String path, int w, int h) {
        param.closeBtnPos = btnPosition;
        param.closeBtnImageFile = path;
        param.closeBtnW = w;
        param.closeBtnH = h;
    }

    public static void enableLoadImage(WebViewParam param, int flag) {
        param.loadImageFlag = flag;
    }

    /**
     * timeout is the delay in ms, after a page finishes or fails, before the overlay is removed. A
     * value of zero or less removes it at once. The image spins and text is shown beside it when
     * text is non-empty.
     */
    public static void enableLoadingDialog(WebViewParam param, String path, int w, int h, String text, int timeout) {
        param.hasLoadingBar = true;
        param.loadingBarImageFile = path;
        param.loadingBarImageW = w;
        param.loadingBarImageH = h;
        param.loadingBarText = text;
        param.loadingCloseTimeout = timeout;
    }

    /**
     * Turns on pull-to-refresh for this param. The texts and icons are kept for the header view
     * that createLayout builds from the param.
     */
    public static void enableRefresh(WebViewParam param, String txtUp, String txtDown, String icoUp, String icoDown, int w, int h, String subTitle) {
        param.enableRefresh = true;
        param.refreshTitleUp = txtUp;
        param.refreshTitleDown = txtDown;
        param.refreshImageUp = icoUp;
        param.refreshImageDown = icoDown;
        param.refreshImageW = w;
        param.refreshImageH = h;
        param.refreshSubTitle = subTitle;
    }

    /**
     * Controls whether the scroll bars are drawn. The defaults are vertical only.
     */
    public static void enableScrollBar(WebViewParam param, boolean hEnabled, boolean vEnabled) {
        param.enableHScroll = hEnabled;
        param.enableVScroll = vEnabled;
    }

    /**
     * The bytes are decoded with the default charset. baseUrl becomes param.url, used as the base
     * and origin for the data. Both fields are set on the calling thread before _loadUrl is
     * posted.
     */
    public static void loadData(final WebViewParam param, byte[] data, String baseUrl) {
        param.data = new String(data);
        param.url = baseUrl;
        Device.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebViewImpl._loadUrl(param);
            }
        });
    }

    /**
     * Setting data to "" makes _loadUrl take the URL branch.
     */
    public static void loadUrl(final WebViewParam param, String url) {
        param.data = "";
        param.url = url;
        Device.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebViewImpl._loadUrl(param);
            }
        });
    }

    /**
     * Implemented in native code. onWebViewEvent and onJsCall call these only from runnables on
     * the render thread.
     */
    static native void nativeEvent(int id, int event);

    static native void nativeJsCall(int id, byte[] data);

    /**
     * Reached from the bridge's call method, which the web view runs on its own background thread.
     * The string becomes bytes in the default charset before it is posted to the render thread.
     */
    private static void onJsCall(final int id, String data) {
        final byte[] bytes = data.getBytes();
        Device.getInstance().runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                WebViewImpl.nativeJsCall(id, bytes);
            }
        });
    }

    /**
     * Callers are on the UI thread, the bridge thread or a touch handler, so the event is queued
     * for the render thread instead of being sent directly.
     */
    public static void onWebViewEvent(final int id, final int cmd) {
        Device.getInstance().runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                WebViewImpl.nativeEvent(id, cmd);
            }
        });
    }

    /**
     * Stored for the next load only; see the flag handling in _loadUrl.
     */
    public static void setBackgroundColor(final WebViewParam param, int color) {
        param.isSetBackgroundColor = true;
        param.backgroundColor = color;
    }

    /**
     * Does nothing until a load has built the layout. The four values become Rect left, top, right
     * and bottom in the web view's own coordinates. The clip is not stored, so a new load starts
     * unclipped.
     */
    public static void setClipRect(final WebViewParam param, final boolean use, final int x, final int y, final int w, final int h) {
        Device.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (param.layout != null && param.webview != null) {
                    if (use) {
                        ViewCompat.setClipBounds(param.webview, new Rect(x, y, w, h));
                    } else {
                        ViewCompat.setClipBounds(param.webview, null);
                    }
                }
            }
        });
    }

    public static void setConfig(final WebViewParam param, boolean layerHardware, boolean zoom) {
        param.layerHardware = layerHardware;
        param.zoom = zoom;
    }

    /**
     * The new rectangle is stored at once. If a layout exists, the UI thread then recomputes its
     * margins, rebuilds the loading overlay only if it is showing, and rebuilds the close button,
     * whose padding depends on width and height. Before the first load it only stores.
     */
    public static void setRect(final WebViewParam param, int x, int y, int width, int height) {
        param.x = x;
        param.y = y;
        param.width = width;
        param.height = height;
        Device.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                param.resetLayout();
                param.loadingView.reset(param);
                param.buttonView.destroy(param);
                param.buttonView.create(param);
            }
        });
    }

    /**
     * INVISIBLE keeps the view's space in the layout. Hiding also pauses the web view, and showing
     * it resumes it. Does nothing before a layout exists.
     */
    public static void setVisible(final WebViewParam param, final boolean visible) {
        Device.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (param.layout != null) {
                    param.layout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                    if (param.webview != null) {
                        if (visible) {
                            param.webview.onResume();
                        } else {
                            param.webview.onPause();
                        }
                    }
                }
            }
        });
    }

    /**
     * Factory used by the WebViewParam constructor; createJS is used by its field initialiser.
     */
    public ButtonView createButtonView() {
        return new ButtonView();
    }

    public JsInterface createJS(WebViewParam param) {
        return new JsInterface(param);
    }

    public LoadingView createLoadingView() {
        return new LoadingView();
    }

    public WebViewParam createParam() {
        return new WebViewParam();
    }

    /**
     * Holds at most one close-button layer. create does nothing when a layer already exists, when
     * no position is set (closeBtnPos ≤ 0) or when there is no layout. destroy can be called any
     * number of times.
     */
    public class ButtonView {
        private FrameLayout rootLayout = null;

        public ButtonView() {
        }

        public void create(final WebViewParam param) {
            if (0 < param.closeBtnPos && this.rootLayout == null && param.layout != null) {
                this.rootLayout = new FrameLayout(Device.getActivity());
                this.rootLayout.setBackgroundColor(Color.TRANSPARENT);
                final ImageView btnClose = new ImageView(Device.getActivity());
                btnClose.setImageDrawable(Drawable.createFromPath(param.closeBtnImageFile));
                // Padding pushes the image into a corner of the param's rectangle. Example, top
                // right with width 600, height 400 and an 80x80 button: left padding 520 and
                // bottom padding 320 leave a box from x 520 to 600 and y 0 to 80. The left
                // positions put the 520 on the right instead.
                if (WebViewImpl.TOP_LEFT != param.closeBtnPos && WebViewImpl.TOP_LEFT_INNER != param.closeBtnPos) {
                    this.rootLayout.setPadding(param.width - param.closeBtnW, 0, 0, param.height - param.closeBtnH);
                } else {
                    this.rootLayout.setPadding(0, 0, param.width - param.closeBtnW, param.height - param.closeBtnH);
                }
                // Tints the button grey while pressed. Release sends the close event even if the
                // finger has moved off the button. Returning true for every action keeps the whole
                // gesture on the button.
                btnClose.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                btnClose.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                                return true;
                            case MotionEvent.ACTION_UP:
                                btnClose.setColorFilter(null);
                                WebViewImpl.onWebViewEvent(param.id, WebViewImpl.EVENT_CLOSE);
                                return true;
                            case MotionEvent.ACTION_MOVE:
                            default:
                                return true;
                            case MotionEvent.ACTION_CANCEL:
                                btnClose.setColorFilter(null);
                                return true;
                        }
                    }
                });
                this.rootLayout.addView(btnClose);
                param.layout.addView(this.rootLayout);
            }
        }

        public void destroy(WebViewParam param) {
            if (this.rootLayout != null) {
                if (param.layout != null) {
                    param.layout.removeView(this.rootLayout);
                }
                this.rootLayout = null;
            }
        }
    }

    /**
     * Exposed to the page as lanveria_webview. Only the annotated methods, call, close,
     * close_keyboard and close_loading, can be called from script. callJs, inject and keyboardHide
     * are used from the Java side.
     */
    public class JsInterface {
        private WebViewParam param = null;

        public JsInterface(WebViewParam param) {
            this.param = param;
        }

        @JavascriptInterface
        public void call(String data) {
            WebViewImpl.onJsCall(this.param.id, data);
        }

        /**
         * Builds a javascript: call to the named page function. Null or empty data becomes ('').
         * Any other data is turned into a JS string literal by JSONObject.quote, so "hi" with
         * quotes becomes "\"hi\"". The method name is inserted as given. Does nothing without a
         * web view or a method name.
         */
        public void callJs(String method, String data) {
            String code;
            if (this.param.webview != null && method != null && 0 < method.length()) {
                if (data == null || data.length() == 0) {
                    code = "javascript:" + method + "('');";
                } else {
                    code = "javascript:" + method + "(" + JSONObject.quote(data) + ")";
                }
                // From API 19, evaluateJavascript runs the script without navigating. Older
                // versions get the javascript: URL through loadUrl.
                if (Build.VERSION.SDK_INT >= 19) {
                    this.param.webview.evaluateJavascript(code, null);
                } else {
                    this.param.webview.loadUrl(code);
                }
            }
        }

        @JavascriptInterface
        public void close() {
            // Sends the same event as the close button. The view remains until close(param) or a
            // new load removes it.
            WebViewImpl.onWebViewEvent(this.param.id, WebViewImpl.EVENT_CLOSE);
        }

        @JavascriptInterface
        public void close_keyboard() {
            // Bridge calls arrive off the UI thread, so the work is posted there. Hiding needs the
            // decor view's window token, so nothing happens while the window is not attached.
            Device.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) Device.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    IBinder windowToken = Device.getActivity().getWindow().getDecorView().getWindowToken();
                    if (windowToken != null) {
                        imm.hideSoftInputFromWindow(windowToken, 0);
                    }
                }
            });
        }

        @JavascriptInterface
        public void close_loading() {
            // Lets the page remove the overlay early. It also cancels the timed removal so that no
            // later message fires for this load.
            Device.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsInterface.this.param.loadingView.destroy(JsInterface.this.param);
                    JsInterface.this.param.closeLoadingHandler();
                }
            });
        }

        /**
         * Defines five global helpers by adding a script element to the page head. The helper
         * source sits inside a single-quoted JS string, so it must contain no single quotes. It
         * expects param.webview to be set, which it is when onPageFinished calls this.
         */
        public void inject() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("function native_call(stringData){lanveria_webview.call(stringData);} ");
            stringBuilder.append("function native_close(){lanveria_webview.close();} ");
            stringBuilder.append("function native_log(stringData){log.info(stringData);} ");
            stringBuilder.append("function native_close_loading(){lanveria_webview.close_loading();} ");
            stringBuilder.append("function native_close_keyboard(){lanveria_webview.close_keyboard();} ");
            String code = "javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var script = document.createElement('script');script.type = 'text/javascript';script.innerHTML = '" + stringBuilder.toString() + "';parent.appendChild(script);})()";
            if (Build.VERSION.SDK_INT >= 19) {
                this.param.webview.evaluateJavascript(code, null);
            } else {
                this.param.webview.loadUrl(code);
            }
        }

        public void keyboardHide() {
            String code;
            if (this.param.webview != null) {
                // Calls the page's optional native_on_keyboard_hide only when it is defined as a
                // function, so pages without it raise no error.
                code = "javascript:if (typeof native_on_keyboard_hide !== 'undefined' && typeof native_on_keyboard_hide === 'function') native_on_keyboard_hide();";
                if (Build.VERSION.SDK_INT >= 19) {
                    this.param.webview.evaluateJavascript(code, null);
                } else {
                    this.param.webview.loadUrl(code);
                }
            }
        }
    }

    /**
     * Exposed to the page as log. Each method writes to logcat under the tag "webview", and the
     * injected native_log helper uses info.
     */
    public class JsLog {
        public JsLog() {
        }

        @JavascriptInterface
        public void debug(String message) {
            Log.d("webview", message);
        }

        @JavascriptInterface
        public void error(String message) {
            Log.e("webview", message);
        }

        @JavascriptInterface
        public void info(String message) {
            Log.i("webview", message);
        }

        @JavascriptInterface
        public void warn(String message) {
            Log.w("webview", message);
        }
    }

    /**
     * Overlay the size of the param's rectangle, with a centred image spinning once per second
     * without end and optional text beside it. create does nothing while a layer exists or before
     * the layout is built.
     */
    public class LoadingView {
        private RelativeLayout rootLayout = null;

        public LoadingView() {
        }

        public void create(WebViewParam param) {
            if (this.rootLayout == null && param.layout != null) {
                this.rootLayout = new RelativeLayout(Device.getActivity());
                this.rootLayout.setLayoutParams(new ViewGroup.LayoutParams(param.width, param.height));
                this.rootLayout.setBackgroundColor(Color.TRANSPARENT);
                param.layout.addView(this.rootLayout);
                LinearLayout linearLayout = new LinearLayout(Device.getActivity());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                linearLayout.setLayoutParams(params);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setBackgroundColor(Color.TRANSPARENT);
                linearLayout.setGravity(Gravity.CENTER);
                this.rootLayout.addView(linearLayout);
                // Decoded from the file on every create. If the file cannot be decoded,
                // createFromPath gives null and the image view stays empty.
                Drawable drawable = Drawable.createFromPath(param.loadingBarImageFile);
                ImageView progress = new ImageView(Device.getActivity());
                progress.setLayoutParams(new ViewGroup.LayoutParams(param.loadingBarImageW, param.loadingBarImageH));
                progress.setImageDrawable(drawable);
                RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setDuration(1000L);
                progress.setAnimation(rotateAnimation);
                progress.startAnimation(rotateAnimation);
                linearLayout.addView(progress);
                if (param.loadingBarText != null && 0 < param.loadingBarText.length()) {
                    TextView loadingText = new TextView(Device.getActivity());
                    loadingText.setText(param.loadingBarText);
                    loadingText.setTextAppearance(Device.getActivity(), android.R.style.TextAppearance_Medium);
                    linearLayout.addView(loadingText);
                }
            }
        }

        public void destroy(WebViewParam param) {
            if (this.rootLayout != null) {
                if (param.layout != null) {
                    param.layout.removeView(this.rootLayout);
                }
                this.rootLayout = null;
            }
        }

        /**
         * Rebuilds only while the overlay is showing, so setRect never brings back an overlay that
         * was already dismissed.
         */
        public void reset(WebViewParam param) {
            if (this.rootLayout != null) {
                destroy(param);
                create(param);
            }
        }
    }

    /**
     * Per-view state. It holds the options set before a load and the live views, listeners and
     * timer built by _loadUrl. The view fields should only be touched on the UI thread.
     */
    public class WebViewParam {
        public ButtonView buttonView;
        public int closeBtnH;
        public String closeBtnImageFile;
        public int closeBtnW;
        public String data;
        public int height;
        public int id;
        public LoadingView loadingView;
        public String loadingBarImageFile;
        public int loadingBarImageH;
        public int loadingBarImageW;
        public String loadingBarText;
        public String refreshImageDown;
        public int refreshImageH;
        public String refreshImageUp;
        public int refreshImageW;
        public String refreshSubTitle;
        public String refreshTitleDown;
        public String refreshTitleUp;
        public String url;
        public int width;
        public int x;
        public int y;
        /**
         * -1 means no close button; ButtonView needs a value above zero.
         */
        public int closeBtnPos = -1;
        public boolean hasLoadingBar = false;
        public boolean enableCache = false;
        public boolean enableBackOrForward = false;
        public boolean enableBackKey = false;
        public boolean enableVScroll = true;
        public boolean enableHScroll = false;
        public int backgroundColor = 0;
        public boolean isSetBackgroundColor = false;
        public int loadImageFlag = WebViewImpl.LOAD_IMAGE_ALL;
        public int loadingCloseTimeout = 0;
        public boolean enableRefresh = false;
        public WebView webview = null;
        // added to the window's observer with the web view, so taken off when it goes
        public ViewTreeObserver.OnScrollChangedListener scrollListener = null;
        public ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
        public FrameLayout layout = null;
        public FrameLayout childLayout = null;
        public SwipeRefreshLayout swipeLayout = null;
        /**
         * Built once with the param and added to every new web view, so the bridge keeps its id
         * and param across loads.
         */
        public JsInterface jsObj = WebViewImpl.this.createJS(this);
        public JsLog jsLog = new JsLog();
        /**
         * Pending delayed removal of the loading overlay, or null when none is queued.
         */
        public Handler handler = null;
        public boolean layerHardware = false;
        public boolean zoom = false;

        public WebViewParam() {
            this.loadingView = WebViewImpl.this.createLoadingView();
            this.buttonView = WebViewImpl.this.createButtonView();
        }

        /**
         * Cancels the queued removal (message 0) and forgets the handler. It does not remove the
         * overlay; callers do that themselves.
         */
        public void closeLoadingHandler() {
            if (this.handler != null) {
                this.handler.removeMessages(0);
                this.handler = null;
            }
        }

        /**
         * A timeout of zero or less removes the overlay at once. Otherwise a Handler bound to the
         * calling thread's looper removes it after that many ms; for example, 1500 removes it 1.5
         * s after the page finishes. Callers are UI callbacks, so the removal runs on the UI
         * thread.
         */
        public void closeLoadingWithTimeout() {
            if (this.loadingCloseTimeout <= 0) {
                this.loadingView.destroy(this);
                return;
            }
            this.handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    WebViewParam.this.loadingView.destroy(WebViewParam.this);
                    WebViewParam.this.handler = null;
                }
            };
            this.handler.sendEmptyMessageDelayed(0, this.loadingCloseTimeout);
        }

        /**
         * Builds the view tree only when none exists, and needs webview to be set already. With
         * refresh on, the web view is first wrapped in the swipe layout, and that wrapper is what
         * goes into the frame below.
         */
        public void createLayout() {
            if (this.layout == null) {
                if (this.enableRefresh) {
                    this.swipeLayout = new SwipeRefreshLayout(Device.getActivity());
                    this.swipeLayout.hideColorProgressBar();
                    final HeaderView headerView = HeaderView.create(this);
                    this.swipeLayout.setHeadView(headerView);
                    // The header gets update(true) while it is being pulled and update(false) once
                    // a release would refresh. On refresh, the swipe ends on the next turn of the
                    // looper and the refresh event goes to native code; the page itself is not
                    // reloaded here.
                    this.swipeLayout.setOnPullListener(new OnPullListener() {
                        @Override
                        public void onCanRefreshing(View headView) {
                            ((HeaderView) headView).update(false);
                        }

                        @Override
                        public void onPulling(View headView) {
                            ((HeaderView) headView).update(true);
                        }

                        @Override
                        public void onRefreshing(View headView) {
                            final HeaderView view = (HeaderView) headView;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    WebViewParam.this.swipeLayout.setRefreshing(false);
                                    WebViewImpl.onWebViewEvent(view.param.id, WebViewImpl.EVENT_REFRESH);
                                }
                            }, 0);
                        }
                    });
                    this.swipeLayout.addView(this.webview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                this.layout = new FrameLayout(Device.getActivity());
                this.layout.setBackgroundColor(Color.TRANSPARENT);
                DisplayMetrics dm = Device.getActivity().getResources().getDisplayMetrics();
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // Margins cut the rectangle out of the full display size. Example: display
                // 1080x1920 with x 40, y 100, width 1000 and height 1600 gives margins 40, 100, 40
                // and 220, so the MATCH_PARENT frame comes out 1000 by 1600 at (40, 100).
                flp.setMargins(this.x, this.y, (screenWidth - this.width) - this.x, (screenHeight - this.height) - this.y);
                Device.getActivity().addContentView(this.layout, flp);
                // For TOP_LEFT and TOP_RIGHT, an inner frame padded by half the button on every
                // side insets the page. An 80x80 button leaves a 40 px margin all round, so the
                // button overlaps the page's corner.
                if (WebViewImpl.TOP_LEFT != this.closeBtnPos && WebViewImpl.TOP_RIGHT != this.closeBtnPos) {
                    if (this.enableRefresh) {
                        this.layout.addView(this.swipeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {
                        this.layout.addView(this.webview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                } else {
                    this.childLayout = new FrameLayout(Device.getActivity());
                    this.childLayout.setBackgroundColor(Color.TRANSPARENT);
                    this.childLayout.setPadding(this.closeBtnW / 2, this.closeBtnH / 2, this.closeBtnW / 2, this.closeBtnH / 2);
                    this.layout.addView(this.childLayout);
                    if (this.enableRefresh) {
                        this.childLayout.addView(this.swipeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {
                        this.childLayout.addView(this.webview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }
            }
        }

        /**
         * Order matters here. The listeners come off the observer while the web view is still
         * usable. The frame is taken out of its parent and emptied before the web view is
         * destroyed. Every view field is then nulled, so createLayout and the overlays can run
         * again. It relies on the frame still having the parent createLayout gave it.
         */
        public void destroyLayout() {
            if (this.layout != null) {
                this.webview.getViewTreeObserver().removeOnScrollChangedListener(this.scrollListener);
                this.webview.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
                ((ViewGroup) this.layout.getParent()).removeView(this.layout);
                this.layout.removeAllViews();
                this.webview.setVisibility(View.GONE);
                this.webview.destroy();
                this.webview = null;
                this.layout = null;
                this.swipeLayout = null;
                this.childLayout = null;
            }
        }

        /**
         * Applies a new rectangle to the existing frame with the same margin rule as createLayout
         * and refreshes the inner padding. It does not rebuild the tree, so a change to
         * enableRefresh or closeBtnPos needs a new load.
         */
        public void resetLayout() {
            if (this.layout != null) {
                DisplayMetrics dm = Device.getActivity().getResources().getDisplayMetrics();
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) this.layout.getLayoutParams();
                if (flp != null) {
                    flp.setMargins(this.x, this.y, (screenWidth - this.width) - this.x, (screenHeight - this.height) - this.y);
                    this.layout.setLayoutParams(flp);
                }
                if (this.childLayout != null) {
                    this.childLayout.setPadding(this.closeBtnW / 2, this.closeBtnH / 2, this.closeBtnW / 2, this.closeBtnH / 2);
                }
            }
        }
    }
}
