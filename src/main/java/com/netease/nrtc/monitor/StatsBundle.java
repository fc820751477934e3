/*
 * Builds and holds one report buffer for the given app key, together with CPU, UID traffic and
 * process memory monitors for the current process.
 */
package com.netease.nrtc.monitor;

public final class StatsBundle
{
    public StatsData data;
    public CpuMonitor cpuMonitor;
    public UidStats trafficMonitor;
    public ProcessInfo memoryMonitor;
    
    public StatsBundle(String appKey) {
        this.data = new StatsData(appKey);
        this.cpuMonitor = new CpuMonitor();
        this.trafficMonitor = new UidStats();
        this.memoryMonitor = new ProcessInfo();
    }
}
