package com.netease.nrtc.video;

import com.netease.nrtc.sdk.common.VideoFrame;

/**
 * Frame metadata carried alongside the base video frame; fields are public and set directly by the
 * producer.
 */
public class VideoFrameInfo extends VideoFrame {
    public long sequence;
    /**
     * The frame id of the network layer, one more for each frame of a sender.
     */
    public int timestamp;
    public byte format;
    public byte flags;
    public byte colorSpace;
    public int length;
    public boolean keyFrame;
    public long timestampNs;

}
