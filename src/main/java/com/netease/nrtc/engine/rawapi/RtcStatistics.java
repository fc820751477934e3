package com.netease.nrtc.engine.rawapi;

/**
 * 基础统计
 */
public class RtcStatistics {
    /**
     * 用户id
     */
    public long uid;
    /**
     * 通话时长
     */
    public long sessionDuration;
    /**
     * 首次进入房间的时间
     */
    public long joinedTimestamp;
}
