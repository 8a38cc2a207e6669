/*
 * Connects the page's JavaScript to native code and the Lua side. addJSInterface registers a
 * single JavaScriptInterface under df_interface on the WebView owned by EmbedWebView. getData
 * answers cmd 1001 with user and device data, and sendData routes other commands. It starts
 * downloads, shows or hides the back button, opens an input dialog and steps the page back, and it
 * forwards any other command to Lua as OnWebViewCall. doJsFuction calls back into the page, and
 * mid and money must be set before the page asks for user data.
 */
package com.lanveria.app;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.download.DownloadHandler;
import com.lanveria.app.sys.SysInfo;
import com.lanveria.app.web.WebInputDialog;
import com.lanveria.enginelnbenxiqp.main.GameActivity;
import com.lanveria.util.SimUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHanlder {
	/**
	 * Name under which the page reaches the bridge as a JavaScript object.
	 */
	public static final String INTERFACE_TAG = "df_interface";
	private Context mContext;
	private EmbedWebView mWebView;

	private int mid;
	private long money;


	public static final int CMD_GET_USERDATA = 1001;
	public static final int CMD_SEND_DOWNLOAD = 1002;
	public static final int CMD_GET_SHOWBACKBTN = 2000;// js调用native设置按钮是否显示

	public static final int CMD_SEND_WEB_INPUT = 1013;
	public static final int CMD_WEB_GO_BACK = 1014;
	
	
	public WebHanlder(Context c,EmbedWebView webview){
		mContext = c;
		mWebView = webview;
	}
	
	/**
	 * Runs the script text as is through a javascript: URL, but only while the owning view exists.
	 */
	public void adJsFunction(String scirpt){
		if(mWebView!=null){
			WebView w = mWebView.getWebView();
			if(w!=null){
				w.loadUrl("javascript:"+scirpt);
			}
		}
	}
	
	public void addJSInterface(Object obj,String tag){
		if(mWebView!=null){
			WebView w = mWebView.getWebView();
			if(w!=null){
				w.addJavascriptInterface(obj, tag);
			}
		}
	}
	
	
	public void setMid(int m){
		mid = m;
	}
	public void setMoney(long m){
		money=m;
	}
	
	/**
	 * With a parameter, calls fun with the parameter as a quoted JS string: fun "onInput" with
	 * param a"b loads javascript:onInput("a\"b"). With an empty or null parameter, fun is
	 * evaluated as written, so the caller supplies the whole expression.
	 */
	public void doJsFuction(String fun,String param){
		if(mWebView!=null){
			WebView w = mWebView.getWebView();
			if(w!=null){
				if (TextUtils.isEmpty(param)) {
					w.loadUrl("javascript:" + fun);
				} else {
					// 参数转义为JS字符串字面量
					w.loadUrl("javascript:" + fun + "(" + JSONObject.quote(param) + ")");
				}
			}
		}
	}
	
	public void endJSInterface(){
	}
	
	public JavaScriptInterface mJs;
	/**
	 * Shares its lazily made instance with addJSInterface, so both hand out the same object.
	 */
	public JavaScriptInterface getJSInterface(){
		if(mJs==null){
			mJs = new JavaScriptInterface();
		}
		return mJs;
	}
	
	public void addJSInterface(){
		if(mJs==null){
			mJs = new JavaScriptInterface();
		}
		addJSInterface(mJs, INTERFACE_TAG);
	}

	public class JavaScriptInterface{
		
		@JavascriptInterface
		public String getData(String data){
			try {
				JSONObject jsonObj = new JSONObject(data);
				int cmd = jsonObj.optInt("cmd");
				if (cmd == CMD_GET_USERDATA) {
					return getUserData();
				}else{
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@JavascriptInterface
		public  void sendData(String data){
			try {
				JSONObject jsonObj = new JSONObject(data);
				int cmd = jsonObj.optInt("cmd");
				Log.d("rkvale","收到js回调："+cmd);
				switch (cmd) {
				case CMD_SEND_DOWNLOAD:{
					String url = jsonObj.optString("url");
					go2Download(url);
				}
					break;

			case CMD_GET_SHOWBACKBTN: {
				// Status 0 hides the button at once, status 1 shows it after a 1500 ms delay, and
				// other values change nothing. The delayed Handler is made inside the UI runnable,
				// so it posts to the main thread.
				final int status = jsonObj.optInt("status");
				final ImageButton btn = mWebView.getBackBtn();
				if (btn != null) {
					GameActivity.mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (status == 0) {
								btn.setVisibility(View.INVISIBLE);
							} else if (status == 1) {
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										btn.setVisibility(View.VISIBLE);
									}
								}, 1500);
							}
						}
					});
				}
				// 这里对该接口方法做特殊处理，不在此处传递到Lua层
			}
				break;
				case CMD_SEND_WEB_INPUT:
					showEditView(jsonObj);
					break;
				case CMD_WEB_GO_BACK:
					doWebViewBack();
					break;
				default:
					send2Lua(jsonObj);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void doWebViewBack() {
		GameActivity.mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mWebView.goBackWebView();
			}
		});
	}
	
	/**
	 * Returns the data as a JSON string, with platformid always 1, or "" if building the JSON
	 * fails.
	 */
	private String getUserData(){
		JSONObject data = new JSONObject();
		String ret = "";
		try {
			data.put("mid", mid);
			data.put("money", money);
			data.put("platformid", 1);
			data.put("deviceid", SimUtil.getDeviceId());
			data.put("macaddr", SimUtil.getLocalMacAddress());
			data.put("version", SysInfo.getVersionCode(GameActivity.mActivity));
			ret = data.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	private void go2Download(String url){
		// The download handler is made on the first download and reused afterwards.
		if (mDownloadHandler == null) {
			mDownloadHandler = new DownloadHandler(mContext);
		}
		mDownloadHandler.startDownload(url);
	}
	
	/**
	 * 下载处理类
	 */
	private DownloadHandler mDownloadHandler;

	
	
	private void go2Profile(){}
	private void go2Shop(){}
	private void go2Quit(){}
	private void go2Login(){}
	private void go2Hall(){}

	
	private void go2Game(JSONObject json){
		int gamingameid = json.optInt("gameid");
		int gamingameLvl = json.optInt("level");
		int gamingameroomid = json.optInt("tableid");
	}
	
	private void go2Task(JSONObject json){
		int tasktype = json.optInt("type");
	}
	private void go2Friend(){}
	private void go2Rank(JSONObject json){
		String rankType = json.optString("type");
	}
	
	/**
	 * Runs on the Lua thread and passes the page's whole command object as the OnWebViewCall
	 * payload.
	 */
	private void send2Lua(final JSONObject jo){
		if(jo!=null){
			GameActivity.mActivity.runOnLuaThread(new  Runnable(){  
				@Override  
				public void run() { 
					HandlerManager.getHandlerManager().luaCallEvent("OnWebViewCall", jo.toString());
				}
				});
			
		}
	}
	
	/**
	 * 显示编辑框
	 * @param json
	 */
	private void showEditView(JSONObject json)
	{
		// cb_func names the page function that receives the typed text through doJsFuction, posted
		// on the WebView's own handler. A value that reads as the text "null" becomes empty, so
		// the dialog does not show that word.
		final String cbFuncName = json.optString("cb_func");
		String value = json.optString("value");
		//new一个webinputdialog
		if(value.equals("null"))
		{
			value="";
		}
		new WebInputDialog(mContext, new WebInputDialog.WebInputDialogCallBack() {
			 @Override
			 public void onCallBack(final String result) {
		       WebView webView = mWebView.getWebView();
		       if(webView != null){
		        	webView.getHandler().post(new Runnable(){
	         		@Override
	         		public void run() {
	         			doJsFuction(cbFuncName, result);
	         		}
	     		});
		       }
		 }
		}).showDialog(value);
		
	}

}
