package com.netease.nrtc.engine.rawapi;

/**
 * The values are not ordered by speed, since 4G is 30 and 2G is 50. Compare them only for
 * equality.
 */
public interface RtcConnectionType {
    /**
     * The default network type.
     */
    int CONNECTION_UNKNOWN = 0;
    /**
     * The network type is Ethernet.
     */
    int CONNECTION_ETHERNET = 10;
    /**
     * The network type is Wi-Fi (Wi-Fi).
     */
    int CONNECTION_WIFI = 20;
    /**
     * The network type is 2G mobile network.
     */
    int CONNECTION_2G = 50;
    /**
     * The network type is 3G mobile network.
     */
    int CONNECTION_3G = 40;
    /**
     * The network type is 4G mobile network.
     */
    int CONNECTION_4G = 30;
    /** The network type is Bluetooth.*/
    int CONNECTION_BLUETOOTH = 60;
    /** There is no network */
    int CONNECTION_NONE = 70;
}
