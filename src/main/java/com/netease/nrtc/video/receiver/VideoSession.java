package com.netease.nrtc.video.receiver;

import com.netease.nrtc.video.render.IVideoRender;

/**
 * Declares the controls for one received video stream: state queries, rendering, orientation,
 * mirroring, rate limits and frame input.
 */
public abstract class VideoSession {

    public abstract boolean isActive();

    public abstract void setMode(int rotation);

    public abstract boolean takeSnapshot();

    public abstract boolean isHardwareDecoding();

    public abstract void setEnable(boolean enabled);

    public abstract void adjustFrameRate(int frameRate);

    public abstract boolean setupRenderer(IVideoRender render, boolean mirrorMode, int maxReceivedResolution);

    public abstract void start();

    public abstract void dispose();

    public abstract void setMirror(boolean mirror);

    /**
     * The length argument is passed separately from payload, so it says how many bytes of the
     * array form the frame.
     */
    public abstract void onPacket(int videoCodecType, byte[] payload, int length);

    public abstract boolean setRecorder(long action);

    /**
     * The bitrate is in kilobits per second, as the parameter name states.
     */
    public abstract void setBitrate(int bitrateKbps);

    public abstract void setFlip(boolean flip);

    public abstract int[] getStatistics();

}
