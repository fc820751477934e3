package com.netease.nrtc.sdk.common.statistics;

/**
 * 底层网络相关的一些信息，分别为rtt、丢包率等
 */
public class NetStats {

    /** rtt value **/
    public int rtt;

    /** audio lost rate **/
    public int audioLostRate;

    /** video lost rate **/
    public int videoLostRate;

    @Override
    public String toString() {
        // Formats with the default locale.
        return String.format("net stats [rtt:%s, audioLostRate:%s, videoLostRate:%s]", rtt, audioLostRate, videoLostRate);
    }
}
