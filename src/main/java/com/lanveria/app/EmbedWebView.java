/*
 * Shows a web page inside a rectangle over the game screen, with a back button laid over it and an
 * optional loading box, and reports its state to the Lua side. newWebView reads position, size,
 * URL and user fields from JSON, builds the WebView inside a padded FrameLayout, and wires a
 * WebHanlder bridge and a WebViewClient. Page-finished and page-error callbacks report to Lua
 * through setWebState, and back navigation goes through goBackWebView. The WebView is held in a
 * static field, so every caller works on the one view that the last newWebView built, until
 * delView destroys it.
 */
package com.lanveria.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.enginelnbenxiqp.main.Game;
import com.lanveria.enginelnbenxiqp.main.GameActivity;
import com.lanveria.enginelnbenxiqp.main.R;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.NetworkUtil;

import java.lang.reflect.Method;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EmbedWebView{
	/**
	 * Screen size in pixels, refreshed by regetScreenSize; the padding math in newWebView and
	 * changeWebViewPosAndSize uses it to turn a rectangle into right and bottom padding.
	 */
	public static int mScreenWidth ;
	public static int mScreenHeight;
	/**
	 * Built when the class loads, so GameActivity.mActivity must already be set; init reads its
	 * window manager to get the screen size.
	 */
	public static EmbedWebView instance = new EmbedWebView();
	private  static WebView mWebView = null;
	/** 内部LayOut， 用于放置webview */ 
	private FrameLayout mInnerlayout;
	
	private WebHanlder mWebHanlder;

    /**
     * Prefix of links that are handed to the system as intents instead of being loaded in the
     * view.
     */
    public static String lanveriaSchemes="lanveria://ddz/";
	/**
	 * State codes sent to Lua through setWebState as the "state" field of the onWebState event.
	 */
	public static int STATE_FINISHED = 1;
	public static int STATE_ERROR = 2;
	
	private void regetScreenSize(AppActivity appactivity)
	{
        Display dDisplay =appactivity.getWindowManager().getDefaultDisplay();
        mScreenWidth = dDisplay.getWidth();
        mScreenHeight = dDisplay.getHeight();
	}
	
	public EmbedWebView()
	{
		init(GameActivity.mActivity);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void newWebView(String jsonstr)
	{	// 新建webview的时候再重新获取一下当前activity的宽高
		regetScreenSize(GameActivity.mActivity);
		// 初始化webview时，获取传过来的坐标参数
		int x=0,y=0,w=0,h=0,bx=0,by=0;
		String url=null;
		String tip=null;
		int mid = 0;
		long money = 0;
		try {
			JSONObject json = new JSONObject(jsonstr);
			x = json.getInt("x");
			y = json.getInt("y");
			w = json.getInt("w");
			h = json.getInt("h");
			bx = json.getInt("bx");
			by = json.getInt("by");
			json.getInt("bw");
			json.getInt("bh");
			url = json.getString("url");
			tip = json.getString("tip");
			mid = json.getInt("mid");
			money = json.getLong("money");
			try {
				// isNeedLoading is optional and defaults to 1, which turns on the loading box here
				// and on each page start.
				isNeedLoading = json.getInt("isNeedLoading");
			} catch (JSONException e) {
				e.printStackTrace();
				isNeedLoading = 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// 自定义webview：返回键交给GLView处理，并防止连续点击
		mWebView = new WebView(GameActivity.mActivity) {
			private long lastTime = 0;
			
			@Override
			public boolean onKeyDown(int keyCode , KeyEvent event){
				if(keyCode == KeyEvent.KEYCODE_BACK && GameActivity.mActivity.mGLView!=null){
			    	GameActivity.mActivity.mGLView.onKeyDown(keyCode,event);
					return true;
				}
				return super.onKeyDown(keyCode, event);
			}
			
			@Override
			public boolean onTouchEvent(MotionEvent evt) {
				if (evt.getAction() == MotionEvent.ACTION_DOWN){
		            long currentTime = System.currentTimeMillis();
		            if(currentTime - lastTime < 500){//此处执行防连续点击功能
		                return false;
		            }
		            lastTime = currentTime;
		        }
				return super.onTouchEvent(evt);
			}
		};
		
		// 缓存设置
		WebSettings settings = mWebView.getSettings();
		settings.setDomStorageEnabled(true);
		String dir = GameActivity.mActivity.getApplicationContext().getDir(
				"cache", Context.MODE_PRIVATE).getPath();
		settings.setAppCachePath(dir);
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		// 在GameActivity的内容层上添加一个容器，
		// 把webview加在上面，单独设置他的位置和大小
		mInnerlayout = new FrameLayout(GameActivity.mActivity);  
		mInnerlayout.addView(mWebView, new ViewGroup.LayoutParams(  
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The back button is 93×93 pixels at margins bx, by. FrameLayout places children inside
		// its padding, so these offsets count from the web area's top-left corner, not from the
		// screen's.
		btn = new ImageButton(GameActivity.mActivity);
		// 按钮大小93*93
		FrameLayout.LayoutParams btnParms = new FrameLayout.LayoutParams( 93, 93);
		btnParms.leftMargin = bx;
		btnParms.topMargin = by;
		
		// 按钮背景
		btn.setBackgroundResource(R.drawable.back_btn);
		// 默认不可见
		btn.setVisibility(View.INVISIBLE);
		mInnerlayout.addView(btn, btnParms);
		// 按钮点击事件处理 返回webview
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBackWebView();
			}
		});
		// Turns the x, y, w, h rectangle into padding. On a 1280×720 screen with x=100, y=50,
		// w=800, h=500, the padding is left 100, top 50, right 1280-800-100=380 and bottom
		// 720-500-50=170, leaving an 800×500 view at (100,50).
		mInnerlayout.setPadding(x, y, mScreenWidth-w-x, mScreenHeight-h-y);
		
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		GameActivity.mActivity.addContentView(mInnerlayout, lParams);
		if (isNeedLoading == 1) {
			showLoading(tip);
		}
		
		// 隐藏水平滚动条
		mWebView.setHorizontalScrollBarEnabled(false);
		// 透明背景
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// 禁止webview拖动阴影
		try {
			// Called by reflection, so any failure is only logged and the view keeps the default
			// overscroll effect.
			Method method = mWebView.getClass().getMethod(
					"setOverScrollMode", Integer.TYPE);
			method.invoke(mWebView, View.OVER_SCROLL_NEVER);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        settings = mWebView.getSettings();//webview属性设置
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        // With no network, cached pages are used when present, so earlier pages can still open
        // offline.
        if (NetworkUtil.isNetworkAvailable(GameActivity.mActivity)) {
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
          
        // The bridge must be added after mWebView exists, because addJSInterface reads the view
        // through getWebView and does nothing when it is null. It must also come before loadUrl so
        // the first page sees df_interface.
        mWebHanlder = new WebHanlder(GameActivity.mActivity, this);
        mWebHanlder.setMid(mid);
        mWebHanlder.setMoney(money);
        mWebHanlder.addJSInterface();
        
        mWebView.setWebViewClient(new WebViewClient() {

        	@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
					// Re-sends the POST data without asking when a form page is reloaded.
					resend.sendToTarget();
				
			}
        	
        	@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideLoading();
				if (view.getVisibility() == View.VISIBLE) {
					view.requestFocus();
				}
        		Log.v("Emweb", "succes");
        		// Sent on every finished page load, including each in-page navigation.
        		setWebState(STATE_FINISHED);
			}
        	
			public void onPageStarted(WebView view, String url, Bitmap favicon){
				super.onPageStarted(view, url, favicon);
				if (isNeedLoading == 1) {
					// showLoading does nothing while a box is already shown, so the first box
					// keeps the tip from newWebView. A later page gets the default text.
					showLoading(null);
				}
			}
        	
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				hideLoading();
				mWebView.loadUrl("");
				// 提示web请求失败，并通知lua层
				Toast.makeText(GameActivity.mActivity, "请求活动失败", Toast.LENGTH_SHORT).show();
				Log.v("Emweb", "error");
				// Reports STATE_ERROR to Lua after hiding the loading box, loading an empty URL
				// and showing a toast.
				setWebState(STATE_ERROR);
	        }
			
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling stops the page on any certificate error, and no error state is sent
				// to Lua.
				handler.cancel(); // 证书无效时不继续加载
			}
        	
            @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {//拦截url加载
            	Log.v("test", url);
        		boolean handled = false;
        		if (url.indexOf(lanveriaSchemes) != 0
                        && url.indexOf("tel")!=0
        		)
        		{
					if(url.indexOf("mqqopensdkapi://")==0){
						boolean isSuc = deeplink(url);
						handled = true;
						goBackWebView();
						if(!isSuc){
							Toast.makeText(GameActivity.mActivity, "未安装QQ或安装的版本不支持", Toast.LENGTH_SHORT).show();
						}
					}else{
						view.loadUrl(url);
						handled = true;
					}
        		} else {
        			deeplink(url);
        			handled = true;
        		}
        		return handled;
        	}
		});	
		
        // 要设置支持js弹框处理
		mWebView.setWebChromeClient(new WebChromeClient());
		// isNeedLoading is the only case that sets the view visible here.
		if (isNeedLoading == 1) {
			mWebView.setVisibility(View.VISIBLE);
		}
		Log.d("rkvale","网活动页1："+url);
        mWebView.loadUrl(url);
	}
	/**
	 * Returns false only when startActivity throws, for example when no app can handle the URI.
	 */
	public boolean deeplink(String url){
		boolean isSuc = true;
		Intent it = new Intent();
		it.setData(Uri.parse(url));
		try{
			Game.mActivity.startActivity(it);
		}catch(Exception e){
			isSuc = false;
		}
		return isSuc;
	}
	/**
	 * Steps back in the page history when possible. Otherwise it sends GoBackWebViewUrl with State
	 * 0 to Lua, so Lua hears about a back press that the page could not use. The result is copied
	 * to a final local because the Lua-thread runnable runs later, and flag may change by then.
	 */
	public void goBackWebView(){
		flag=false;
		if(canGoBackWebView()){
			mWebView.goBack();
			flag = true;
		}
		final boolean wentBack = flag;
		GameActivity.mActivity.runOnLuaThread(new  Runnable(){
			@Override  
			public void run() { 
				if (!wentBack ) {
					TreeMap<String, Object> map = new TreeMap<String, Object>();
					map.put("State", 0);
					JsonUtil json = new JsonUtil(map);
					HandlerManager.getHandlerManager().luaCallEvent("GoBackWebViewUrl", json.toString());
				}
			}
		});
	}
	boolean  flag;
	/**
	 * 判断是否能够返回webview上一层
	 * @return boolean
	 */
	public  boolean canGoBackWebView(){
		if(mWebView!=null){
			if(!mWebView.canGoBack()){
				return false;
			}else{
				return true;
			}
		}else{
			return false;
		}
	}
	/**
	 * 隐藏webview
	 */
	public void hideView() {
		if(mWebView!= null){
			Log.v("Emweb", "hide");
        	mWebView.setVisibility(View.GONE);
		};
	}
	/**
	 * 显示已经隐藏的webview
	 */
	public void showView() {
		Log.v("Emweb", "showView");
		if(mWebView!= null){
			mWebView.setVisibility(View.VISIBLE);
		};
	}
	/**
	 * mWebView加载URL
	 * @param jsonstr
	 */
	@SuppressWarnings("deprecation")
	public void setWebViewUrl(String jsonstr){
		String urlstr=null;
		try {
			JSONObject json= new JSONObject(jsonstr);
			urlstr = json.getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(mWebView!= null){
			mWebView.setVisibility(View.VISIBLE);
			mWebView.loadUrl(urlstr);
		};
	}
	/** 销毁网页 */ 
	public void delView(String jsonstr) {
		Log.v("Emweb", "delView");
		hideLoading();
		if(mInnerlayout!=null && mWebView!=null){
			mInnerlayout.removeAllViews();
			((ViewGroup) mInnerlayout.getParent()).removeView(mInnerlayout);
	        mWebView.setVisibility(View.GONE);
			mWebView.destroy();
		}
		mWebView=null;
		mInnerlayout=null;
	}
	    /**
	     * Switches the view to a software layer through reflection, so any missing method or
	     * failure only logs.
	     */
	    public static void setLayerType(WebView wv) {
	        try {
	            Class<?> viewClass = WebView.class;
	            Method mtd = viewClass.getMethod("setLayerType", int.class, Paint.class);
	            if(mtd != null) {
	            	mtd.invoke(wv, View.LAYER_TYPE_SOFTWARE, null);// 使用软件层
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    


	 /** Loading View */
	 View mLoadingView;

	 /**
	  * 显示加载动画
	  */
	 public void showLoading(String text) {
	  // Builds the box only when none is shown, so repeated calls neither stack boxes nor change
	  // the text. Sizes scale from an 800-pixel-high design using integer division. On a
	  // 720-pixel-high screen, the spinner is 56*720/800 = 50 px, the left padding 28, the right
	  // padding 50, the top and bottom padding 14, the text size 28 and the text margin 36.
	  if(mLoadingView== null){
	      RelativeLayout.LayoutParams  params  = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	      params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	      mLoadingView = LayoutInflater.from(GameActivity.mActivity).inflate(R.layout.lanveria_loading, null);
	      TextView textView = ((TextView) mLoadingView.findViewById(R.id.text));
	      if (text == null || text.trim().equals("")) {
	       textView.setText("加载中");
	      } else {
	       textView.setText(text);
	      }
	      GameActivity.mActivity.addContentView(mLoadingView, params);
	      // 按屏幕高度缩放加载框尺寸
	      WindowManager wm = (WindowManager)GameActivity.mActivity.getSystemService(Context.WINDOW_SERVICE);
	      int screenHeight = wm.getDefaultDisplay().getHeight();
	      int loadingSize = 56 * screenHeight / 800;
	      int  paddingLeft  = 32 * screenHeight / 800;
	      int  paddingRight  = 56 * screenHeight / 800;
	      int paddingTopAndDown = 16 * screenHeight / 800;
	      int textSize = 32 * screenHeight / 800;
	      int textLeft = 40 * screenHeight / 800;
	      View view = mLoadingView.findViewById(R.id.main);
	      ProgressBar progressBar = (ProgressBar) mLoadingView.findViewById(R.id.progress);
	      view.setPadding(paddingLeft , paddingTopAndDown , paddingRight , paddingTopAndDown);
	      LinearLayout.LayoutParams progressParams = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
	      progressParams.width = loadingSize;
	      progressParams.height = loadingSize;
	      progressBar.setLayoutParams(progressParams);
	      LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
	      textParams.setMargins(textLeft, 0, 0, 0);
	      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	  }
	 }

	 /**
	  * 隐藏加载动画
	  */
	 public void hideLoading() {
	  // Clearing the field afterwards lets the next showLoading inflate a fresh box.
	  if (mLoadingView != null) {
	      ViewGroup parent = (ViewGroup) mLoadingView.getParent();
	      parent.removeView(mLoadingView);
	  }
	  mLoadingView  = null;
	 }
	 /** 
	  * 获取返回按钮，按钮默认不可见
	  * @return ImageButton
	  */
	 public ImageButton  getBackBtn(){
		 return btn;
	 }
	 /** 显示webview的按钮 */
	 private ImageButton btn;
	 
	 /// 获取当前webview
	 public WebView getWebView()
	{
		return mWebView;
	}
	 // 是否显示加载动画
	    int isNeedLoading;
		/**
		 * Uses the same padding formula as newWebView with the screen size from the last refresh.
		 * It needs newWebView to have built mInnerlayout first.
		 */
		public void changeWebViewPosAndSize(int x, int y, int width, int height) {
			Log.d("changeWebViewPosAndSize", "Marlo: changeWebViewPosAndSize");
			mInnerlayout.setPadding(x, y, mScreenWidth-width-x, mScreenHeight-height-y);
	}
		
		/**
		 * Called from the constructor; it clears the static view reference shared by all
		 * instances.
		 */
		public void init(AppActivity a){
			regetScreenSize(a);
			mWebView = null;
		}

	/**
	 * Runs the onWebState call on the Lua thread with JSON {"state": state}, such as {"state":1}
	 * after a page finishes.
	 */
	public void setWebState(int state){
		GameActivity.mActivity.runOnLuaThread(new  Runnable(){
			@Override
			public void run() {
				TreeMap<String, Object> map = new TreeMap<String, Object>();
				map.put("state", state);
				JsonUtil json = new JsonUtil(map);
				HandlerManager.getHandlerManager().luaCallEvent(
						"onWebState", json.toString());
			}
		});

	}
}
