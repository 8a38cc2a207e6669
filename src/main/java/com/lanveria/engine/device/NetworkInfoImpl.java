/*
 * Reports the device's network state to native code. The query methods read the active NetworkInfo
 * from a ConnectivityManager that is cached on first use, and map Android network types onto this
 * class's integer codes. _getNetworkType gives the coarse codes 0–3, while _getNetworkSubType
 * further splits mobile links into the 2G–4G codes through _getMobileNetworkType. Between
 * enableConnectivityNetworkEvent(true) and (false), networkReceiver turns each connectivity
 * broadcast into a (connected, sub-type) pair, which onNetworkEvent posts to the render thread for
 * nativeEvent. Device must already hold an activity before any method here runs.
 */
package com.lanveria.engine.device;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkInfoImpl
{

    /**
     * Filled on the first call to getConnectivityManager and then shared by every query method.
     */
    private static ConnectivityManager connManager = null;

    /**
     * getNetworkType returns the coarse codes 0–3; getNetworkSubType and the receiver return 10–13
     * for mobile links but reuse WIFI, ETHERNET and UNK for other links, so their callers must
     * expect both ranges.
     */
    public static final int NETWORK_TYPE_MOBILE  = 0;
    public static final int NETWORK_TYPE_WIFI    = 1;
    public static final int NETWORK_TYPE_ETHERNET = 2;
    public static final int NETWORK_TYPE_UNK     = 3;
    public static final int NETWORK_TYPE_2G      = 10;
    public static final int NETWORK_TYPE_3G      = 11;
    public static final int NETWORK_TYPE_4G      = 12;
    public static final int NETWORK_TYPE_5G      = 13;

    /**
     * True while networkReceiver is registered; it makes repeated enable or disable calls return
     * early.
     */
    private static boolean isNetworkReg = false;

    public static BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            // When the broadcast carries no NetworkInfo, only the no-connectivity flag is left and
            // type stays UNK; for example, no info with EXTRA_NO_CONNECTIVITY true reports (false,
            // UNK).
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            int type = NetworkInfoImpl.NETWORK_TYPE_UNK;
            boolean connected = false;
            if (info != null) {
                connected = info.isConnected();
                // This is the sub-type code, so a mobile change reports 2G, 3G or 4G rather than
                // MOBILE.
                type = _getNetworkSubType(info);
            } else {
                connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            }
            onNetworkEvent(connected, type);
        }
    };

    public static void init() {

    }

    /**
     * Synchronized so that threads racing on the first call look the service up only once.
     */
    private synchronized static ConnectivityManager getConnectivityManager()
    {
        if (connManager == null)
            connManager = (ConnectivityManager) Device.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager;
    }

    @SuppressLint("MissingPermission")
    private static int _getMobileNetworkType(NetworkInfo info)
    {
        // The UMTS, EVDO, HSPA and eHRPD cases below only break, so they keep this starting value
        // of 3G.
        int ret = NETWORK_TYPE_3G;
        // Starts empty so that the string comparisons in the default branch still run when info is
        // null.
        String type = "";
        if (info != null)
            type = info.getSubtypeName();

        TelephonyManager telManager = Device.getTelephonyManager();
        // If reading the radio type throws SecurityException, teleType stays 0 (TelephonyManager's
        // unknown type), which lands in the default branch and is judged by the subtype name
        // alone.
        int teleType = 0;
        try {
            teleType = telManager.getNetworkType();
        } catch (java.lang.SecurityException e){
            e.printStackTrace();
        }

        switch (teleType)
        {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            ret = NETWORK_TYPE_2G;
            break;
        case TelephonyManager.NETWORK_TYPE_LTE:
            ret = NETWORK_TYPE_4G;
            break;
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_EHRPD:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            break;
        default:
            // Radio codes outside the lists are classed by subtype name, ignoring case: "wcdma"
            // gives 3G, and any other name, including the empty one, gives UNK.
            if (type.equalsIgnoreCase("TD-SCDMA") || type.equalsIgnoreCase("WCDMA") || type.equalsIgnoreCase("CDMA2000"))
                ret = NETWORK_TYPE_3G;
            else
                ret = NETWORK_TYPE_UNK;
        }

        return ret;
    }

    private static int _getNetworkSubType(NetworkInfo info)
    {
        int ret = NetworkInfoImpl.NETWORK_TYPE_UNK;
        if (info == null)
            return ret;
        // Unlike _getNetworkType, there is no isConnected check here, so a network that is not
        // connected still gets its sub-type.
        switch (info.getType())
        {
        case ConnectivityManager.TYPE_WIFI:
            ret = NetworkInfoImpl.NETWORK_TYPE_WIFI;
            break;
        case ConnectivityManager.TYPE_MOBILE:
        case ConnectivityManager.TYPE_MOBILE_DUN:
            ret = _getMobileNetworkType(info);
            break;
        case ConnectivityManager.TYPE_ETHERNET:
            ret = NetworkInfoImpl.NETWORK_TYPE_ETHERNET;
            break;
        default:
            ret = NetworkInfoImpl.NETWORK_TYPE_UNK;
            break;
        }
        return ret;
    }

    private static int _getNetworkType(NetworkInfo info)
    {
        int ret = NETWORK_TYPE_UNK;
        if (info == null)
            return ret;
        // A network that exists but is not connected reports UNK, not its kind.
        if (!info.isConnected())
            return ret;
        switch (info.getType())
        {
        case ConnectivityManager.TYPE_WIFI:
            ret = NetworkInfoImpl.NETWORK_TYPE_WIFI;
            break;
        case ConnectivityManager.TYPE_MOBILE:
        case ConnectivityManager.TYPE_MOBILE_DUN:
            ret = NetworkInfoImpl.NETWORK_TYPE_MOBILE;
            break;
        case ConnectivityManager.TYPE_ETHERNET:
            ret = NetworkInfoImpl.NETWORK_TYPE_ETHERNET;
            break;
        default:
            ret = NetworkInfoImpl.NETWORK_TYPE_UNK;
            break;
        }
        return ret;
    }

    @SuppressLint("MissingPermission")
    public static String getMNO()
    {
        String mno = "";

        TelephonyManager telManager = (TelephonyManager) Device.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        mno = telManager.getNetworkOperatorName();
        // A null operator name becomes an empty string, so callers never receive null.
        if (mno == null)
            mno = "";

        return mno;
    }

    public static String getNetworkTypeName()
    {
        // Stays "unknown" when there is no active network, and also for a mobile link whose
        // sub-type is UNK.
        String name = "unknown";
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        if (info != null)
        {
            switch (info.getType())
            {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
                // Reads the active network again through getNetworkSubType, so the mobile name
                // follows the same mapping as the receiver's events.
                switch (getNetworkSubType())
                {
                case NETWORK_TYPE_2G:
                    name = "2G";
                    break;
                case NETWORK_TYPE_3G:
                    name = "3G";
                    break;
                case NETWORK_TYPE_4G:
                    name = "4G";
                    break;
                case NETWORK_TYPE_5G:
                    name = "5G";
                    break;
                }
                break;
            default:
                // Links that are not mobile use the platform's type name, such as "WIFI".
                name = info.getTypeName();
            }
        }
        return name;
    }

    public static int getNetworkSubType()
    {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return _getNetworkSubType(info);
    }

    public static int getNetworkType()
    {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return _getNetworkType(info);
    }

    /**
     * Returns the SSID just as WifiInfo gives it, or an empty string when there is no connection
     * info or no SSID.
     */
    public static String getSSID()
    {
        WifiManager wifiManager = (WifiManager)Device.getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null)
        {
            String ssid = info.getSSID();
            if (ssid != null)
                return ssid;
        }
        return "";
    }

    public static boolean isNetworkConnected()
    {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        // A network that is still connecting counts as not connected.
        if (info != null && info.isConnected())
            return true;
        return false;
    }

    static native void nativeEvent(boolean available, int type);

    /**
     * Runs nativeEvent on the render thread instead of the broadcast thread; the final parameters
     * are captured by the Runnable.
     */
    public static void onNetworkEvent(final boolean available, final int type)
    {
        Device.getInstance().runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                nativeEvent(available, type);
            }
        });
    }

    public static void enableConnectivityNetworkEvent(boolean enable)
    {
        if (enable){
            // The flag stops a second registration, and it stops unregisterReceiver from being
            // called on a receiver that is not registered, which throws IllegalArgumentException.
            if (isNetworkReg)
                return;
            isNetworkReg = true;
            // This action string is the one ConnectivityManager.CONNECTIVITY_ACTION names.
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            // Registered on the current activity, so the matching unregister must reach that same
            // activity.
            Device.getActivity().registerReceiver(networkReceiver, filter);
        }
        else{
            if (!isNetworkReg)
                return;
            isNetworkReg = false;
            Device.getActivity().unregisterReceiver(networkReceiver);
        }
    }

}
