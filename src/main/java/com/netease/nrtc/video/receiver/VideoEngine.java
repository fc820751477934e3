package com.netease.nrtc.video.receiver;

import com.netease.nrtc.sdk.common.IVideoCapturer;
import com.netease.nrtc.video.config.VideoFormat;
import com.netease.nrtc.video.render.IVideoRender;

/**
 * Declares the engine-level controls: lifecycle, capturer and render attachment, encoding limits,
 * camera selection and preview state.
 */
public abstract class VideoEngine {

    public abstract void setDenoise(boolean denoise);

    public abstract void prepare();

    public abstract boolean isInitialized();

    public abstract boolean setTimestamp(long timestamp);

    public abstract void release();

    public abstract boolean isRecording();

    /**
     * Returns an int result rather than throwing, so callers must check the value.
     */
    public abstract int attachCapturer(IVideoCapturer capturer);

    public abstract void setResolution(int width, int height, int fps);

    public abstract boolean isStarted();

    public abstract void startRendering();

    public abstract void setMirrored(boolean mirrored);

    public abstract void setLocalPreview(boolean localPreview);

    public abstract int getCameraId();

    public abstract boolean isMirrored();

    /**
     * The parameter name indicates the argument is the current time in milliseconds.
     */
    public abstract void setDeadline(long currentTimeMillis);

    public abstract void setQuality(int quality);

    public abstract void setFrameRate(int maxFps);

    /**
     * The region width, region height and period apply only when isEnabled is true, as the
     * parameter names suggest.
     */
    public abstract void configure(boolean isEnabled, int regionWidth, int regionHeight, int period);

    public abstract void setVideoMode(int videoMode);

    public abstract VideoFormat getDecoder();

    public abstract void setCameraId(int cameraId);

    public abstract boolean isAvailable();

    public abstract void setMute(boolean mute);

    public abstract int getParam(int key);

    public abstract boolean isRendering();

    public abstract boolean hasFocus();

    public abstract void setOrientation(int orientation);

    public abstract void stopRendering();

    public abstract void setPaused(boolean paused);

    public abstract void setMaxBitrate(int maxBitrate);

    public abstract VideoFormat getEncoder();

    /**
     * The third argument here is a rotation, while the VideoSession method of the same name takes
     * a maximum received resolution in that position.
     */
    public abstract boolean attachRender(IVideoRender render, boolean mirrorMode, int rotation);

    public abstract void setFlipped(boolean flipped);
}
