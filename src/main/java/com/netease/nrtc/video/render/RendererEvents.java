package com.netease.nrtc.video.render;

import com.netease.nrtc.base.annotation.Annotated;

/**
 * Implementations may be called on the render thread, not the UI thread.
 */
@Annotated
public interface RendererEvents {
    /**
     * Callback fired once first frame is rendered.
     */
    void onFirstFrameRendered();

    /**
     * 第一次获取视频宽、高或旋转角，以及其变化时回调。
     */
    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotationAngle);

    /**
     * Callback fired periodically with the measured frame rate.
     */
    void onFpsReported(int framesPerSecond);
}
