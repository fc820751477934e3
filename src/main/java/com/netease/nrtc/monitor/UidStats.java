package com.netease.nrtc.monitor;

/**
 * Traffic counters for this app's UID. started starts false until the counters are filled in.
 */
public final class UidStats
{
    public int uid;
    public boolean started;
    public long rxBytes;
    public long txBytes;
    public long lastRxBytes;
    public long rxBytesNow;
    public long lastTxBytes;
    public long txBytesNow;
    
    public UidStats() {
        this.started = false;
        this.uid = android.os.Process.myUid();
    }
}
