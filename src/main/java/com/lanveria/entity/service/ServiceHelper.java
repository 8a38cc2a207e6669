package com.lanveria.entity.service;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.enginelnbenxiqp.main.Game;
import com.lanveria.enginelnbenxiqp.main.GameActivity;

/**
 * Readies the game's services as the activity is created: hands the running Game to HandlerManager,
 * which serves the commands from Lua.
 */
public class ServiceHelper {

	private static ServiceHelper instance;

	public static synchronized ServiceHelper getInstance() {
		if (instance == null) {
			instance = new ServiceHelper();
		}
		return instance;
	}

	public void init() {
		HandlerManager.getHandlerManager().setContext((Game) GameActivity.mActivity);
	}
}
