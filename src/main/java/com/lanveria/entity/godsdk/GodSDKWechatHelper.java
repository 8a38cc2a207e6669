package com.lanveria.entity.godsdk;

/**
 * WeChat results handed to the game, which tells Lua.
 */
public class GodSDKWechatHelper {

	/**
	 * Result of opening WeChat (request 4101): Game's case 1210 hands it to Lua's openShareAppCallBack.
	 */
	public static void onOpenWeiXinResult(boolean success) {
		GodSDKShareHelper.sendOpenShareAppResult(success, "weiXin");
	}
}
