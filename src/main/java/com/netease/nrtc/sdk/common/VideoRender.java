/*
 * Public SurfaceView-based render for video. Each of its four constructors passes its arguments
 * straight to SurfaceViewRender, following the usual View constructor forms so that it can be
 * created in code or inflated from layout XML.
 */
package com.netease.nrtc.sdk.common;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.video.render.SurfaceViewRender;

/**
 * 用来进行视频渲染的Render，使用的是SurfaceView。
 * */
public class VideoRender extends SurfaceViewRender {
    public VideoRender(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VideoRender(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public VideoRender(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoRender(Context context) {
        super(context);
    }
}
