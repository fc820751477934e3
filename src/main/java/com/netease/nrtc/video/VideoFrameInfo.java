package com.netease.nrtc.video;

import com.netease.nrtc.sdk.common.VideoFrame;

/**
 * Frame metadata carried alongside the base video frame; fields are public and set directly by the
 * producer.
 */
public class VideoFrameInfo extends VideoFrame {
    public long sequence;
    public int rotation;
    public byte format;
    public byte flags;
    public byte colorSpace;
    public int length;
    public boolean keyFrame;
    public long timestampNs;

}
