package com.netease.nrtc.monitor;

import com.netease.nrtc.base.ArrayUtils;

import java.util.Arrays;

/**
 * CPU sample window of 90 entries. lock guards values, timestamps, count and total together.
 */
public final class CpuSampleWindow
{
    public final Object lock;
    public long[] values;
    
    CpuSampleWindow() {
        this.lock = new Object();
        this.reset();
    }
    
    public long[] timestamps;
    public int count;
    /**
     * Creates the arrays once and zero-fills them on later calls. count and total keep their
     * values.
     */
    final void reset() {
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

    public long total;
    
    public final long getTotal() {
        synchronized (this.lock) {
            return this.total;
        }
    }
}
