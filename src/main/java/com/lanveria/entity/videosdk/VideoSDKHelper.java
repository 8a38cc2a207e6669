/*
 * Connects the voice SDK to the game. login creates the SDK instance and hands it mHandler, so SDK
 * events arrive in handleMessage. Each event becomes a small JSON map with a "cmd" entry, which is
 * passed synchronously to the game handler with what set to GAME_TRAN_LUA. Opening the microphone
 * on a mobile network first shows a prompt, and that prompt reports its outcome through the same
 * JSON path in sendVideoCmd. The microphone methods do nothing but log until the SDK instance
 * exists.
 */
package com.lanveria.entity.videosdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginelnbenxiqp.main.Game;
import com.lanveria.util.JsonUtil;
import com.lanveria.util.NetworkUtil;
import com.lanveria.videosdk.LanveriaVoice;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

/**
 * Singleton bridge between the LanveriaVoice SDK and the game; every SDK event and dialog choice is
 * turned into a JSON command and passed to the game handler under GAME_TRAN_LUA.
 */
public class VideoSDKHelper {

	/**
	 * Values put under the "cmd" key of the JSON messages sent to the game.
	 */
	private static final String USER_STATUS_CHANGE = "cmd_users_status_change";
	private static final String LOGIN_SUCCESS = "cmd_login_success";
	private static final String LOGIN_FAIL = "cmd_login_fail";
	private static final String MICROPHONE_CLOSE = "cmd_microphone_close";
	private static final String MICROPHONE_OPEN = "cmd_microphone_open";
	private static final String MICROPHONE_OPERATE_FAIL = "cmd_microphone_operate_fail";
	private static final String MICROPHONE_OPEN_ERROR = "cmd_microphone_open_error";
	private static final String DIALOG_ISSHOWING = "cmd_dialog_showing";
	// 发往游戏处理器、再转交Lua的消息号
	private static final int GAME_TRAN_LUA = HandlerManager.HANDLER_VIDEO_RESULT;
	/**
	 * Created lazily by getInstance and shared by every caller, including the SDK events routed
	 * through mHandler.
	 */
	private static VideoSDKHelper instance = null;
	private int mAppId;
	private int mUserId;
	private int mRoomId;
	private int mRoomType;
	private int mFrameType;
	private int mOrientation;
	private boolean mBluetooth;
	private boolean mAudioEnable;
	private boolean mSupport2G;
	private int mVersion;
	
	/**
	 * The no-argument Handler constructor binds to the looper of the current thread, so this
	 * handler belongs to the thread that first calls getInstance; login passes it to the SDK.
	 */
	public Handler mHandler = new VideoSDKHandler(this);
	
	private VideoSDKHelper(){}
	
	public static VideoSDKHelper getInstance(){
		// The unlocked check skips the lock once the instance exists, and initInstance checks
		// again under the lock so two racing first callers still create a single helper.
		if (instance == null) {
			initInstance();
		}
		return instance;
	}
	
	private static synchronized void initInstance(){
		if (instance == null) {
			instance = new VideoSDKHelper();
		}
	}
	
	/**
	 * Holds the helper only weakly, so this handler does not keep it alive; a message that arrives
	 * after the helper is collected is dropped.
	 */
	static class VideoSDKHandler extends Handler{

		private final WeakReference<VideoSDKHelper> mHelper;
		
