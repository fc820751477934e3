package com.netease.nrtc.monitor;

/**
 * The process id plus its memory use and the memory available, in MiB, both starting at 0.
 */
public final class ProcessInfo
{
    public int pid;
    public long appMemoryMb;
    public long availMemoryMb;
    
    public ProcessInfo() {
        this.appMemoryMb = 0L;
        this.availMemoryMb = 0L;
        this.pid = android.os.Process.myPid();
    }
}
