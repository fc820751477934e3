/*
 * Holds received-voice counters for one uid: gap, out-of-date, normally decoded and loss-concealed
 * packets plus a freeze rate. Each is kept both as a running total and as a per-period increment.
 * toString prints the uid, the five totals and the inherited session duration, and never the
 * period values.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * 语音接收数据统计
 */
public class VoiceRxStatistics extends RtcStatistics {
    /**
     * 空包数量(累加值)
     */
    public int gapPacketCount;
    /**
     * 过时丢弃的包数(累加值)
     */
    public int outOfDatePacketCount;
    /**
     * 正常解码的包数(累加值)
     */
    public int normalPacketCount;
    /**
     * 丢包补偿的包数(累加值)
     */
    public int plcPacketCount;

    /**
     * 卡顿率(累积值)
     */
    public int freezeSessionRate;

    // below metrics is used for detail
    /**
     * 空包数量(增量)
     */
    public int gapPacketCountPeriod;
    /**
     * 过时丢弃的包数(增量)
     */
    public int outOfDatePacketCountPeriod;
    /**
     * 正常解码的包数(增量)
     */
    public int normalPacketCountPeriod;
    /**
     * 丢包补偿的包数(增量)
     */
    public int plcPacketCountPeriod;

    /**
     * 卡顿率(增量)
     */
    public int freezeSessionRatePeriod;


    @Override
    public String toString() {
        // Output looks like audio stats[uid:7, gap:0, outOfDate:1, normal:250, plc:3, freeze:0,
        // duration:12].
        StringBuilder builder = new StringBuilder();
        builder.append("audio stats[");
        builder.append("uid:").append(uid);
        builder.append(", gap:").append(gapPacketCount);
        builder.append(", outOfDate:").append(outOfDatePacketCount);
        builder.append(", normal:").append(normalPacketCount);
        builder.append(", plc:").append(plcPacketCount);
        builder.append(", freeze:").append(freezeSessionRate);
        // sessionDuration is inherited from RtcStatistics, while joinedTimestamp is not printed.
        builder.append(", duration:").append(sessionDuration);
        builder.append("]");
        return builder.toString();
    }
}
