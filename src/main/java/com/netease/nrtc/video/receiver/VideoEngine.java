/*
 * Declares only abstract methods and holds no state, so ordering rules and return codes come
 * entirely from the subclass. The controls fall into pairs of setter and query (frame filter,
 * mirroring, capture state) and one-way commands such as requestKeyFrame and resetCodec.
 */
package com.netease.nrtc.video.receiver;

import com.netease.nrtc.sdk.common.IVideoCapturer;
import com.netease.nrtc.video.config.VideoFormat;
import com.netease.nrtc.video.render.IVideoRender;

/**
 * Declares the engine-level controls: lifecycle, capturer and render attachment, encoding settings,
 * sending and rendering.
 */
public abstract class VideoEngine {

    public abstract void setFrameFilterEnabled(boolean enable);

    public abstract void requestKeyFrame();

    public abstract boolean isCameraOn();

    public abstract boolean setRecorder(long recorder);

    public abstract void resetCodec();

    public abstract boolean isHardwareEncoding();

    /**
     * Returns an int status rather than a boolean, unlike setupRenderer and setRecorder, so result
     * codes are chosen by the implementation.
     */
    public abstract int setupCapturer(IVideoCapturer capturer);

    public abstract void setResolution(int width, int height, int fps);

    public abstract boolean takeSnapshot();

    public abstract void dispose();

    public abstract void enableSending(boolean enable);

    public abstract void enableRendering(boolean enable);

    public abstract int getFrameFilterFormat();

    public abstract boolean isLocalPreviewMirror();

    public abstract void setLocalUid(long uid);

    public abstract void setCaptureOrientation(int orientation);

    public abstract void setVideoFormat(int format);

    /**
     * Unlike BaseCameraCapturer.startCapture, this variant also chooses the front or back camera
     * along with the capture format.
     */
    public abstract void startCapture(boolean front, int width, int height, int fps);

    public abstract void setBitrate(int bitrate);

    public abstract VideoFormat getCaptureFormat();

    public abstract void setProtocolVersion(int version);

    public abstract boolean isCapturing();

    /**
     * Transport mirroring and local preview mirroring are separate settings with separate queries,
     * so flipping one leaves the other unchanged.
     */
    public abstract void setTransportMirror(boolean mirrored);

    /**
     * Returns an int result, while the matching getter reports the stored format.
     */
    public abstract int setFrameFilterFormat(int format);

    public abstract boolean isFrameFilterEnabled();

    public abstract boolean isTransportMirror();

    public abstract void setOrientation(int orientation);

    public abstract void stopCapture();

    public abstract void setLocalPreviewMirror(boolean mirrored);

    public abstract void setFixedCropRatio(int ratio);

    public abstract VideoFormat getEncodeFormat();

    public abstract boolean setupRenderer(IVideoRender render, boolean mirrored, int scalingType);

    public abstract void setLiveMode(boolean liveMode);
}
