/*
 * Base for renderers supplied from outside: subclasses implement setup and per-frame delivery of
 * I420 frames with rotation, and release only defers to the parent.
 */
package com.netease.nrtc.sdk.common;

import com.netease.nrtc.video.render.SessionVideoRender;

/**
 * 外部视频渲染接口, 使用I420Frame封装图像数据
 */
public abstract class ExternalVideoRender extends SessionVideoRender {

    @Override
    public abstract boolean initialize();

    @Override
    public abstract void deliverFrame(I420Frame frame, int rotation);

    @Override
    public void release() {
        super.release();
    }
}
