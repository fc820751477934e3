package com.netease.nrtc.monitor;

/**
 * The process id plus last CPU and wall-clock times, both starting at 0.
 */
public final class ProcessInfo
{
    public int pid;
    public long lastCpuTime;
    public long lastWallTime;
    
    public ProcessInfo() {
        this.lastCpuTime = 0L;
        this.lastWallTime = 0L;
        this.pid = android.os.Process.myPid();
    }
}
