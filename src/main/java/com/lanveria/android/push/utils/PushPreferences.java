package com.lanveria.android.push.utils;

import android.content.Context;

/**
 * All values live in the private preferences file "LanveriaAndroidPush", so these helpers share keys
 * only with other code using that same file name.
 */
public class PushPreferences {
	/**
	 * 保存Integer字段的数据到Preference
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void putInt(Context context,String key,int value){
		// apply() writes to memory at once and to disk in the background, so a read right after
		// sees the value, but a process kill just after may lose it.
		context.getSharedPreferences("LanveriaAndroidPush",context.MODE_PRIVATE).edit().putInt(key, value).apply();
	}
	
	/**
	 * 保存String字段的数据到Preference
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void putString(Context context,String key,String value){
		context.getSharedPreferences("LanveriaAndroidPush",context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
	
	/**
	 * 保存Boolean字段的数据到Preference
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void putBoolean(Context context,String key,boolean value){
		context.getSharedPreferences("LanveriaAndroidPush",context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
	}
	
	/**
	 * 从Preference取出Integer字段的数据
	 * @param context
	 * @param key
	 * @param defValue
	 */
	public static int getInt(Context context,String key,int defValue){
		// Reading an int key that holds another type throws ClassCastException rather than
		// returning defValue; defValue is returned only when the key is absent.
		return context.getSharedPreferences("LanveriaAndroidPush",context.MODE_PRIVATE).getInt(key,defValue);
	}
	
	/**
	 * 从Preference取出String字段的数据
	 * @param context
	 * @param key
	 * @param defValue
	 */
	public static String getString(Context context,String key,String defValue){
		return context.getSharedPreferences("LanveriaAndroidPush",context.MODE_PRIVATE).getString(key,defValue);
	}
	
	/**
	 * 从Preference取出Boolean字段的数据
	 * @param context
	 * @param key
	 * @param defValue
	 */
	public static boolean getBoolean(Context context,String key,boolean defValue){
		return context.getSharedPreferences("LanveriaAndroidPush",context.MODE_PRIVATE).getBoolean(key,defValue);
	}
}
