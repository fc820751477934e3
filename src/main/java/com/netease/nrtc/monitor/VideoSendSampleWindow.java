package com.netease.nrtc.monitor;

import com.netease.nrtc.base.ArrayUtils;

import java.util.Arrays;

/**
 * Window of the last 90 sent video packet sizes (in bits) and their times. All access goes through
 * lock so that packetRate and bitrate read consistently.
 */
public final class VideoSendSampleWindow
{
    /**
     * The getters read under this lock, so a writer that also holds it is seen whole: packetRate
     * and bitrate from the same update.
     */
    public final Object lock;
    public long[] sizes;
    public long[] timestamps;
    public int packetRate;
    public long bitrate;
    
    VideoSendSampleWindow() {
        this.lock = new Object();
        this.reset();
    }
    
    /**
     * Allocates the arrays on first use and zero-fills them later, with length fixed at 90. packetRate
     * and bitrate are left as they are.
     */
    final void reset() {
        synchronized (this.lock) {
            // The constructor reaches here before the arrays exist, so the first call allocates
            // them.
            if (ArrayUtils.isEmpty(this.sizes)) {
                this.sizes = new long[90];
                this.timestamps = new long[90];
            }
            else {
                // Filling in place keeps the same array objects, so references already handed out
                // stay valid.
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
    
    public final long getBitrate() {
        synchronized (this.lock) {
            return this.bitrate;
        }
    }
}
