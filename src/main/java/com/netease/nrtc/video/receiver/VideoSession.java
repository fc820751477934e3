package com.netease.nrtc.video.receiver;

import com.netease.nrtc.video.render.IVideoRender;

/**
 * Declares the controls for one received video stream: state queries, rendering, orientation,
 * mirroring, rate limits and frame input.
 */
public abstract class VideoSession {

    public abstract boolean isActive();

    public abstract void setRotation(int rotation);

    public abstract boolean isPaused();

    public abstract boolean isReady();

    public abstract void setEnabled(boolean enabled);

    public abstract void setFrameRate(int frameRate);

    public abstract boolean attachRender(IVideoRender render, boolean mirrorMode, int maxReceivedResolution);

    public abstract void start();

    public abstract void stop();

    public abstract void setMirror2(boolean mirror);

    /**
     * The length argument is passed separately from payload, so it says how many bytes of the
     * array form the frame.
     */
    public abstract void feedFrame(int videoCodecType, byte[] payload, int length);

    public abstract boolean supports(long action);

    /**
     * The bitrate is in kilobits per second, as the parameter name states.
     */
    public abstract void setBitrate(int bitrateKbps);

    public abstract void setFlipped(boolean flip);

    public abstract int[] getResolution();

}
