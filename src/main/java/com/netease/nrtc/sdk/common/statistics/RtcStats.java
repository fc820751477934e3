package com.netease.nrtc.sdk.common.statistics;

public class RtcStats {

    /** call from which user */
    public long uid;

    /** talk duration with this uid */
    public long duration;

    /** freeze rate */
    public int freezeSessionRate;


    @Override
    public String toString() {
        // Fields are printed in the order uid, freeze, duration, not declaration order.
        return String.format("rtc stats [uid:%s, freeze:%s, duration:%s]", uid, freezeSessionRate, duration);
    }
}
