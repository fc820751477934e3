/*
 * Listener for video engine events, most of them tagged with the uid they concern; VideoEngine2
 * hands one instance to both the sender and the receiver manager.
 */
package com.netease.nrtc.video.config;

import com.netease.nrtc.sdk.common.VideoFrame;

public interface EngineCallback {

    /**
     * 视频帧大小变更
     */
    void onVideoFrameResolutionChanged(long uid, int width, int height, int rotation);

    /**
     * 第一帧视频可用
     */
    void onFirstVideoFrameAvailable(long uid);

    /**
     * 需要对方发送关键帧
     */
    void onRemoteKeyFrameNeeded(long uid);

    /**
     * 视频设备事件
     */
    void onVideoDeviceEvent(long uid, int event, String message);

    /**
     * 视频帧率
     */
    void onVideoFpsReported(long uid, int fps);

    /**
     * 第一帧视频已渲染
     */
    void onFirstVideoFrameRendered(long uid);

    /**
     * 截图结果
     */
    void onTakeSnapshotResult(long uid, boolean success, String path);

    /**
     * 采集启动
     */
    void onVideoCapturerStarted(boolean success);

    /**
     * 采集停止
     */
    void onVideoCapturerStopped();

    /**
     * Each frame comes with a remote flag, and unlike the other callbacks this one returns a value
     * to its caller.
     */
    boolean onFrame(VideoFrame frame, boolean remote);
}
