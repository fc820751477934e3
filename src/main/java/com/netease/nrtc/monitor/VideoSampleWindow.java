package com.netease.nrtc.monitor;

import com.netease.nrtc.base.ArrayUtils;

import java.util.Arrays;

/**
 * Ring-style window of 90 sizes and timestamps guarded by lock. packetRate and bitrate are read under
 * the same lock.
 */
public final class VideoSampleWindow
{
    public final Object lock;
    public long[] sizes;
    public long[] timestamps;
    public int packetRate;
    public long bitrate;
    
    VideoSampleWindow() {
        this.lock = new Object();
        this.reset();
    }
    
    /**
     * Allocates the arrays on first call and afterwards zeroes them in place, keeping their
     * length. packetRate and bitrate are not touched.
     */
    public final void reset() {
        synchronized (this.lock) {
            if (ArrayUtils.isEmpty(this.sizes)) {
                this.sizes = new long[90];
                this.timestamps = new long[90];
            }
            else {
                Arrays.fill(this.sizes, 0L);
                Arrays.fill(this.timestamps, 0L);
            }
        }
    }
    
    public final int getPacketRate() {
        synchronized (this.lock) {
            return this.packetRate;
        }
    }
}
