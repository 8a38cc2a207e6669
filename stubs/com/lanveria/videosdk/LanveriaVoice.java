package com.lanveria.videosdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Process;

/**
 * Stand-in for the LanveriaVoice voice-chat SDK (its native library and voice server are not part of
 * this project). It keeps the SDK's session state on this device and answers through the Handler it
 * is given, with the message codes entity/videosdk/VideoSDKHelper handles: login needs valid ids and
 * a connected network; the microphone needs a logged-in session, audio enabled and the RECORD_AUDIO
 * permission. No sound is recorded or sent.
 */
public class LanveriaVoice {

	public static final int MSG_LOGIN_SUCCESS = 54;
	public static final int MSG_LOGIN_FAIL = 64;
	/** A user entered (obj true) or left (obj false) the room; arg1 is the user id. */
	public static final int MSG_USER_IN_ROOM = 97;
	/** A user's voice is sent (obj true) or not (obj false); arg1 is the user id. */
	public static final int MSG_USER_AUDIO_SEND = 98;
	public static final int MSG_MICROPHONE_CLOSE = 102;
	public static final int MSG_MICROPHONE_OPEN = 103;
	public static final int MSG_MICROPHONE_OPERATE_FAIL = 104;
	public static final int MSG_MICROPHONE_OPEN_ERROR = 87;

	private static LanveriaVoice sInstance;

	private final Context mContext;
	private final int mUserId;
	private final boolean mAudioEnable;
	private final Handler mHandler;
	private boolean mLoggedIn;
	private boolean mMicrophoneOpen;
	private boolean mAudioSend;

	private LanveriaVoice(Context context, int userId, boolean audioEnable, Handler handler) {
		mContext = context;
		mUserId = userId;
		mAudioEnable = audioEnable;
		mHandler = handler;
	}

	/** The current session, or null when none was started or it was destroyed. */
	public static LanveriaVoice getInstance() {
		return sInstance;
	}

	/**
	 * Starts a session and logs it into the room; the answer (login success or fail) goes to handler.
	 * Room type, frame type, 2G support, orientation, Bluetooth, video and version are media settings
	 * of the real SDK that the stand-in does not use.
	 */
	public static synchronized LanveriaVoice getInstance(Context context, int appId, int userId, int roomId,
			int roomType, int frameType, boolean support2G, int orientation, boolean bluetooth,
			boolean audioEnable, boolean videoEnable, int version, Handler handler) {
		sInstance = new LanveriaVoice(context, userId, audioEnable, handler);
		if (appId > 0 && userId > 0 && roomId > 0 && isConnected(context)) {
			sInstance.mLoggedIn = true;
			sInstance.send(MSG_LOGIN_SUCCESS, 0, null);
			sInstance.send(MSG_USER_IN_ROOM, userId, Boolean.TRUE);
		} else {
			sInstance.send(MSG_LOGIN_FAIL, 0, null);
		}
		return sInstance;
	}

	/** Opens or closes the microphone. */
	public synchronized void setAudioControlInfo(boolean open) {
		if (!mLoggedIn || !mAudioEnable) {
			send(MSG_MICROPHONE_OPERATE_FAIL, 0, null);
		} else if (open && mContext.checkPermission(Manifest.permission.RECORD_AUDIO, Process.myPid(),
				Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
			send(MSG_MICROPHONE_OPEN_ERROR, 0, null);
		} else {
			mMicrophoneOpen = open;
			send(open ? MSG_MICROPHONE_OPEN : MSG_MICROPHONE_CLOSE, 0, null);
		}
	}

	/** Starts or stops sending this user's voice; the room is told of the change. */
	public synchronized void setAudioSend(boolean send) {
		if (mLoggedIn && mAudioSend != (send && mMicrophoneOpen)) {
			mAudioSend = send && mMicrophoneOpen;
			send(MSG_USER_AUDIO_SEND, mUserId, Boolean.valueOf(mAudioSend));
		}
	}

	/** Logs out: the user leaves the room and the session ends. */
	public synchronized void Destory() {
		if (mLoggedIn) {
			mLoggedIn = false;
			mMicrophoneOpen = false;
			mAudioSend = false;
			send(MSG_USER_IN_ROOM, mUserId, Boolean.FALSE);
		}
		synchronized (LanveriaVoice.class) {
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}

	private void send(int what, int arg1, Object obj) {
		if (mHandler != null) {
			mHandler.obtainMessage(what, arg1, 0, obj).sendToTarget();
		}
	}

	private static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
