/*
 * Reads the connectivity and telephony services to describe the current network. getNetworkLevel
 * and getNetworkName pass the active NetworkInfo through levelOf, which sorts mobile radio
 * subtypes into 2G, 3G and 4G codes, and netTypeToString names a code. A missing service or value
 * becomes null network info, the NONE level or an empty string.
 */
package com.netease.nrtc.utility.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.netease.nrtc.engine.rawapi.RtcConnectionType;

/**
 * Network and operator facts of this device. Network levels are the RtcConnectionType codes.
 */
public final class DeviceUtils2 {

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is unavailable or no network is active.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static int getNetworkLevel(Context context) {
        return levelOf(getNetworkInfo(context));
    }

    /**
     * Never null; the level's name for a missing network is "none".
     */
    public static String getNetworkName(NetworkInfo info) {
        return netTypeToString(levelOf(info));
    }

    public static String netTypeToString(int level) {
        switch (level) {
            case RtcConnectionType.CONNECTION_ETHERNET:
                return "ethernet";
            case RtcConnectionType.CONNECTION_WIFI:
                return "wifi";
            case RtcConnectionType.CONNECTION_4G:
                return "4g";
            case RtcConnectionType.CONNECTION_3G:
                return "3g";
            case RtcConnectionType.CONNECTION_2G:
                return "2g";
            case RtcConnectionType.CONNECTION_BLUETOOTH:
                return "bluetooth";
            case RtcConnectionType.CONNECTION_NONE:
                return "none";
            default:
                // Any code not listed above, UNKNOWN included, reads as "unknown".
                return "unknown";
        }
    }

    /**
     * MCC and MNC of the registered network, e.g. "46001"; empty when there is none.
     */
    public static String getMccMnc(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperator();
        return operator == null ? "" : operator;
    }

    /**
     * Name of the network operator; empty when there is none.
     */
    public static String getIsp(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    private static int levelOf(NetworkInfo info) {
        // A network that exists but is not connected, such as one still connecting, counts as
        // none.
        if (info == null || !info.isConnected()) {
            return RtcConnectionType.CONNECTION_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return RtcConnectionType.CONNECTION_ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return RtcConnectionType.CONNECTION_WIFI;
            case ConnectivityManager.TYPE_BLUETOOTH:
                return RtcConnectionType.CONNECTION_BLUETOOTH;
            case ConnectivityManager.TYPE_MOBILE:
                // A mobile network is graded by its radio subtype.
                return mobileLevel(info.getSubtype());
            default:
                return RtcConnectionType.CONNECTION_UNKNOWN;
        }
    }

    /**
     * Sorts TelephonyManager radio types into generations: GPRS, EDGE, CDMA, 1xRTT, iDEN and GSM
     * are 2G; UMTS, EVDO, the HSPA family, eHRPD and TD-SCDMA are 3G.
     */
    private static int mobileLevel(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return RtcConnectionType.CONNECTION_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return RtcConnectionType.CONNECTION_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            // NR is grouped with LTE and IWLAN under the 4G code.
            case TelephonyManager.NETWORK_TYPE_NR:
                return RtcConnectionType.CONNECTION_4G;
            default:
                // An unlisted or newer subtype gives UNKNOWN rather than a generation.
                return RtcConnectionType.CONNECTION_UNKNOWN;
        }
    }
}
