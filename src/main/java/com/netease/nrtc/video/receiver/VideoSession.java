/*
 * Declares only abstract methods for one received stream; each subclass supplies the state.
 * onPacket is the frame input, the other members configure or query decoding and rendering.
 */
package com.netease.nrtc.video.receiver;

import com.netease.nrtc.video.render.IVideoRender;

/**
 * Declares the controls for one received video stream: state queries, receiving, rendering,
 * orientation, codec settings and frame input.
 */
public abstract class VideoSession {

    public abstract boolean isActive();

    public abstract void setProtocolVersion(int version);

    public abstract boolean takeSnapshot();

    public abstract boolean isHardwareDecoding();

    public abstract void enableReceiving(boolean enable);

    public abstract void setVideoFormat(int format);

    public abstract boolean setupRenderer(IVideoRender render, boolean mirrored, int scalingType);

    public abstract void resetCodec();

    public abstract void dispose();

    public abstract void enableRendering(boolean enable);

    /**
     * Takes the byte count separately from the array, so the buffer passed in may be longer than
     * the packet it carries.
     */
    public abstract void onPacket(int timestamp, byte[] payload, int length);

    public abstract boolean setRecorder(long recorder);

    public abstract void setDeviceOrientation(int orientation);

    public abstract void setAutoRotate(boolean rotate);

    /**
     * Returns a bare int array, so the meaning and order of its entries are set by the
     * implementation.
     */
    public abstract int[] getStatistics();

}
