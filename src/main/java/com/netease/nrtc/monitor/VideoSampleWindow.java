package com.netease.nrtc.monitor;

import com.netease.nrtc.base.ArrayUtils;

import java.util.Arrays;

/**
 * Ring-style window of 90 values and timestamps guarded by lock. count and total are read under
 * the same lock.
 */
public final class VideoSampleWindow
{
    public final Object lock;
    public long[] values;
    public long[] timestamps;
    public int count;
    public long total;
    
    VideoSampleWindow() {
        this.lock = new Object();
        this.reset();
    }
    
    /**
     * Allocates the arrays on first call and afterwards zeroes them in place, keeping their
     * length. count and total are not touched.
     */
    public final void reset() {
        synchronized (this.lock) {
            if (ArrayUtils.isEmpty(this.values)) {
                this.values = new long[90];
                this.timestamps = new long[90];
            }
            else {
                Arrays.fill(this.values, 0L);
                Arrays.fill(this.timestamps, 0L);
            }
        }
    }
    
    public final int getCount() {
        synchronized (this.lock) {
            return this.count;
        }
    }
}
