/*
 * Holds received-video packet counters for one uid, each kept both as a running total and as a
 * per-period increment; toString reports only the uid and the two totals.
 */
package com.netease.nrtc.engine.rawapi;

// 上层实体类
public class VideoRxStatistics extends RtcStatistics {
    public int receivePacketCount; // 接受到的包数(累计值)
    public int decodedPacketCount; // 解码成功的包数(累计值)

    public int receivePacketCountPeriod; // 接受到的包数(时间段增量)
    public int decodedPacketCountPeriod; // 解码成功的包数(时间段增量)

    @Override
    public String toString() {
        // With uid 7 and totals 120 and 118, the result is audio stats[uid:7, receive:120,
        // decoded:118].
        StringBuilder builder = new StringBuilder();
        builder.append("audio stats[");
        builder.append("uid:").append(uid);
        builder.append(", receive:").append(receivePacketCount);
        builder.append(", decoded:").append(decodedPacketCount);
        builder.append("]");
        return builder.toString();
    }
}
