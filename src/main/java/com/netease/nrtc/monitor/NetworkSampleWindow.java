package com.netease.nrtc.monitor;

import com.netease.nrtc.base.ArrayUtils;

import java.util.Arrays;

/**
 * Window of 90 RTT-related values and timestamps. All access goes through lock so that count and
 * total read consistently.
 */
public final class NetworkSampleWindow
{
    public final Object lock;
    public long[] values;
    public long[] timestamps;
    public int count;
    public long total;
    
    NetworkSampleWindow() {
        this.lock = new Object();
        this.reset();
    }
    
    /**
     * Allocates the arrays on first use and zero-fills them later, with length fixed at 90. count
     * and total are left as they are.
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
    
    public final long getTotal() {
        synchronized (this.lock) {
            return this.total;
        }
    }
}
