/*
 * Static entry points called from Lua for device model, OS version, network type, IP and MAC
 * address, and for starting image picking or capture through the shared ImageGallery bound to the
 * Game activity.
 */
package com.lanveria.customerservice;

import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lanveria.app.debug.Log;
import com.lanveria.enginelnbenxiqp.main.Game;

/** 
    @Description:Lua调用Android方法的类
*/
public class LuaCallManager {

	public static int canRecord(){
		return 0;
	}
	
	/**
	 * The int holds the first octet in its lowest byte, so 0x0100A8C0 gives 192.168.0.1.
	 */
	private static String formatIpAddress(int ipAddress) {
		return (ipAddress & 0xFF)  + "." +
				((ipAddress >> 8 ) & 0xFF) + "." +
				((ipAddress >> 16 ) & 0xFF) + "." +
				( ipAddress >> 24 & 0xFF) ;
	}
	/**
	 * 获得网络类型
	 */
	public static int getConnectivity() {
		return NetWorkUtils.getAPNType(Game.getInstance());
	}
	/** 
	 * 得到设备型号
	*/
	public static String getDeviceDetail() {
		return Build.MODEL;
	}
	/**
	 * 获取ip
	 */
	public static String getIP(){
		int nettype = NetWorkUtils.getAPNType(Game.getInstance());
		// The APN type is compared with both ConnectivityManager and TelephonyManager constants.
		// Any value matching neither branch, including no connection, yields an empty string.
		if(nettype == ConnectivityManager.TYPE_WIFI)
		{
			return NetWorkUtils.getWIFILocalIpAdress(Game.getInstance());
		}
		else if(nettype == TelephonyManager.NETWORK_TYPE_CDMA || nettype ==  TelephonyManager.NETWORK_TYPE_UMTS || nettype == TelephonyManager.NETWORK_TYPE_EDGE)
		{
			return NetWorkUtils.getGPRSLocalIpAddress();
		}
		return "";
	}
	/**
	 * 获取MAC地址
	 */
	public static String getMacAddress(){
		return NetWorkUtils.getMacAddress(Game.getInstance());
	}
	
	public static String getOSVersion(){
		return Build.VERSION.RELEASE;
	}
	
	public static void RequestGallery(int luaId,String path)
	{
		Log.v("LuaCallManager", "RequestGallery");
		// The argument order is swapped here: the Lua id comes first in this method but second in
		// showCallery.
		ImageGallery.getInstance(Game.getInstance()).showCallery(path,luaId);
	}
	public static void RequestCapture(int luaId,String path)
	{
		Log.v("LuaCallManager", "RequestCapture");
		ImageGallery.getInstance(Game.getInstance()).showCpture(path,luaId);
	}
}
