package com.netease.nrtc.engine.rawapi;

/**
 * Higher values mean worse quality, from 0 for excellent to 3 for bad.
 */
public interface RtcNetworkQuality {
    /**
     * The network quality is excellent.
     */
    int EXCELLENT = 0;
    /**
     * The network quality is good.
     */
    int GOOD = 1;
    /**
     * The network quality is POOR.
     */
    int POOR = 2;
    /**
     * The network quality is bad.
     */
    int BAD = 3;
}
