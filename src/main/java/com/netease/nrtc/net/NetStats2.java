/*
 * Network stats for one report: round-trip time and audio and video loss rates, each 0 unless set.
 */
package com.netease.nrtc.net;

public final class NetStats2 {
    public int rtt;
    public int audioLostRate;
    public int videoLostRate;

    @Override
    public final String toString() {
        return new StringBuilder()
            .append("rtt:").append(rtt)
            .append(",audioLostRate:").append(audioLostRate)
            .append(",videoLostRate:").append(videoLostRate)
            .toString();
    }
}
