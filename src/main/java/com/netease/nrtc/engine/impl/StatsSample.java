package com.netease.nrtc.engine.impl;

/**
 * Holds one sample's timestamp with an index and a count.
 */
public final class StatsSample {

    public long timestamp;
    public int index;
    public int count;
}
