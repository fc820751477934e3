package com.netease.nrtc.engine.rawapi;

/**
 * Values for CodecBitrate.operation, saying how its value is applied.
 */
public interface RtcBitrateOption {
    /**
     * Force bitrate.
     */
    int OpForce = 0;
    /**
     * Upper bitrate.
     */
    int OpUpper = 1;
    /**
     * Lower bitrate.
     */
    int OpLower = 2;
}
