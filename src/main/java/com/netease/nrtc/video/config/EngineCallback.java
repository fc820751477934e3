package com.netease.nrtc.video.config;

import com.netease.nrtc.sdk.common.VideoFrame;

public interface EngineCallback {

    /**
     * 视频帧大小变更
     */
    void onChannelSize(long cid, int width, int height, int profile);

    /**
     * 视频渲染开始
     */
    void onChannelStart(long cid);

    /**
     * 视频渲染结束
     */
    void onChannelStop(long cid);

    /**
     * 视频相关统计信息
     */
    void onChannelEvent(long cid, int event, String stat);

    /**
     * 信号强度
     */
    void onChannelLevel(long cid, int level);

    /**
     * 接受视频发生异常
     */
    void onChannelError(long cid);

    /**
     * 视频发送打开或关闭
     */
    void onChannelStatus(long cid, boolean opened, String error);

    /**
     * 预览启动或停止
     */
    void onPreviewState(boolean opened);

    /**
     * 重启
     */
    void onReset();

    /**
     * Returns a boolean to the frame producer; its meaning is decided by the implementer.
     */
    boolean onFrame(VideoFrame frame, boolean remote);
}
