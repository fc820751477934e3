package com.netease.nrtc.monitor;

/**
 * Window of the last 90 received audio packet sizes (in bits) and their times, guarded by lock. The arrays stay null until StatsData.reset() allocates
 * them.
 */
public final class AudioSampleWindow
{
    public final Object lock;
    public long[] sizes;
    public long[] timestamps;
    public int packetRate;
    public long bitrate;
    
    public AudioSampleWindow() {
        this.lock = new Object();
    }
    
    public final int getPacketRate() {
        synchronized (this.lock) {
            return this.packetRate;
        }
    }
}
