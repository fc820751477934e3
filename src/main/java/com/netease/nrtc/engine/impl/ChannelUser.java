package com.netease.nrtc.engine.impl;

/**
 * A user in the channel: the uid, the net protocol version used with that user, and the join type.
 */
public final class ChannelUser {

    /**
     * A plain holder; its fields are read and written directly, with no locking.
     */
    public long uid;
    public int netVersion;
    public int joinType;
}
