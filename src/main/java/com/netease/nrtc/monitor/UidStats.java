package com.netease.nrtc.monitor;

/**
 * Traffic counters for this app's UID. valid starts false until the counters are filled in.
 */
public final class UidStats
{
    public int uid;
    public boolean valid;
    public long rxBytes;
    public long txBytes;
    public long rxPackets;
    public long txPackets;
    public long rxTime;
    public long txTime;
    
    public UidStats() {
        this.valid = false;
        this.uid = android.os.Process.myUid();
    }
}
