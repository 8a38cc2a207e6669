package com.lanveria.entity.godsdk;

import android.os.Bundle;
import android.os.Message;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.enginelnbenxiqp.main.Game;

/**
 * Share results handed to the game, which tells Lua.
 */
public class GodSDKShareHelper {

	private static GodSDKShareHelper instance = null;

	public static synchronized GodSDKShareHelper getInstance() {
		if (instance == null) {
			instance = new GodSDKShareHelper();
		}
		return instance;
	}

	/**
	 * Result of opening QQ (request 4100): Game's case 1210 hands it to Lua's openShareAppCallBack.
	 */
	public void onOpenQQResult(boolean success) {
		sendOpenShareAppResult(success, "qq");
	}

	static void sendOpenShareAppResult(boolean success, String channel) {
		Bundle bundle = new Bundle();
		bundle.putInt("resultCode", success ? 1 : 0);
		bundle.putString("openShareChannel", channel);
		Message msg = Message.obtain(Game.getGameHandler(), HandlerManager.HANDER_OPEN_SHARE_APP_RESULT);
		msg.setData(bundle);
		msg.sendToTarget();
	}
}
