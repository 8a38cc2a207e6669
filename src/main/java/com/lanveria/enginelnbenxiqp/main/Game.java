/*
 * Main game activity that turns numbered commands from other code into Android actions and sends
 * results back to Lua. Commands arrive as messages on gameHandler, which init creates on the main
 * thread. onHandleMessage first checks whether the message is a pending Lua timer, then dispatches
 * the rest by code to dialogs, embedded web views, downloads, image pickers and SDK helpers.
 * Replies are posted to Lua with runOnLuaThread, usually as a JSON string. Lifecycle callbacks run
 * the start dialog, the signal-strength listeners and a background counter that tells Lua the
 * socket is dead after five minutes in the background.
 */
package com.lanveria.enginelnbenxiqp.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lanveria.app.AppStartDialog;
import com.lanveria.app.EmbedWebView;
import com.lanveria.app.common.LanveriaProgressDialog;
import com.lanveria.app.common.LoadingSceneDialog;
import com.lanveria.app.common.SDTools;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.app.file.FileDownload;
import com.lanveria.app.file.FileUnZip;
import com.lanveria.app.image.ChooseImageHandler;
import com.lanveria.app.image.UploadFeedbackImage;
import com.lanveria.app.sys.SimStrengthPhoneStateListener;
import com.lanveria.app.sys.SysInfo;
import com.lanveria.app.sys.WifiStrengthBroadcastReceiver;
import com.lanveria.customerservice.IMImageUtils;
import com.lanveria.customerservice.ImageGallery;
import com.lanveria.downloader.service.DownloadService;
import com.lanveria.downloader.util.ApkInstallHelper;
import com.lanveria.engine.device.Device;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.patchupdate.ApkInstall;
import com.lanveria.entity.QRUtil.QRUtil;
import com.lanveria.entity.godsdk.GodSDKHelper;
import com.lanveria.entity.godsdk.GodSDKShareHelper;
import com.lanveria.entity.godsdk.GodSDKWechatHelper;
import com.lanveria.entity.secrecy.SecrecyViewUtil;
import com.lanveria.entity.service.ServiceHelper;
import com.lanveria.entity.statistics.Umeng;
import com.lanveria.extension.Clipboard;
import com.lanveria.extension.Telephone;
import com.lanveria.extension.WebPage;
import com.lanveria.godsdk.core.GodSDK;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.SmsUtil;
import com.lanveria.widget.LanveriaToast;
import com.lanveria.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Game extends GameActivity{

	public static final boolean DEBUG = true;
	/** 启动页面展示的最长时间 **/
	public static final int CLOSE_START_DIALOG_TIME = 2 * 60 * 1000;
	/** gameHandler 状态码,关闭启动页面 **/
	public static final int HANDLER_CLOSE_START_DIALOG = 3;
	/** gameHandler 状态码,不支持OpenGL **/
	public static final int HANDLER_OPENGL_NOT_SUPPORT = 4;
	/** gameHandler 状态码,显示启动页面 **/
	public static final int HANDLER_SHOW_START_DIALOG = 6;

	/**
	 * Filled from the package manager by initVersion before GL starts; stays 0 and "" if the
	 * package lookup fails.
	 */
	public static int versionCode = 0;
	public static String versionName = "";
	/** gameHandler 单例 **/
	private static Handler gameHandler;
	/**
	 * Only ids in [1000, 2000) are accepted by SetTimeout. Command codes in that range are never
	 * run by a timer: onHandleMessage hands a timer's message to Lua alone.
	 */
	public static final int TIMEOUT_MSG_ID_BEGIN = 1000;
	public static final int TIMEOUT_MSG_ID_END = 2000;
	/**
	 * Holds the pending timer ids, each mapped to itself so the map works as a set; only read or
	 * changed while holding mSyncMsgIds.
	 */
	public static HashMap<Integer, Integer> mTimeoutMsgIds = new HashMap<Integer, Integer>();
	/**
	 * Lock shared by SetTimeout, ClearTimeout and onHandleMessage, so a check and the change that
	 * follows it on mTimeoutMsgIds cannot interleave across threads.
	 */
	public static Object mSyncMsgIds = new Object();
	public static Object mFeedback = new Object();
	/**
	 * Kept in a static field so stopVibrate can cancel the pattern started by the last vibrate
	 * call.
	 */
	private static Vibrator vib;//定义震动器
	/**
	 * Static and shared, so at most one loading-scene dialog is shown; null whenever none is up.
	 */
	public static LoadingSceneDialog mBackgroundDialog = null;
	/**
	 * Last orientation chosen through changeScreenOrientation; starts as landscape.
	 */
	public static boolean isLandscapeState = true ;
	/**
	 * Once true, later orientation requests are ignored until setIsSetScreenOrientation(false)
	 * clears it.
	 */
	public static boolean isSetScreenOrientation = false;
	/**
	 * Set to true in every onResume.
	 */
	public static boolean mIsActivityCreated = false;

	public LoadingDialog mLoadingDialog;
	public PopupWindow mPopupWindow;
	public LanveriaProgressDialog progressDialog;
	
	/**
	 * JSON text rebuilt from the launching intent on every resume by checkCallAppParam.
	 */
	private static String mCallAppParam = "";
	
	/**
	 * Null when no splash is wanted, as after a restore from saved state, or once the splash has
	 * been dismissed.
	 */
	private AppStartDialog mStartDialog;
	
	/**
	 * Forwards every message to onHandleMessage, so subclasses can change the dispatch by
	 * overriding that method.
	 */
	public class GameHandler extends Handler{
		
		@Override
		public void handleMessage(Message msg) {
			onHandleMessage(msg);
		}

	}

	/**
	 * A pending timer id is removed from the map before Lua is told, so a later ClearTimeout on
	 * the same id does nothing. A fired timer only reaches Lua: it never enters the command switch,
	 * even where its id is also a command code.
	 */
	protected void onHandleMessage(Message msg) {
		synchronized (mSyncMsgIds) {
			if (mTimeoutMsgIds.containsKey(msg.what)) {
				// Copied into a final local so the Runnable can use it after this handler returns.
				final int id = msg.what;
				mTimeoutMsgIds.remove(id);
				mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						// The fired id goes into Dict before the event is raised, so the Lua
						// handler for event_system_timer can read which timer ended.
						Dict.setInt("SystemTimer", "Id", id);
						call_lua("event_system_timer");
					}
				});
				return;
			}
		}
		switch (msg.what) {
		case HANDLER_CLOSE_START_DIALOG:
			// Reached when the two-minute fallback posted by init runs out, or when another caller
			// posts this code.
			dismissStartDialogByJavaAndLua();
			break;
		case HandlerManager.UPDATEVERSION:
		case HandlerManager.HANDLER_SET_NEWWORK:
			HandlerManager.getHandlerManager().handler(msg.what, "", "");
			break;
		case HandlerManager.HANDLER_OPEN_SMS:
			SmsUtil.OpenSms(Game.this, (String)msg.getData().get("text"));
			break;
		case HandlerManager.HANDLER_PRELOAD_SOUND:
			HandlerManager.getHandlerManager().handler(msg.what,  msg.getData().get("data"), "");
			break;
		case HandlerManager.HANDLER_SHOW_LOADING_SCENE:
			showBackgroundDialog((String)msg.getData().get("data"));
			break;
		case HandlerManager.HANDLER_CLOSE_BACKGROUNDDIALOG:
			dismissBackgroundDialog();
			break;
		case HandlerManager.HANDLER_CLOSE_LOADING_SCENE:
			// Does not close at once: it posts the close code with a 1000 ms delay, so the loading
			// scene stays up one more second.
			sendDelayMessage();
			break;
		case HandlerManager.HANDLER_OPEN_SECRECY:
			SecrecyViewUtil.getInstance().init((String)(msg.getData().get("data")));
			break;
		case HandlerManager.HANDLER_CLOSE_SECRECY:
			SecrecyViewUtil.getInstance().delView();
			break;
		// Ten consecutive codes, 710 to 719, all handed to HandlerManager with the string under
		// "data".
		case 710:
		case 711:
		case 712:
		case 713:
		case 714:
		case 715:
		case 716:
		case 717:
		case 718:
		case 719:
			HandlerManager.getHandlerManager().handler(msg.what, msg.getData().getString("data"), "");
			break;
		case HandlerManager.SMS_REGISTER:
			HandlerManager.getHandlerManager().handler(msg.what,  msg.getData().getString("data"), "");
			break;
		// The bundle's "callLuaEvent" names the Lua event that HandlerManager is given together
		// with the data.
		case HandlerManager.HANDLER_DOWNLOAD_FILE: {
			Bundle data  = msg.getData();
			HandlerManager.getHandlerManager().handler(msg.what,  data.get("data"),  (String) data.get("callLuaEvent"));
			break;
		}
		case HandlerManager.HANDLER_CHOOSE_IMAGE:
			ChooseImageHandler.getInstance(this).startUploadFeedbackImage(msg.getData());
			break;
		case HandlerManager.HANDLER_SAVE_HEAD:
			ChooseImageHandler.getInstance(this).startUploadHeadImage(msg.getData());
			break;
		case HandlerManager.HANDLER_UPLOAD_FEEDBACK_IMAGE: 
			// Kept in a field so the upload object is still referenced after this case returns.
			uploadFeedImage = new UploadFeedbackImage(this,msg.getData());
			uploadFeedImage.doUploadPhotoAction();
			break;
		// Reads the URL, target path and timeout from the bundle; a missing "timeout" key reads as
		// 0.
		case HandlerManager.HANDLER_DOWNLOAD_XML:
			Bundle downloadBundle = msg.getData();
			String url = downloadBundle.getString("httpUrl");
			String savePath = downloadBundle.getString("savePath");
			int timeOut = downloadBundle.getInt("timeout");
			FileDownload fileDownload = new FileDownload();
			fileDownload.onDoDownload(url, savePath, timeOut,(String) downloadBundle.get("callLuaEvent"));
			break;
		case HandlerManager.HANDLER_DOWNLOAD_ZIP:
			Bundle zipBundle = msg.getData();
			String zipUrl = zipBundle.getString("httpUrl");
			String zipSavePath = zipBundle.getString("savePath");
			int zipTimeOut = zipBundle.getInt("timeout");
			FileUnZip fileUnZip = new FileUnZip();
			fileUnZip.doDownLoad(zipUrl, zipSavePath, zipTimeOut);
			break;
		case HandlerManager.HANDLER_CREATE_QR_RESULT:
			// The result comes in msg.obj, not in the bundle, and is read here on the main thread
			// before the Lua-thread runnable uses it.
			String qrCreateResult = (String)msg.obj;
			mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("onCreateQRCallBack",qrCreateResult );		
				}
			});
			break;
			case HandlerManager.HANDLER_SCAN_QR_RESULT:
				String qrScanResult = (String)msg.obj;
				mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandlerManager.getHandlerManager().luaCallEvent("onScanQRCallBack",qrScanResult );		
					}
				});
				break;
			case HandlerManager.START_SCAN_QR:
				// Only starts the scan; the scan result comes back in onActivityResult under
				// AR_SCAN_QR_REQUEST_CODE.
				QRUtil.getInstance().scanQR();
				break;
		case HandlerManager.HANDLER_OPEN_NET_SETTINGS:
			startActivity(new Intent(Settings.ACTION_SETTINGS));
			break;
		case HandlerManager.HANDLER_CHANGE_BRIGHTNESS:
			{
				String data1 = msg.getData().getString("data");
				float brightness = mActivity.getWindow().getAttributes().screenBrightness;
				try {
					JSONObject jsonObject = new JSONObject(data1);
					brightness = (float) jsonObject.getDouble("brightness");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
				if (brightness >= 0.1) {
					lp.screenBrightness = brightness;					
				}
				mActivity.getWindow().setAttributes(lp);
			}
			break;
		default:
			break;
		
		case HandlerManager.HANDLER_INSTALL_APK:
			ApkInstallHelper.installApk(this, msg);
			break;
			
		case HandlerManager.HANDLER_UPDATE_APK: {
			// Expects JSON with "download_path" and "save_path"; a missing key becomes an empty
			// string. If the JSON cannot be parsed, the stack trace is printed and no service is
			// started.
			String downloadData = msg.getData().getString("data");
			try {
				JSONObject downloadJson = new JSONObject(downloadData);
				String apkPath = downloadJson.optString("download_path", "");
				String apkSavePath = downloadJson.optString("save_path", "");
				
				Intent serviceIntent = new Intent(this, DownloadService.class);
				serviceIntent.putExtra("download_path", apkPath);
				serviceIntent.putExtra("save_path", apkSavePath);
				serviceIntent.putExtra("start_type", DownloadService.TYPE_UPDATE_OFFLINE_VERSION);
				startService(serviceIntent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		//将java的view隐藏
		case HandlerManager.HANDLER_HIDE_EMBED_WEBVIEW:
			EmbedWebView.instance.hideView();
			break;
		//将java的view显示
		case HandlerManager.HANDLER_SHOW_EMBED_WEBVIEW:
			EmbedWebView.instance.showView();
			break;
		//调用api分享到微信
		case HandlerManager.HANDLER_SHARE_RESULT:
			// Fields are copied out of the bundle into finals before the hand-off, so the
			// Lua-thread runnable does not touch the message after it has been recycled.
			Bundle wxBundle = msg.getData();
			final int isSuccess = wxBundle.getInt("isSuccess");
			final String shareChannel = wxBundle.getString("shareChannel");
			mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					try {
						Map<String, Object> jObject = new TreeMap<String, Object>();
						jObject.put("isSuccess", isSuccess);
						jObject.put("shareChannel", shareChannel);
						// Any exception while building or sending the JSON is swallowed, so Lua
						// gets no callback at all in that case.
						String jsonstr = new JSONObject(jObject).toString();
						HandlerManager.getHandlerManager().luaCallEvent("getWeiChatCallback", jsonstr);
					} catch (Exception e) {
					}
				}
			});
			
			break;
		//调用api打开微信结束的回调
		case HandlerManager.HANDER_OPEN_SHARE_APP_RESULT:
			// The result code is sent under the key "isSuccess" and the channel under
			// "shareChannel", so Lua gets the same JSON shape as from the share-result case.
			Bundle openWechatBundle = msg.getData();
			final int resultCode = openWechatBundle.getInt("resultCode");
			final String openShareChannel = openWechatBundle.getString("openShareChannel");
			mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					try {
						Map<String, Object> jObject = new TreeMap<String, Object>();
						jObject.put("isSuccess", resultCode);
						jObject.put("shareChannel", openShareChannel);
						String jsonstr = new JSONObject(jObject).toString();
						HandlerManager.getHandlerManager().luaCallEvent("openShareAppCallBack", jsonstr);
					} catch (Exception e) {
					}
				}
			});
			break;
		//调用api更换屏幕显示方向
		case HandlerManager.HANDLER_CHANGE_SCREEN_ORIENTATION:
			changeScreenOrientation((String)msg.getData().get("data"));
			break;
		//umengSdk统计接口
		case HandlerManager.HANDLER_UMENG_ANALYTICS:
			Umeng.event(mActivity, msg.getData().getString("data"));
			break;
		case HandlerManager.HANDLER_HIDE_WEBVIEW:
			SecrecyViewUtil.getInstance().hideWebView();
			
			break;
		case HandlerManager.HANDLER_UMENG_ERROR:
			Umeng.error(mActivity, msg.getData().getString("data"));
			break;
		case HandlerManager.HANDLER_SAVEIMAGE_TO_PHOTOALBUM:
			// The path and photo name are forwarded to Lua together with the success flag reported
			// by the saver.
			Bundle saveBundle = msg.getData();
			String imagePath = saveBundle.getString("path");
			String photoName = saveBundle.getString("photoName");
			final int saveImageIsSuccess = saveBundle.getInt("isSuccess");
			mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					try {
						Map<String, Object> jObject = new TreeMap<String, Object>();
						jObject.put("imagePath", imagePath);
						jObject.put("photoName", photoName);
						jObject.put("isSuccess", saveImageIsSuccess);
						String jsonstr = new JSONObject(jObject).toString();
						HandlerManager.getHandlerManager().luaCallEvent("saveImageToPhotoAlbumCallBack", jsonstr);
					} catch (Exception e) {
					}
				}
			});
			break;
		case HandlerManager.HANDLER_AUTO_SELECT_DIAL: {
			Telephone.autoSelectDial(this, (String) msg.getData().get("data"));
			break;
		}
		case HandlerManager.HANDLER_NEW_WEBVIEW: {
			EmbedWebView.instance.newWebView(msg.getData().getString("data"));
			break;
		}
		case HandlerManager.HANDLER_SET_WEBVIEWURL: {
			EmbedWebView.instance.setWebViewUrl(msg.getData().getString("data"));
			break;
		}
		case HandlerManager.HANDLER_GOBACK_WEBVIEW: {
			EmbedWebView.instance.goBackWebView();
			break;
		}
		case HandlerManager.HANDLER_DEL_WEBVIEW: {
			EmbedWebView.instance.delView(msg.getData().getString("data"));
			break;
		}
		case HandlerManager.HANDLER_CUSTOMER_SERVICE_CALLBACK: {
			String enterServiceResult = (String)msg.obj;
			mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("onCustomerServiceCallBack",enterServiceResult);		
				}
			});
			break;
		}
		// Like the other feedback replies, the payload comes in msg.obj and only changes which Lua
		// event is raised.
		case HandlerManager.HANDLER_SEND_FEEDBACK_CLOSETICKET: {
			String send_feedback = (String) msg.obj;
			mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("closeTicket", send_feedback);
				}
			});
			break;
		}
		case HandlerManager.HANDLER_SEND_FEEDBACK: {
			String send_feedback = (String) msg.obj;
			mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("sendFeedback", send_feedback);
				}
			});
			break;
		}
		case HandlerManager.HANDLER_RESEND_FEEDBACK: {
			String re_send_feedback = (String) msg.obj;
			mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("reSendFeedback", re_send_feedback);
				}
			});
			break;
		}
		case HandlerManager.HANDLER_VIDEO_RESULT: {
			final String result = (String)msg.obj;
			mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("videoResultCallback", result);
				}
			});
			break;
		}
		case HandlerManager.HANDER_IMSDK_RESULT: {
			final String imResult = (String)msg.obj;
			mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("kImSdkResultCallBack", imResult);
				}
			});
			break;
		}
		case HandlerManager.HANDLER_SHOW_TERMS_OF_SERVICE: {
			Uri uri = Uri.parse("http://www.gamestudio.example/mobile/termsofservice1.html");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			break;
		}
		case HandlerManager.HANDLER_SHOW_LOAD_FILE_DIALOG: {
			String tips = msg.getData().getString("tips");
			// Replaces the field with the new dialog; an older one still showing is not dismissed
			// first.
			progressDialog = LanveriaProgressDialog.show(mActivity, tips);
			break;
		}
		case HandlerManager.HANDLER_CLOSE_LOAD_FILE_DIALOG:
			// The field is cleared only when the dialog was showing; otherwise the reference is
			// kept.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			break;
		case HandlerManager.HANDLER_AUTO_DIAL:
			Telephone.autoDial(this, (String) msg.getData().get("data"));
			break;
		case HandlerManager.HANDLER_OPEN_WEBPAGE:
			WebPage.load(this, (String) msg.getData().get("data"));
			break;
		case HandlerManager.HANDLER_INSTALL_NWE_APK: {
			String newApkPath = msg.getData().getString("newApkPath");
			new ApkInstall().startInstall(newApkPath);
			break;
		}
		case HandlerManager.HANDLER_SHOW_LOADING_DIALOG:
			showLoadingDialog((String) msg.getData().get("data"));
			break;
		case HandlerManager.HANDLER_CLOSE_LOADING_DIALOG:
			dismissLoadingDialog();
			break;
		case HandlerManager.HANDLER_SHOW_TOAST:
			showToast((String) msg.getData().get("data"));
			break;
		case HandlerManager.HANDLER_OPEN_SMS_EDIT:
			SmsUtil.openSmsEdit(this, (String) msg.getData().get("data"));
			break;
		}
	}

	/**
	 * Does nothing for an id that is not pending, including one whose timer has already fired.
	 * Otherwise it drops both the map entry and any queued message with that what-code.
	 */
	public static void ClearTimeout(int id) {
		synchronized (mSyncMsgIds) {
			if (mTimeoutMsgIds.containsKey(id)) {
				mTimeoutMsgIds.remove(id);
				getGameHandler().removeMessages(id);
			}
		}
	}

	/**
	 * Ids outside [1000, 2000) are silently dropped. The id is recorded before the message is
	 * posted, so onHandleMessage always finds it. An id that is still pending keeps its first
	 * timer: a second message would find no entry once the first fired, and run as a command.
	 */
	public static void SetTimeout(int id, long time) {
		if (id >= TIMEOUT_MSG_ID_BEGIN && id < TIMEOUT_MSG_ID_END) {
			synchronized (mSyncMsgIds) {
				if (mTimeoutMsgIds.containsKey(id))
					return;
				mTimeoutMsgIds.put(id, id);
			}
			// Posted outside the lock; that is enough, because the entry already exists before the
			// message can arrive.
			getGameHandler().sendEmptyMessageDelayed(id, time);
		}
	}

	@Override
	public void OnLuaCall() {
		super.OnLuaCall();
		LuaCallManager.getInstance().startLuaCall();
	}

	/**
	 * If the splash is showing, it is asked to close once Lua has loaded, and the reference is
	 * cleared only when the dialog says it can close. If there is no splash, or it is hidden, Lua
	 * is told at once that the splash has finished.
	 */
	public void dismissStartDialogByJavaAndLua(){
		if(mStartDialog != null && mStartDialog.isShowing()){
			boolean canDismiss = mStartDialog.dismissOnLuaLoaded();
			
			if(canDismiss){
				mStartDialog = null;
			}
		}else{
			splashScreenFinish();
		}
	}
		
	/**
	 * Runs from onCreate after showStartDialog, so mStartDialog is already set or null when
	 * deciding whether to post the two-minute close fallback. simListener and telMgr are set here,
	 * and onResume and onPause use them without a null check.
	 */
	protected void init() {
		
		loadScreenBrightness();
		
		gameHandler = new GameHandler();
		if(mStartDialog != null){
		gameHandler.sendEmptyMessageDelayed(HANDLER_CLOSE_START_DIALOG, CLOSE_START_DIALOG_TIME);
		}
		Umeng.init(this);

		addShortcut();
		
		simListener  =new SimStrengthPhoneStateListener();
		telMgr =  (TelephonyManager) getSystemService(TELEPHONY_SERVICE);  

	}

	/**
	 * Stored values below 0.1 are raised to 0.1; any other stored value, or the default 0.8, is
	 * applied to the window as it is.
	 */
	private void loadScreenBrightness() {
		// Reads "brightness" from the "set" preferences; if it was never saved, 0.8 is used.
		SharedPreferences settings = getSharedPreferences("set", MODE_PRIVATE);
		float brightness = settings.getFloat("brightness", 0.8f);
		WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
		if(brightness < 0.1){
			lp.screenBrightness = 0.1f;
		}else{
			lp.screenBrightness = brightness;
		}
		mActivity.getWindow().setAttributes(lp);
	}
	
	

	/**
	 * Reset to false on each resume; while true, onPause skips starting the socket sleep counter.
	 */
	private boolean mIsPaying = false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The device plugin gets the first look; if it handles the result, this method returns
		// without calling the SDK helper, the switch or super.
		if (Device.getInstance().onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		GodSDKHelper.getInstance().onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case ImageGallery.REQUEST_IMAGE_ACTIVITY_REQUEST_CODE: {
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						String path = IMImageUtils.getPath(this, data.getData(), ImageGallery.REQUEST_IMAGE_ACTIVITY_REQUEST_CODE);
						// An empty path returns at once, so super.onActivityResult is not called
						// for this request.
						if (TextUtils.isEmpty(path)) {
							return;
						}
						// The picked file goes to Lua together with ImageGallery.savePath, the
						// same path the capture case uses.
						ImageGallery.sendFileToLua(new File(path), ImageGallery.savePath);
					}
				}
				break;
			}
			case ImageGallery.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE: {
				if (resultCode == Activity.RESULT_OK) {
					// The capture writes to ImageGallery.savePath, so an empty path means there is
					// no file to send, and the method returns before super.
					if (TextUtils.isEmpty(ImageGallery.savePath)) {
						return;
					}
					ImageGallery.sendFileToLua(new File(ImageGallery.savePath), ImageGallery.savePath);
				}
				break;
			}

			case HandlerManager.AR_TAKE_PHOTO_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					ChooseImageHandler.getInstance(this).onTakePhotoFinish(data);
				}
				break;
			case HandlerManager.AR_PICK_GALLERY_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					ChooseImageHandler.getInstance(this).onPickPhotoFromGalleryFinish(data);
				}
				break;
			case HandlerManager.AR_CROP_PHOTO_REQUEST_CODE:
				GodSDK.getInstance().getDebugger().d("doCropPhoto------------------resultCode="+resultCode);
				if (resultCode == Activity.RESULT_OK) {
					ChooseImageHandler.getInstance(this).onSaveBitmap(data);
				}
				break;
			case HandlerManager.AR_OPEN_QQ_REQUEST_CODE:
				// Failure is reported only when the result is not OK and data is present. For
				// example, RESULT_CANCELED with null data is reported as success.
				if(resultCode != Activity.RESULT_OK && data != null){
					GodSDKShareHelper.getInstance().onOpenQQResult(false);
				}else{
					GodSDKShareHelper.getInstance().onOpenQQResult(true);
				}
				break;
			case HandlerManager.AR_OPEN_WEIXIN_REQUEST_CODE:
				if(resultCode != Activity.RESULT_OK && data != null){
					GodSDKWechatHelper.onOpenWeiXinResult(false);
				}else{
					GodSDKWechatHelper.onOpenWeiXinResult(true);
				}
				break;
			case HandlerManager.AR_SCAN_QR_REQUEST_CODE: {
				boolean isSuccess = resultCode == RESULT_OK;
				// With no data, the scan result is the empty string and success follows the result
				// code alone.
				String scanResult = data != null ? data.getStringExtra("result") : "";
				QRUtil.getInstance().responseScanQR(isSuccess, scanResult);
				break;
			}
			default:{
				// A missing intent is replaced, so the request and result codes can always ride
				// along as extras; super later receives this same intent.
				if (data == null) {
					data = new Intent();
				}
				data.putExtra("onRequestCode", requestCode);
				data.putExtra("onResultCode", resultCode);
				HandlerManager.getHandlerManager().handler(HandlerManager.HANDLER_APP_ACTIVITYRESULT, data, "");
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Reads the version before GL is set up, so versionCode and versionName are ready early.
	 */
	protected void onBeforeInitGL(Bundle savedInstanceState) {
		initVersion(this);
	}
	public void initVersion(Context context) {// 获取应用版本、build版本
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager
					.getPackageInfo(mActivity.getPackageName(), 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("", e.toString());
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.CreateApp(savedInstanceState);
		// A null bundle means a fresh start, so the splash is created; after a restore there is no
		// splash, and init then posts no close fallback.
		if(savedInstanceState == null){
		showStartDialog();
		}else{
			mStartDialog = null;
		}
		Log.d("Game------------","oncreate");
		GodSDKHelper.getInstance().init();
		GodSDKHelper.getInstance().onCreate();
		ServiceHelper.getInstance().init();
		init();
		GodSDKHelper.getInstance().AlipaySimpleCheckAccount(this);
		// The same HandlerManager constant is passed for both request-code arguments of the device
		// plugin.
		Device.getInstance().init(this, HandlerManager.AR_DEVICE_PLUGIN_CONSTANT, HandlerManager.AR_DEVICE_PLUGIN_CONSTANT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Clipboard.init(mActivity);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		GodSDKHelper.getInstance().onNewIntent(intent);
		if (intent != null) {
			// Replaces the stored intent, so the checkCallAppParam call in the following onResume
			// reads the new intent's data.
			setIntent(intent);
			HandlerManager.getHandlerManager().handle("onNewIntent", intent);
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		Log.d("Game------------","onResume");
		// Runs on every resume, so a link that brings the app back to the front updates
		// mCallAppParam.
		checkCallAppParam();
		mIsPaying = false;
		// Tells Lua only if a sleep counter was started in onPause; it also clears the flag that
		// keeps the counter thread looping.
		socketWakeUp();
		Device.getInstance().onResume();
		mIsActivityCreated = true;
		super.onResume();
		GodSDKHelper.getInstance().onResume();
		MobclickAgent.onResume(this);
		
		// Starts listening to signal strength; onPause passes LISTEN_NONE to stop it.
		telMgr.listen(simListener,
				PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		
		// Registered here and unregistered and set back to null in onPause, so each resume
		// registers exactly one receiver.
		if (wifiReceiver == null) {
			  wifiReceiver = new WifiStrengthBroadcastReceiver();
			  registerReceiver(wifiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));  
		}
		
		// Without writable external storage, a dialog is shown whose only button kills this
		// process.
		boolean sdexist = SDTools.isExternalStorageWriteable();
		if (!sdexist) {
			Log.v("Game onResume()", "no sd !");

			new AlertDialog.Builder(this)
					.setTitle(R.string.lanveria_sd_prompt_title)
					.setMessage(R.string.lanveria_sd_prompt_content)
					.setPositiveButton(R.string.lanveria_sd_prompt_confirmText,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							}).show();
		}
		
	}
	
	

	 @Override
	 protected void onDestroy() {
		 Log.d("Game------------","onDestroy");
		 dismissBackgroundDialog();
		 dismissLoadingDialog();
		 
		 // The splash window is closed at once instead of through its normal close path, before
		 // the activity goes away.
		 if(mStartDialog != null && mStartDialog.isShowing()){
			 mStartDialog.dimissDialogImmediately();
			 mStartDialog = null;
		 }
		 EmbedWebView.instance.delView(null);
		 // Clearing the flag ends the counter thread's loop at its next one-second check.
		 mIsSocketSleeping = false;
		 GodSDKHelper.getInstance().onDestroy();
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		Log.d("Game------------","onPause");
		// While paying, the background does not start the socket sleep counter.
		if (mIsPaying) {
			Log.d("dev.trace", "---------------------pay Call onPause------------");
		}else{
			// 添加socket进入休眠
			Log.d("dev.trace", "---------------------开始sockect休眠计时------------");
			startSocketSleep();
		}
		Log.d("dev.trace", "---------------------onPause------------");
		Device.getInstance().onPause();
		super.onPause();
		GodSDKHelper.getInstance().onPause();
		MobclickAgent.onPause(this); 
		
		//取消信号变化的监听
		telMgr.listen(simListener,
				PhoneStateListener.LISTEN_NONE);
		
		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
	    }
	}

	@Override
	@SuppressLint("Override")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Device.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
		GodSDK.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
		switch (requestCode) {
			case HandlerManager.OPEN_CANMER:
				// The camera opens only if the first requested permission was granted; an empty
				// result array counts as denied and shows a toast.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ChooseImageHandler.getInstance(this).doTakePhoto();
					break;
				}
				Toast.makeText(mActivity,
						"\u76f8\u673a\u6743\u9650\u7981\u7528\u4e86\u3002\u8bf7\u52a1\u5fc5\u5f00\u542f\u76f8\u673a\u6743",
						Toast.LENGTH_SHORT).show();
				break;
			case HandlerManager.PERMISSION_WRITE_EXTERNAL_STORAGE:
				// Only shows a toast when the result is empty or denied; nothing else follows
				// either way.
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(mActivity,
							"SD\u5361\u6743\u9650\u7981\u7528\u4e86\uff0c\u8bf7\u52a1\u5fc5\u5f00\u542f\u6743\u9650", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			default:
				break;
		}
		Log.d("onRequestPermissionsResult", "" + requestCode);
	}

	@Override
	protected void onStop() {
		Log.d("Game------------","onStop");
		// The splash is told about stop and restart so it can pause and resume its own work with
		// the activity.
		if(mStartDialog != null){
			mStartDialog.stopByParent();
		}
		super.onStop();
		GodSDKHelper.getInstance().onStop();
	}
	@Override
	protected void onRestart() {
		Log.d("Game------------","onRestart");
		super.onRestart();
		if(mStartDialog != null){
			mStartDialog.restartByParent();
		}
		GodSDKHelper.getInstance().onRestart();
	}
	
	@Override
	protected void onStart(){
		Log.d("Game------------","onStart");
		super.onStart();
		GodSDKHelper.getInstance().onStart();
		// The splash created in onCreate is first shown here, then its window is stretched to the
		// display's full pixel width and height.
		if(mStartDialog != null){
			mStartDialog.show();
			//全屏修改四周包边
			WindowManager.LayoutParams attributes = mStartDialog.getWindow().getAttributes();
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			attributes.width = metrics.widthPixels;
			attributes.height = metrics.heightPixels;
			mStartDialog.getWindow().setAttributes(attributes);
		}
	}

	/**
	 * protected boolean onHandleKeyDown(int keyCode, KeyEvent event) If the subclass
	 * has the Operation such as KEYCODE_MENU, should override this method.
	 * 
	 * @return boolean if action has done
	 */
	protected boolean onHandleKeyDown(final int keyCode, KeyEvent event) {
		// Back and menu are handed to HandlerManager on the Lua thread, with the key code as the
		// handler code, and count as handled; any other key returns false.
		boolean isDone = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
				{
					runOnLuaThread(new Runnable() {
	
						@Override
						public void run() {
							HandlerManager.getHandlerManager().handler(keyCode,
									"", "");
						}
	
					});
					isDone = true;
				}
				break;
		}
		return isDone;
	}

	/**
	 * Empty, so calls to showDialog inherited from the base class show nothing.
	 */
	@Override
	protected void showDialog(String nameString, String message) {
	}
	
	/**
	 * Raises the Lua event "splashScreenFinish" with the argument "true"; any exception is
	 * swallowed.
	 */
	public void splashScreenFinish(){
		mActivity.runOnLuaThread(new Runnable() {
		
			@Override
			public void run() {
				try {
					HandlerManager.getHandlerManager().luaCallEvent("splashScreenFinish", "true");
				}catch(Exception e){
				}		
			}
		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Only gaining focus is reported to Lua; losing focus is only passed to super.
		if(hasFocus){
			mActivity.runOnLuaThread(new Runnable() {
			
				@Override
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("onWindowFocusChanged", "onWindowFocusChanged");				
				}
			});
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * A fixed no-storage dialog whose confirm button calls terminateProcess.
	 */
	protected void showdialog() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("你的手机没有sd卡,游戏不支持")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								terminateProcess();
							}
						}).create().show();
	}
	
	
	public static Handler getGameHandler() {
		return gameHandler;
	}
	
	/**
	 * Only builds the splash and its listener; onStart shows it. When loading finishes, the
	 * listener dismisses it and clears the field if it is still showing.
	 */
	public void showStartDialog() {
		if(mStartDialog == null){
			mStartDialog = new AppStartDialog(this);
			mStartDialog.setLoadingListener(new AppStartDialog.AppLoadingListener() {
				@Override
				public void onFinished() {
					if( mStartDialog != null && mStartDialog.isShowing()){
						mStartDialog.dismiss();
						mStartDialog = null;
					}
				}
			});
		}
	}
	
	/**
	 * The one-second delay means the scene closes one second after Lua asks; the ten-second
	 * auto-close from showBackgroundDialog still stays queued.
	 */
	private void sendDelayMessage(){
		getGameHandler().sendEmptyMessageDelayed(HandlerManager.HANDLER_CLOSE_BACKGROUNDDIALOG, 1000);
	}
	
	/**
	 * A second call while a scene is up is ignored. If building or showing the dialog throws, the
	 * field is cleared again. Example: shown at 0 s with no close request, it closes at 10 s; a
	 * close request at 3 s closes it at 4 s.
	 */
	private void showBackgroundDialog(String msg){
		if (mBackgroundDialog == null) {
			if(mActivity != null && !mActivity.isFinishing()){
				try {
					mBackgroundDialog = new LoadingSceneDialog(this,msg);
					mBackgroundDialog.show();
					// an earlier dialog's pending close would end this one early
					getGameHandler().removeMessages(HandlerManager.HANDLER_CLOSE_BACKGROUNDDIALOG);
					getGameHandler().sendEmptyMessageDelayed(HandlerManager.HANDLER_CLOSE_BACKGROUNDDIALOG, 10 * 1000);
				} catch (Exception e) {
					dismissBackgroundDialog();
				}
			}
		}
	}
	private void dismissBackgroundDialog(){
		if (mBackgroundDialog != null) {
			if(mBackgroundDialog.isShowing()){
				mBackgroundDialog.dismiss();
			}
			mBackgroundDialog = null;
		}
	}

	/**
	 * Expects {"msg":..., "displayTime":...}, with displayTime defaulting to 10000 ms. An empty
	 * msg changes nothing. Otherwise the current dialog is dismissed, which clears the field, so a
	 * new dialog with this call's displayTime is built.
	 */
	private void showLoadingDialog(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			String message = jsonObject.optString("msg", "");
			long displayTime = jsonObject.optLong("displayTime", 10000L);
			if (!TextUtils.isEmpty(message)) {
				dismissLoadingDialog();
				if (mLoadingDialog == null) {
					mLoadingDialog = new LoadingDialog(this, displayTime);
				}
				mLoadingDialog.showDialog(message, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void dismissLoadingDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		mLoadingDialog = null;
	}

	/**
	 * Only "long":1 gives a long toast; a missing key or any other value, such as 2, gives a short
	 * one.
	 */
	private void showToast(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			String message = jsonObject.optString("msg", "");
			int isLong = jsonObject.optInt("long", 0);
			LanveriaToast.getInstance().show(mActivity, message, isLong != 1 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The flag makes repeated pauses start only one counter per sleep.
	 */
	private void startSocketSleep() {
		if (!mIsSocketSleeping) {
			mIsSocketSleeping = true;
			startSocketCount();
		}
	}
	/**
	 * Also called from the counter thread when it is interrupted; callLua moves the Lua call to
	 * the Lua thread either way.
	 */
	private void socketWakeUp() {
		if (mIsSocketSleeping) {
			mIsSocketSleeping = false;
			callLua("java2lua_socketWakeUp");
		}
	}
	private void socketSleepDead() {
		callLua("java2lua_socketDead");
	}
	/**
	 * Non-null only between onResume and onPause.
	 */
	WifiStrengthBroadcastReceiver wifiReceiver =null;
	SimStrengthPhoneStateListener simListener;
	TelephonyManager telMgr;
	private Handler mSocketCounterHandler;
	/**
	 * Volatile because the counter thread reads it while the main thread sets and clears it.
	 */
	private volatile boolean mIsSocketSleeping = false;
	/** Counts the sleeps, so a counter left from an earlier sleep stops. */
	private volatile int mSocketSleeps = 0;
	/**
	 * The counter polls once a second and stops once mIsSocketSleeping is cleared on resume, or
	 * once a later sleep has started its own counter. If
	 * sleep continues past LIMIT_TIME (5 × 60 × 1000 = 300000 ms), Lua is told the socket is dead.
	 * Because count is compared before it is incremented, that happens on the 301st second.
	 */
	private void startSocketCount() {
		// Created lazily on the thread that called startSocketCount, normally the main thread from
		// onPause, so DEAD is handled on that thread.
		if (null == mSocketCounterHandler) {
			mSocketCounterHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case DEAD:
						socketSleepDead();
						break;
					}
				}
			};
		}
		new Thread() {
			private int count = 0;
			// Takes a new sleep number; if a later sleep starts, mSocketSleeps moves on and this
			// thread's loop ends.
			private final int sleepNumber = ++mSocketSleeps;
			@Override
			public void run() {
				while (mIsSocketSleeping && sleepNumber == mSocketSleeps) {
					try {
						sleep(1000);
						if (count++ * 1000 >= LIMIT_TIME) {
							mSocketCounterHandler.sendEmptyMessage(DEAD);
							break;
						}
					} catch (InterruptedException e) {
						// 如果sleep状态被干扰了，直接唤醒socket
						socketWakeUp();
						e.printStackTrace();
						break;
					}
				}
			}
			
		}.start();
	}
	/**
	 * Message code used only on mSocketCounterHandler, so it cannot be confused with the command
	 * codes on gameHandler.
	 */
	private final int DEAD = 1;
	private final int LIMIT_TIME = 5 * 60 * 1000;
	
	/**
	 * Runs only until the "isInstallShortcut" preference is true; on that first run it also
	 * records the install time through SysInfo. The "duplicate" extra set to false asks the
	 * launcher not to add a second copy.
	 */
	public void addShortcut() {
		SharedPreferences sp = getSharedPreferences("InstallShortcut", MODE_PRIVATE);
		Boolean isInstallShortcut =  sp.getBoolean("isInstallShortcut", false);
		if (!isInstallShortcut) {
			SysInfo.setApkInstallTime();
			Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");  
			 // 快捷方式名称  
			 shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.lanveria_app_name));  
			  Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);  
			 shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);   
			 shortcutIntent.putExtra("duplicate", false);  
			  Intent intent = new Intent(this, Game.class);  
			  shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);  
			  sendBroadcast(shortcutIntent);
			  
			SharedPreferences.Editor shortcutResult = sp.edit();
			shortcutResult.putBoolean("isInstallShortcut", true);
			// commit writes the flag synchronously, so the shortcut is only requested again if the
			// write fails.
			shortcutResult.commit();
			  
		}
	}

	/**
	 * Posts the named Lua function to the Lua thread and logs the name after the call.
	 */
	private void callLua(final String funStr){
		GameActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				call_lua(funStr);
				Log.d("dev.trace", "---------------------调用lua方法："+ "" + funStr);
			}
		});
	}
	
	
	/**
	 * 关闭震动效果
	 * cancel : vibrates中所定义的震动效果
	 */
	public static void stopVibrate(){
		if(null != vib){
			vib.cancel();
		}
	}
	
	/**
	 * 震动效果
	 * @param pattern	{停止时间, 震动时长, ...}
	 * @param repeat 从第几个参数开始循环
	 */
	public static void vibrate(long[] pattern,int repeat){
	    // Fetches the vibrator on every call and keeps it for stopVibrate. Following the Vibrator
	    // API, pattern alternates off and on times in ms, and repeat -1 plays it once.
	    vib = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
	    vib.vibrate(pattern, repeat);
	}
	

	private UploadFeedbackImage uploadFeedImage = null;

	//屏幕横竖屏转换
	private void changeScreenOrientation(String parameter) {
		try {
			if(parameter != ""&& !isSetScreenOrientation){
			JSONObject jsonObject = new JSONObject(parameter);
			isLandscapeState = jsonObject.getBoolean("isLandscapeState");
			isSetScreenOrientation = true;
			if(isLandscapeState){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean getIsLandscapeState() {
		return isLandscapeState;
	}
	public static void setIsSetScreenOrientation(boolean isSet) {
		isSetScreenOrientation = isSet;
	}
	public static boolean getIsSetScreenOrientation() {
		return isSetScreenOrientation;
	}

	public static String getCallAppParam() {
		return mCallAppParam;
	}
	public static void setCallAppParam(String callAppParam) {
		mCallAppParam = callAppParam;
	}
	/**
	 * Only an ACTION_VIEW intent with a data URI adds "boyaadfqpcode", which is null when the
	 * query lacks it; any other intent stores an empty JSON object.
	 */
	public void checkCallAppParam() {
		TreeMap<String, Object> paramMap = new TreeMap<String, Object>();
		Intent intent = mActivity.getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			if (uri != null) {
				Log.v("dev.callapp", "getCallAppParam uri " + uri.toString());
				try {
					String boyaadfqpcode = uri.getQueryParameter("boyaadfqpcode");
					paramMap.put("boyaadfqpcode", boyaadfqpcode);
					Log.v("dev.callapp", "getCallAppParam boyaadfqpcode " + boyaadfqpcode);
				} catch (Exception ex) {
					Log.v("dev.callapp", "getCallAppParam error " + ex.toString());
				}
			}
		}
		setCallAppParam((new JsonUtil(paramMap)).toString());
	}
}
