package com.netease.nrtc.monitor;

/**
 * Groups the monitoring state for one app key: stats data, CPU monitor, UID traffic counters and
 * process info.
 */
public final class StatsBundle
{
    public StatsData data;
    public CpuMonitor cpuMonitor;
    public UidStats uidStats;
    public ProcessInfo processInfo;
    
    public StatsBundle(String appKey) {
        this.data = new StatsData(appKey);
        this.cpuMonitor = new CpuMonitor();
        this.uidStats = new UidStats();
        this.processInfo = new ProcessInfo();
    }
}
