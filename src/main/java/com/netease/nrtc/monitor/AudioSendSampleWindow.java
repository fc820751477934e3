package com.netease.nrtc.monitor;

import com.netease.nrtc.base.ArrayUtils;

import java.util.Arrays;

/**
 * Window of the last 90 sent audio packet sizes (in bits) and their times. lock guards sizes,
 * timestamps, packetRate and bitrate together.
 */
public final class AudioSendSampleWindow
{
    /**
     * The lock is final, so every thread locks the same object. The fields are public, so code
     * that writes them must take this lock itself.
     */
    public final Object lock;
    public long[] sizes;
    
    AudioSendSampleWindow() {
        this.lock = new Object();
        this.reset();
    }
    
    public long[] timestamps;
    public int packetRate;
    /**
     * Creates the arrays once and zero-fills them on later calls. packetRate and bitrate keep their
     * sizes.
     */
    final void reset() {
        synchronized (this.lock) {
            if (ArrayUtils.isEmpty(this.sizes)) {
                // Both arrays always hold 90 slots, one per sample, and index i of one pairs with
                // index i of the other.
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

    public long bitrate;
    
    public final long getBitrate() {
        synchronized (this.lock) {
            return this.bitrate;
        }
    }
}
