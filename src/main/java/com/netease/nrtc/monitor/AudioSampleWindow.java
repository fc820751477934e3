package com.netease.nrtc.monitor;

/**
 * Bitrate sample window guarded by lock. The arrays stay null until StatsData.reset() allocates
 * them.
 */
public final class AudioSampleWindow
{
    public final Object lock;
    public long[] values;
    public long[] timestamps;
    public int count;
    public long total;
    
    public AudioSampleWindow() {
        this.lock = new Object();
    }
    
    public final int getCount() {
        synchronized (this.lock) {
            return this.count;
        }
    }
}
