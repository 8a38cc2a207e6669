/*
 * Routes requests from the Lua side to native Android code and sends answers back. A single lazily
 * built instance keeps two listener tables, one keyed by integer codes and one by strings.
 * handler() serves a fixed set of codes with device, download and upload helpers and passes any
 * other code to the integer listeners. Inputs come from Dict through getParam, and luaCallEvent
 * writes status and payload into Dict before calling GameActivity.call_lua.
 */
package com.lanveria.app.core;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.lanveria.app.debug.Log;
import com.lanveria.app.file.FileDownload;
import com.lanveria.app.sys.SimStrengthPhoneStateListener;
import com.lanveria.app.sys.SysInfo;
import com.lanveria.app.sys.WifiStrengthBroadcastReceiver;
import com.lanveria.engine.made.Dict;
import com.lanveria.enginelnbenxiqp.main.Game;
import com.lanveria.enginelnbenxiqp.main.GameActivity;
import com.lanveria.entity.statistics.UploadDumpFile;
import com.lanveria.entity.statistics.UploadLogFile;
import com.lanveria.extension.Contacts;
import com.lanveria.util.BatteryUtil;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.MemoryUtil;
import com.lanveria.util.SmsUtil;
import com.lanveria.util.ThreadUtil;
import com.lanveria.util.ToolKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class HandlerManager {
	/**
	 * Each integer code must differ from all others: handler() switches on some of them and the
	 * rest select lists in mEventMap, so two equal codes would send one request to the other's
	 * case or listeners.
	 */
	public final static int GET_NETWORK_AVAILABILITY = 512;//cocos系统事件，网络是否可用
	public final static int GET_NETWORK_ACTIVITY = 513;//cocos系统事件，网络类型
	public final static int HANDLER_SET_NEWWORK = 514;//cocos系统事件，连接网络
	public final static String kGetNetworkAvailability = "GetNetworkAvailability";//cocos系统事件，获取网络是否可用的lua端的事件处理
	public final static String kGetNetworkActivity = "GetNetworkActivity";//cocos系统事件，获取网络类型的lua端的事件处理
	
	public final static int SYS_DEVICE_ID = 518;//cocos系统事件，获取设备ID
	public final static int SYS_MACHINE_ID = 519;//cocos系统事件，获取机器ID
	public final static int SMS_REGISTER = 520;
	public final static int SMS_GET_PW = 521;
	public final static int SYS_PHONE_INFO = 522;//cocos系统事件，获取设备信息
	
	public final static int SYS_BATTERY_INFO = 523;//cocos系统事件，获取电池信息
	public final static int SYS_MEMORY_INFO = 524;//cocos系统事件，获取内存信息
	
	
	public final static int SETMUSIC = 610;
	public final static int SETSOUND = 611;
	
	
	public static final int HANDLER_PRELOAD_SOUND = 1010;
	public static final int HANDLER_SHOW_START_DIALOG = 910;
	public static final int HANDMACHINE = 100;
	public final static int VERSION = 510;
	public final static int UPDATEVERSION = 511;
	
	public final static int HANDLER_SET_WEBVIEWURL = 1204; //设置webView url
	public final static int HANDLER_NEW_WEBVIEW = 1203; //生成webView
	public final static int HANDLER_HIDE_WEBVIEW = 2000; //隐藏webView
	public final static int HANDLER_GOBACK_WEBVIEW = 1205; //webview goback 
	public final static int HANDLER_DEL_WEBVIEW = 1206; //卸載 webView
	public final static int HANDLER_UPDATE_FEEDBACK = 1201; //開始更新反饋界面，anim 
	public final static int HANDLER_OPEN_FEEDBACK = 1200; //打開一線通
	public static final int HANDLER_CHANGE_BRIGHTNESS = 1202; //設置屏幕亮度
	public static final int HANDLER_DEVICE_SHAKE = 1112;   //設備震動
	public static final int HANDLER_VIBRATE_CANCLE = 1113; //指定間隔震動/取消震動
	public static final int HANDLER_OPEN_SECRECY = 1115;
	public static final int HANDLER_CLOSE_SECRECY = 1116;
	public static final int HANDLER_OPEN_HELP = 1117;  //打開幫助
	public static final int HANDLER_SEND_FEEDBACK = 1118;    //發送feedback
	public static final int HANDLER_RESEND_FEEDBACK = 1119; //重新发送feedback
	
	public final static int HANDLER_HUAJIAN_PAY = 711;
	public final static int HANDLER_MOBILE_PAY = 710;
	public final static int HANDLER_TELECOM_PAY = 713;
	public final static int HANDLER_WO_PAY = 712;
	public final static int HANDLER_UNION_PAY = 715;
	public final static int HANDLER_YIBAO_PAY = 716;
	public final static int HANDLER_QIAN_CHI_PAY = 717;//钱池支付
	public final static int HANDLER_HUA_FU_BAO_PAY = 718;
	public final static int HANDLER_MMBILLING_PAY = 719;//mmbilling短代支付
	public final static int HANDLER_Start_TongYiPay = 720;//同易短代支付
	public static final String kStartTongYiPay = "startTongYiPay";

	public final static int HANDER_OPEN_SHARE_APP_RESULT = 1210; //分享到第三方:weiXin,weibo,qq
	public final static int HANDLER_SHARE_RESULT = 1209; //分享结果回调
	public final static int HANDLER_INSTALL_APK = 1208; //安装新的apk,android环境
	public final static int HANDLER_UPDATE_APK = 1207; //检查更新
	public final static int HANDLER_INSTALL_NWE_APK = 1240; //重新打开游戏安装,双击启动的ios安装包
	public static final int HANDLER_SHOW_LOADING_DIALOG = 1241;  //显示loading进度条提示框
	public static final int HANDLER_CLOSE_LOADING_DIALOG = 1242; //关闭进度条	
	public static final int HANDLER_CLOSE_LOADING_SCENE = 516; //关闭登录loading
	public static final int HANDLER_SHOW_LOADING_SCENE = 515; //显示登录loading
	public static final int HANDLER_CLOSE_BACKGROUNDDIALOG = 517; //关闭立即启动时的图片
	public static final int HANDLER_SAVE_HEAD = 813;
	
	public static final int HANDLER_SHOW_TOAST = 1243; //显示message  toast
	public static final int HANDLER_GET_LOCATION = 1244; //获取用户lon，lat
	public static final int HANDLER_GET_SIGNALSTRENGTH = 1245;//获取网络信号
	/**
	 * Same text as the literal passed to luaCallEvent in the signal strength case, so the two must
	 * change together.
	 */
	public static final String kGetSignalStrength = "getSignalStrength";
	public static final int HANDLER_CHOOSE_IMAGE = 1246; //从图库取图
	public static final int HANDLER_UPDATE_FEEDBACK_INFO = 1223; //更新反馈信息
	public static final int HANDLER_UPLOAD_DUMP_FILE = 1224;
	public static final int HANDLER_DOWNLOAD_FILE = 1218;//分块下载
	public static final int HANDLER_DOWNLOAD_XML = 1219;//下载xml
	public static final int HANDLER_DOWNLOAD_ZIP = 1220;//下载zip
	public static final int HANDLER_UMENG_ANALYTICS = 1211; //启动umeng统计
	public static final int HANDLER_UMENG_ERROR = 1217; //开启友盟错误统计
	public static final int HANDLER_SHOW_TERMS_OF_SERVICE = 1212;
	public static final int HANDLER_SHOW_LOAD_FILE_DIALOG = 1221; //显示文件下载
	public static final int HANDLER_CLOSE_LOAD_FILE_DIALOG = 1222;
	public static final int HANDLER_GET_FEEDBACK_RESULT = 1214;
	public static final int HANDLER_SEND_FEEDBACK_RESULT = 1213;
	public static final int HANDLER_SEND_FEEDBACK_CLOSETICKET = 1215; //关闭对话箭头过的链接
	public static final int HANDLER_SEND_FEEDBACK_CLOSETICKETRESULT=1216; //关闭conversation 更新界面
	public static final int HANDLER_UPLOAD_FEEDBACK_IMAGE=1247;               //上传反馈图片
	public static final String kUploadFeedbackImage = "uploadFeedbackImage";
	public static final int HANDLER_UPLOAD_LOG_FILE=1248;                    //上传日志
	public static final int HANDLER_AUTO_DIAL = 1226;//直接拨号
	public static final String kAutoDial = "autoDial";
	public static final int HANDLER_AUTO_SELECT_DIAL = 1272;//选择性拨号
	public static final String kAutoSelectDial = "autoSelectDial";
	public static final int HANDLER_SHOW_EMBED_WEBVIEW = 1262;
	public static final String kShowEmbedWebView = "ShowEmbedWebView";
	public static final int HANDLER_HIDE_EMBED_WEBVIEW = 1261;
	public static final String kHideEmbedWebView = "HideEmbedWebView";
	public static final String kNewWebView="NewWebView";
	public static final String kGoBackWebViewUrl="GoBackWebViewUrl";
	public static final String kSetWebViewUrl="SetWebViewUrl";
	public static final String kDelWebView="DelWebView";
	public static final String kUpdateAPK = "updateAPK";
	public static final String kShowToast = "ShowToast";
	public static final String kShowLoadingScene = "ShowLoadingScene";
	public static final String kHideLoadingScene = "HideLoadingScene";
	public static final String kSetNetwork = "setNetwork";
	public static final String kVersion_sync = "Version_sync";
	public static final String kupdateVersion = "updateVersion";
	public static final String kversionName = "versionName";
	public static final String kversionCode = "versionCode";
	/**
	 * Name passed to GameActivity.call_lua by both luaCallEvent methods; the event key itself
	 * travels through Dict under kcallEvent.
	 */
	public static final String kLuacallEvent = "event_call";
	
	/**
	 * Dict layout: for event key K, status sits at (K, "CallResult") with 0 for success and 1 for
	 * failure, payload at (K, K + "_result"), and input at (K, K + "_parm").
	 */
	public static final String kResultPostfix = "_result";
	public static final String kparmPostfix = "_parm";
	public static final String kCallResult = "CallResult";
	public static final String kGetAvailMemory = "getAvailMemory";
	public static final String kGetMemory = "getMemory";
	public static final String kPreloadSound = "preloadSound";
	/**
	 * Equal to the literal that handler() passes to BatteryUtil.getBatteryLevel.
	 */
	public static final String kGetBatteryLevel = "GetBatteryLevel";
	public static final String kShowVibrate = "showVibrate";
	public static final String kcallEvent = "LuaEventCall";
	public static final String kGetApkInfo = "getUninstallApkInfo";
	public static final String kGetAppInfo = "getInstalledAppInfo";
	public static final String kShowLoadingDialog = "ShowLoadingDialog";
	public static final String kHideLoadingDialog = "HideLoadingDialog";
	public static final String kDownloadImage = "DownloadImage";
	public static final String kImageName = "ImageName";
	public static final String kImageUrl = "ImageUrl";
	public static final int HANDLER_VIDEO_RESULT = 1263;
	public static final String kVideoResultCallback = "videoResultCallback";
	public static final String kSaveHeadImageName = "SaveHeadImageName";
	public static final String kDownloadHead = "DownloadHeadImage";
	/**
	 * Unlike its neighbours this key is not final, so any code can reassign it and later readers
	 * see the new text.
	 */
	public static String kUploadHeadImage = "UploadHeadImage";
	
	public static final int HANDLER_SCAN_QR_RESULT=1271; //扫码结果
	public static final int HANDLER_CREATE_QR_RESULT=1270; //生成二维码
	public static final int START_SCAN_QR=1269; //开始扫码
	
	public static final String kOpenShareAppCallBack = "openShareAppCallBack"; //分享到第三方
	public static final String kShareResultCallBack = "getWeiChatCallback"; //微信,微博,QQ 第三方回调
	public static final String kWeiChatShare = "openWeiChatShare";
	public static final String CALLBACK_CREATE_QR = "onCreateQRCallBack";
	public static final String CALLBACK_SCAN_QR = "onScanQRCallBack";
	public static final String IAPResponseInfo = "IAPResponseInfo";
	public static final String IAPResponseRecord = "IAPResponseRecord";

	public static final String kSplashScreenFinish = "splashScreenFinish"; //闪屏动画播完
	public static final String kChooseImage = "chooseImage"; //从图库取图

	public static final String kIapPayInfo = "IAPPayInfo";
	public static final String kSendFeedback = "sendFeedback";
	public static final String kReSendFeedback = "reSendFeedback";
	public static final String kOpenWebPage = "openWebPage"; //使用系统浏览器打开网页
	public static final int HANDLER_OPEN_NET_SETTINGS = 1274; //打开网络设置页面
	public static final String kOpenNetSettings = "openNetSettings";
	public static final int HANDLER_OPEN_SMS_EDIT = 1273; //打开短信编辑页面
	public static final String kOpenSmsEdit = "openSmsEdit";
	public static final int HANDLER_OPEN_SMS = 1265; //打开短信发送页面
	public static final int HANDER_IMSDK_RESULT = 1264;
	public static final String kImSdkResultCallBack = "kImSdkResultCallBack";//IM SDK登录结果回调
	public static final int HANDLER_CHANGE_SCREEN_ORIENTATION = 1275; //屏幕横竖屏切换
	public static final String kChangeScreenOrientation = "changeScreenOrientation";//屏幕横竖屏切换
	public static final String kChangeScreenOrientationCallBack= "changeScreenOrientationCallBack";//屏幕横竖屏切换回调
	public static final int OPEN_CANMER=1300; //打开摄像机
	
	// 权限申请
	public static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1301;
	public static final int AR_PICK_GALLERY_REQUEST_CODE = 0x1002;
	public static final int AR_TAKE_PHOTO_REQUEST_CODE = 0x1001;
	public static final int AR_CROP_PHOTO_REQUEST_CODE = 0x1003;
	public static final int AR_OPEN_QQ_REQUEST_CODE = 0x1004; //打开手机QQ
	public static final int AR_OPEN_WEIXIN_REQUEST_CODE = 0x1005; //打开微信
	public static final int AR_SCAN_QR_REQUEST_CODE = 0x1006;
	public static final int AR_DEVICE_PLUGIN_CONSTANT = 0x9999;

	public static final int HANDLER_SAVEIMAGE_TO_PHOTOALBUM = 1278;     //保存图片到相册
	public static final String kSaveImageToPhotoAlbumCallBack = "saveImageToPhotoAlbumCallBack";
	public final static int HANDLER_APP_ACTIVITYRESULT  = 1225;
	public final static int HANDLER_GET_CONTACTS  = 1227;
	public final static int HANDLER_OPEN_WEBPAGE = 1228;
	public final static int HANDLER_ALIX_PAY = 714;
	public final static int HANDLER_CUSTOMER_SERVICE_CALLBACK = 1279; //打开客服回调
	public final static String kCustomerServiceCallBack = "onCustomerServiceCallBack";
	
	
	/**
	 * Null until the first getHandlerManager call builds the instance.
	 */
	private static HandlerManager handlerMachine = null;
	/**
	 * Integer-keyed lists read by handleEvent; a list stays in the map after its last listener is
	 * removed one at a time.
	 */
	private HashMap<Integer,ArrayList<EventFunc>>mEventMap=new HashMap<>();
	/**
	 * Read only by handle(); kept apart from mEventMap so a numeric code and a string key never
	 * share listeners.
	 */
	private HashMap<String,ArrayList<EventFunc>>mStringEventMap=new HashMap<>();
	private Game context;

	/**
	 * Builds the instance on the first call and returns that same object afterwards, so every
	 * caller sees the same listener tables.
	 */
	public static HandlerManager getHandlerManager() {
		if(handlerMachine == null){
			handlerMachine = new HandlerManager();
		}	
		return handlerMachine;
	}
	
	/**
	 * Runs synchronously on the thread that dispatches the event and receives that call's obj
	 * unchanged.
	 */
	public interface EventFunc{
		public void run(Object data);
	}
	
	/**
	 * Creates the list on first use; duplicates are not checked, so the same func registered twice
	 * runs twice per event, in registration order.
	 */
	public void addEventListener(Integer nEventType,EventFunc func){
		ArrayList<EventFunc>event=mEventMap.get(nEventType);
		if(event==null){
			event=new ArrayList<EventFunc>();
			mEventMap.put(nEventType, event);
		}
		event.add(func);	
	}
	
	/**
	 * Like the integer version, but on mStringEventMap.
	 */
	public void addEventListener(String key,EventFunc func){
		ArrayList<EventFunc>event=mStringEventMap.get(key);
		if(event==null){
			event=new ArrayList<EventFunc>();
			mStringEventMap.put(key, event);
		}
		event.add(func);	
	}
	
	
	/**
	 * Reads field key + "_parm" of the Dict entry named key: for "autoDial" that is ("autoDial",
	 * "autoDial_parm"). The value is logged before it is returned.
	 */
	public String getParam(String key){
		String value=Dict.getString(key, key+kparmPostfix);
		Log.i(key, "HandlerManager.getParm()获取参数值： "+value);
		return value;
	}
	
	/**
	 * Returns the listed fields of Dict entry key as one JSON object. The TreeMap sorts by field
	 * name and keeps one entry per name, so ["b","a","a"] yields a then b; an empty array gives an
	 * empty object and a null array throws NullPointerException.
	 */
	public String getParam(String key,String []param){
		TreeMap<String,Object>map=new TreeMap<String,Object>();
		for(int i=0;i<param.length;i++){
			String	value=Dict.getString(key, param[i]);
			map.put(param[i], value);
		}
		return new JsonUtil(map).toString();
	}
	
	/**
	 * Runs each listener for key in registration order on the caller's thread; an unknown key does
	 * nothing. A listener must not add or remove listeners for the same key while it runs, or the
	 * ArrayList iterator throws ConcurrentModificationException.
	 */
	public void handle(String key,Object obj){
		ArrayList<EventFunc>event=mStringEventMap.get(key);
		if(event!=null){
			for(EventFunc eventfunc:event)
				eventfunc.run(obj);
		}	
		
	}
	
	/**
	 * Integer counterpart of handle() with the same order and the same rule against changing the
	 * list mid-loop.
	 */
	public void handleEvent(int nEvent,Object obj){
		ArrayList<EventFunc>event=mEventMap.get(nEvent);
		if(event!=null){
			for(EventFunc eventfunc:event)
				eventfunc.run(obj);
		}
		
	}
	
	/**
	 * obj is cast to String in the preload, download, dump, contacts and log upload cases, so
	 * another type there throws ClassCastException; param is read only by the download case.
	 */
	public void handler(int nEvent,Object obj,String param){
		// Logs the dispatching thread's id; every case runs on that thread except the signal
		// strength lookup.
		Log.d("john.doe","handler"+Thread.currentThread().getId());
		switch(nEvent){
		case GET_NETWORK_AVAILABILITY:
			ToolKit.GetNetworkAvailability();
			break;
		case GET_NETWORK_ACTIVITY:
			ToolKit.GetNetworkActivity();
			break;		
		case HANDLER_SET_NEWWORK:
			ToolKit.setNetworkMethod();
			break;
		case HANDLER_PRELOAD_SOUND :
			ThreadUtil preloadSound = new ThreadUtil();
			preloadSound.doPreloadSound((String)obj);		
			break;
		case SYS_DEVICE_ID:
			// A null id goes out through luaCallEvent as status 1 with no payload.
			String deviceId = SysInfo.onGetDeviceId(Game.mActivity, true);
			luaCallEvent("getDeviceId",deviceId);
			break;
		case SYS_MACHINE_ID:
			String machineId = SysInfo.onGetMachineId(Game.mActivity, true);
			luaCallEvent("getMachineId",machineId);
			break;
		case SMS_REGISTER:
			SmsUtil.sendSms(Game.mActivity,obj);
			break;
		case SMS_GET_PW:
			String machineIdGPW = SysInfo.onGetMachineId(Game.mActivity, true);
			luaCallEvent("sendSmsByGetNewPW",machineIdGPW);
			break;
		case SYS_PHONE_INFO:
			String phoneinfo = SysInfo.LocalInfo(Game.mActivity);
			luaCallEvent("getPhoneInfo",phoneinfo);
			break;			
		case SYS_BATTERY_INFO:
			BatteryUtil.getBatteryLevel("GetBatteryLevel");
			break;		
		case SYS_MEMORY_INFO:
			MemoryUtil.getMemory();
			break;
		
	
		case HANDLER_DEVICE_SHAKE:
			// Millisecond durations alternating off and on: no wait, then 500 ms of vibration.
			long[] pattern = {0,500};   // 停止 开启
			Game.vibrate(pattern, -1);  //不重复 
			break;		
		case HANDLER_DOWNLOAD_FILE:
			FileDownload fileDownload=new FileDownload();
			fileDownload.doDownload((String)obj,param);
			break;
		case HANDLER_UPLOAD_DUMP_FILE:
			UploadDumpFile dump=new UploadDumpFile();
			dump.execute((String)obj);
			break;
		case HANDLER_GET_CONTACTS:
			Contacts contacts=new Contacts();
			contacts.execute((String)obj);
			break;
		// The work is posted to the Lua thread, so this case returns before any result is sent.
		case HANDLER_GET_SIGNALSTRENGTH:{
			// 在Lua线程中回调结果
			Game.mActivity.runOnLuaThread(new Runnable() {
				@Override
				public void run(){
					WifiManager wifiManager = (WifiManager)Game.mActivity.getSystemService(Context.WIFI_SERVICE);
					int signalStrength = 0;
					// An enabled Wi-Fi radio picks the Wi-Fi reading even without a connection;
					// otherwise the SIM reading is used.
					if(wifiManager.isWifiEnabled()) {
						signalStrength = WifiStrengthBroadcastReceiver.getStrength();
					}else{
						signalStrength = SimStrengthPhoneStateListener.getStrength();
					}
					
					// Sent as JSON such as {"signalStrength":3}.
					TreeMap<String, Object> returnmap = new TreeMap<String,Object>();
					returnmap.put("signalStrength", signalStrength);
					HandlerManager.getHandlerManager().luaCallEvent("getSignalStrength",new JsonUtil(returnmap).toString());
				}
			});
		}
			break;
		case HANDLER_UPLOAD_LOG_FILE:
			UploadLogFile log=new UploadLogFile();
			log.execute((String)obj);
			break;
		// Any code without a case, such as SETMUSIC, lands here and is dropped silently if no
		// listener is registered.
		default:
			handleEvent(nEvent,obj);
		}
	
	}
	
	/**
	 * Stores key under (kcallEvent, kcallEvent) so the Lua side knows which event fired, writes
	 * status and payload, then calls call_lua; the writes must come first, since they are read
	 * during that call. ("getDeviceId", "abc") sets status 0 and ("getDeviceId",
	 * "getDeviceId_result") to "abc".
	 */
	public void luaCallEvent(String key,String values){
		Dict.setString(kcallEvent,kcallEvent,key);
		if(values!=null){
			Dict.setInt(key, kCallResult, 0);
			Dict.setString(key, key+kResultPostfix, values);
		}else{
			// Only the status changes here; an earlier payload for key stays in Dict, so the
			// reader must check CallResult first.
			Dict.setInt(key, kCallResult, 1);
		}
		GameActivity.call_lua(kLuacallEvent);
	}
	
	/**
	 * Acts like luaCallEvent with a null value; values is ignored.
	 */
	public void luaCallEventFail(String key,String values){
		Dict.setString(kcallEvent,kcallEvent,key);
			Dict.setInt(key, kCallResult, 1);
		GameActivity.call_lua(kLuacallEvent);
	}
	
	
	/**
	 * ArrayList.remove drops only the first element equal to func, so a listener added twice needs
	 * two calls; an empty list stays in the map.
	 */
	public void removeEventListener(Integer nEventType,EventFunc func){
		ArrayList<EventFunc>event=mEventMap.get(nEventType);
		if(event!=null){
			event.remove(func);
		}	
	}
	
	public void removeEventListener(String key,EventFunc func){
		ArrayList<EventFunc>event=mStringEventMap.get(key);
		if(event!=null){
			event.remove(func);
		}	
	}
	
	/**
	 * Drops the whole list for the code; an absent code is a no-op.
	 */
	public void removeEventListeners(Integer nEventType){
		ArrayList<EventFunc>event=mEventMap.get(nEventType);
		if(event!=null){
			mEventMap.remove(nEventType);
		}	
	}
	
	/**
	 * String counterpart of the method above.
	 */
	public void removeEventListeners(String key){
		ArrayList<EventFunc>event=mStringEventMap.get(key);
		if(event!=null){
			mStringEventMap.remove(key);
		}	
	}

	public void setContext(Game activity) {
		this.context =activity;
	}
	
}
