/*
 * Bitrate range whose constructor takes (min, init, max), in a different order from the fields,
 * and checks min ≤ init ≤ max only at construction.
 */
package com.netease.nrtc.utility.bitrate;

import com.netease.nrtc.base.Preconditions;

public final class BitrateRange {

    public int min;
    public int max;
    public int init;

    public BitrateRange(int min, int init, int max) {
        Preconditions.checkArgument(min <= max && init >= min && init <= max);
        this.min = min;
        this.max = max;
        this.init = init;
    }

    @Override
    public final String toString() {
        return new StringBuilder("[min:").append(min)
                .append(", init:").append(init)
                .append(", max:").append(max)
                .append("]").toString();
    }
}
