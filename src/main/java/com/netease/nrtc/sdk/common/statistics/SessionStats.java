/*
 * Snapshot of one session's counters: audio packet and freeze counts, bytes received and sent,
 * incoming packet rates, session length, and device CPU and memory figures. The fields are public
 * and set from outside, and toString only formats them for logs.
 */
package com.netease.nrtc.sdk.common.statistics;

import java.util.Locale;

/**
 * 会话相关的一些信息，主要是数据上行、下行的码率
 */
public class SessionStats {

    /** 音频总包数 **/
    public int audioTotalPacket;

    /** 音频空缺包数 **/
    public int audioGapPacket;

    /** 下行音频卡顿 **/
    public int audioFreeze;

    /** 下行接收字节数 字节 **/
    public long rxBytes;

    /** 上行发送字节数 **/
    public long txBytes;

    /** 下行视频包帧率 **/
    public int rxVideoPacketsPerSecond;

    /** 下行音频包帧率 **/
    public int rxAudioPacketsPerSecond;

    /**
     * 频道使用时长（ms）
     */
    public long sessionDuration;

    /**
     * 当前系统CPU占用率(%)
     */
    public int sysCpuRate;

    /**
     * 应用程序占用CPU率(%)
     */
    public int appCpuRate;

    /**
     * 当前应用CPU主频(kHz)
     */
    public long appCpuFreq;

    /**
     * 当前应用消耗内存(MB)
     */
    public long appMemoryUse;

    /**
     * 当前系统可用内存(MB)
     */
    public long sysMemoryAvailable;

    @Override
    public String toString() {
        // Locale.US keeps number formatting the same under every device locale; the first three
        // tags print audioFreeze, audioGapPacket and audioTotalPacket in that order.
        return String.format(Locale.US, "stats[a_freezed:%s, a_gap:%s, a_packet:%s, rx:%s bytes, tx:%s bytes, rx_v_pps:%s, rx_a_pps:%s, duration:%s ms, sys_cpu:%s, app_cpu:%s, cpu_freq:%s khz, app_mem:%s mb, mem_available:%s mb]",
                audioFreeze,
                audioGapPacket,
                audioTotalPacket,
                rxBytes,
                txBytes,
                rxVideoPacketsPerSecond,
                rxAudioPacketsPerSecond,
                sessionDuration,
                sysCpuRate,
                appCpuRate,
                appCpuFreq,
                appMemoryUse,
                sysMemoryAvailable
                );
    }
}
