package com.lanveria.customerservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network facts for customer service.
 */
public class NetWorkUtils {

	/** getAPNType's answer when no network is connected. */
	public static final int NO_NETWORK = -1;

	/**
	 * The connected network's type: ConnectivityManager.TYPE_WIFI on Wi-Fi, the TelephonyManager
	 * NETWORK_TYPE_* subtype on mobile data, the ConnectivityManager type of any other network, or
	 * NO_NETWORK.
	 */
	public static int getAPNType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			// Connecting but not yet connected also counts as no network.
			return NO_NETWORK;
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			// Subtype numbers share a range with the ConnectivityManager types. NETWORK_TYPE_GPRS
			// and TYPE_WIFI are both 1.
			return info.getSubtype();
		}
		return info.getType();
	}

	/** The Wi-Fi address of this device in dotted form, "" when it has none. */
	public static String getWIFILocalIpAdress(Context context) {
		WifiInfo info = wifiInfo(context);
		int ip = info == null ? 0 : info.getIpAddress();
		// 0 means Wi-Fi has no address.
		if (ip == 0) {
			return "";
		}
		// The int holds the address low byte first. For example, 0x0101A8C0 gives 192.168.1.1.
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	/** The first IPv4 address of this device that is not a loopback one, "" when it has none. */
	public static String getGPRSLocalIpAddress() {
		try {
			// getNetworkInterfaces returns null when there are no interfaces, and Collections.list
			// would throw on null.
			if (NetworkInterface.getNetworkInterfaces() == null) {
				return "";
			}
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					// The first match in interface order wins. It need not be the mobile
					// interface.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "";
	}

	/** The Wi-Fi MAC address, "" when the device does not tell it. */
	public static String getMacAddress(Context context) {
		WifiInfo info = wifiInfo(context);
		// Newer Android versions return a fixed placeholder here instead of the real address.
		String mac = info == null ? null : info.getMacAddress();
		return mac == null ? "" : mac;
	}

	private static WifiInfo wifiInfo(Context context) {
		// Taken from the application context so the WifiManager holds no activity.
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm == null ? null : wm.getConnectionInfo();
	}
}