		VideoSDKHandler(VideoSDKHelper helper){
			mHelper = new WeakReference<VideoSDKHelper>(helper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			VideoSDKHelper helper = mHelper.get();
			if (helper != null) {
				helper.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Any existing SDK session is destroyed first, then a new one is built from the caller's ids
	 * and version plus fixed values: room type 3, frame type 0, orientation 2, Bluetooth off and
	 * audio on.
	 */
	public void login(int appId,int userId,int roomId,boolean support2G,int version){
		if (LanveriaVoice.getInstance() != null) {
			LanveriaVoice.getInstance().Destory();
		}
		this.mAppId = appId;
		this.mUserId = userId; 
		this.mRoomId = roomId;
		this.mRoomType = 3;
		this.mFrameType = 0;
		this.mOrientation = 2;
		this.mBluetooth = false;
		this.mAudioEnable = true;
		this.mSupport2G = support2G;
		this.mVersion = version;
		Log.v("VideoSdk", "appId:" + mAppId + " userId:" + mUserId 
				+ " roomId:" + mRoomId);
		LanveriaVoice.getInstance(Game.mActivity, mAppId, mUserId, mRoomId,mRoomType, 
				mFrameType, mSupport2G, mOrientation, mBluetooth, mAudioEnable, false, mVersion, mHandler);
	}
	
	public void logout(){
		if (LanveriaVoice.getInstance() == null) {
			Log.v("VideoSdk", "LanveriaVoice未初始化");
		}else {
			LanveriaVoice.getInstance().Destory();
		}
	}
	
	/**
	 * On a mobile network the microphone is not opened here; the prompt decides, and its result
	 * arrives later through the dialog callbacks. On any other network audio control is switched
	 * on at once.
	 */
	public void openMicrophone(String tips){
		if (LanveriaVoice.getInstance() == null) {
			Log.v("VideoSdk", "LanveriaVoice未登录");
		}else {
			if (NetworkUtil.isMobileNetwork(Game.mActivity)) {
				showDialog(tips);
			}else {
				LanveriaVoice.getInstance().setAudioControlInfo(true);
			}
		}
	}
	
	public void closeMicrophone(){
		if (LanveriaVoice.getInstance() == null) {
			Log.v("VideoSdk", "LanveriaVoice未登录");
		}else {
			LanveriaVoice.getInstance().setAudioControlInfo(false);
		}
	}
	
	/**
	 * A null or empty tips falls back to the built-in data-usage warning. Both the positive button
	 * and a cancel send MICROPHONE_OPERATE_FAIL, and only the neutral button turns audio control
	 * on.
	 */
	private void showDialog(String tips) {
		if (tips== null || tips.length()<=0) {
			tips = "您现在使用的是运营商网络，继续使用会\n消耗手机流量，且无法保证语音质量。";
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				Game.mActivity);
		dialog.setMessage(tips);
		dialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendVideoCmd(MICROPHONE_OPERATE_FAIL);
			}
		});
		dialog.setNeutralButton("继续使用", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LanveriaVoice.getInstance().setAudioControlInfo(true);
			}
		});
		// The back key or a touch outside cancels as the cancel button does.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				sendVideoCmd(MICROPHONE_OPERATE_FAIL);
			}
		});
		
		// The game is told the dialog is showing before it appears, because show is only queued to
		// the UI thread here.
		sendVideoCmd(DIALOG_ISSHOWING);
		// Lua calls on the engine's thread; the prompt is shown on the UI thread
		Game.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.show();
			}
		});
	}
	
	/**
	 * Builds a map holding only "cmd" and calls the game handler's handleMessage directly rather
	 * than posting it, so it runs on the caller's thread, which is the UI thread for dialog
	 * callbacks.
	 */
	private void sendVideoCmd(String cmd) {
		TreeMap<String, Object> infoMap = new TreeMap<String, Object>();
		infoMap.put("cmd", cmd);
		String mes = new JsonUtil(infoMap).toString();
		Message msg = new Message();
		msg.what = GAME_TRAN_LUA;
		msg.obj  = mes;
		Game.getGameHandler().handleMessage(msg);
	}
	
	/**
	 * Maps SDK message codes to commands. 54 and 64 give the login results. 97, 98, 105 and 112
	 * give USER_STATUS_CHANGE, with isEnable as 1 or 0 from the Boolean in obj and userId from
	 * arg1. 102 and 103 also switch audio sending off or on. 104 and 87 give failure commands, and
	 * any other code sends cmd_undefine. Example: what 98, arg1 42, obj true produces
	 * cmd_users_status_change with isEnable 1 and userId 42.
	 */
	public void handleMessage(Message msg) {

		TreeMap<String, Object> infoMap = new TreeMap<String, Object>();
		String cmdStr = "cmd_undefine";
		int userId;
		boolean isOpen;
		switch (msg.what) {
		case 54:
			cmdStr = LOGIN_SUCCESS;
			break;
		case 64:
			cmdStr = LOGIN_FAIL;
			break;
		case 97:
			// obj must hold a Boolean for these cases; a null obj throws on unboxing.
			isOpen =(Boolean) msg.obj;
			userId =msg.arg1;
			cmdStr = USER_STATUS_CHANGE;
			infoMap.put("isEnable", isOpen?1:0);
			infoMap.put("userId", userId);
			break;
		case 104:
			cmdStr = MICROPHONE_OPERATE_FAIL;
			break;
		case 98:
			userId =msg.arg1;
			isOpen =(Boolean) msg.obj;
			cmdStr = USER_STATUS_CHANGE;
			infoMap.put("isEnable", isOpen?1:0);
			infoMap.put("userId", userId);
			break;
		case 102:
			cmdStr = MICROPHONE_CLOSE;
            // Besides being reported, 102 and 103 stop or start audio sending on the existing SDK
            // instance.
            LanveriaVoice.getInstance().setAudioSend(false);
			break;
		case 103:
			cmdStr = MICROPHONE_OPEN;
            LanveriaVoice.getInstance().setAudioSend(true);
			break;
		case 105:
			isOpen =(Boolean) msg.obj;
			userId =msg.arg1;
			cmdStr =USER_STATUS_CHANGE;
			infoMap.put("isEnable", isOpen?1:0);
			infoMap.put("userId", userId);
			break;
		case 112:
			isOpen =(Boolean) msg.obj;
			userId =msg.arg1;
			cmdStr =USER_STATUS_CHANGE;
			infoMap.put("isEnable", isOpen?1:0);
			infoMap.put("userId", userId);
			break;
		case 87:
			cmdStr = MICROPHONE_OPEN_ERROR;
			break;
		default:
			break;
		}
		infoMap.put("cmd", cmdStr);
		String mes = new JsonUtil(infoMap).toString();
		Log.v("VideoSdk result ", mes);
		Message message = new Message();
		message.what = GAME_TRAN_LUA;
		message.obj = mes;
		Game.getGameHandler().handleMessage(message);
		// After an open error has been reported, audio control is switched off through
		// closeMicrophone.
		if (cmdStr == MICROPHONE_OPEN_ERROR) {
			closeMicrophone();
		}
	}
	
}
