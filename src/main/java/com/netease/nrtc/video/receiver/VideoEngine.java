package com.netease.nrtc.video.receiver;

import com.netease.nrtc.sdk.common.IVideoCapturer;
import com.netease.nrtc.video.config.VideoFormat;
import com.netease.nrtc.video.render.IVideoRender;

/**
 * Declares the engine-level controls: lifecycle, capturer and render attachment, encoding limits,
 * camera selection and preview state.
 */
public abstract class VideoEngine {

    public abstract void setFrameFilterEnabled(boolean denoise);

    public abstract void requestKeyFrame();

    public abstract boolean isCameraOn();

    public abstract boolean setRecorder(long timestamp);

    public abstract void release();

    public abstract boolean isHardwareEncoding();

    /**
     * Returns an int result rather than throwing, so callers must check the value.
     */
    public abstract int setupCapturer(IVideoCapturer capturer);

    public abstract void setResolution(int width, int height, int fps);

    public abstract boolean takeSnapshot();

    public abstract void dispose();

    public abstract void setMirrored(boolean mirrored);

    public abstract void setLocalPreview(boolean localPreview);

    public abstract int getFrameFilterFormat();

    public abstract boolean isLocalPreviewMirror();

    /**
     * The parameter name indicates the argument is the current time in milliseconds.
     */
    public abstract void setLocalUid(long currentTimeMillis);

    public abstract void setCaptureOrientation(int quality);

    public abstract void setFrameRate(int maxFps);

    /**
     * The region width, region height and period apply only when isEnabled is true, as the
     * parameter names suggest.
     */
    public abstract void startCapture(boolean isEnabled, int regionWidth, int regionHeight, int period);

    public abstract void setBitrate(int videoMode);

    public abstract VideoFormat getCaptureFormat();

    public abstract void setCameraId(int cameraId);

    public abstract boolean isCapturing();

    public abstract void setTransportMirror(boolean mute);

    public abstract int setFrameFilterFormat(int key);

    public abstract boolean isFrameFilterEnabled();

    public abstract boolean isTransportMirror();

    public abstract void setOrientation(int orientation);

    public abstract void stopCapture();

    public abstract void setLocalPreviewMirror(boolean paused);

    public abstract void setMaxBitrate(int maxBitrate);

    public abstract VideoFormat getEncodeFormat();

    /**
     * The third argument is the scaling type of the renderer.
     */
    public abstract boolean setupRenderer(IVideoRender render, boolean mirrorMode, int rotation);

    public abstract void setLiveMode(boolean flipped);
}
