/*
 * Hands out camera capturers; every call builds a new Camera1Capturer.
 */
package com.netease.nrtc.sdk.common;

import com.netease.nrtc.video.capture.camera.Camera1Capturer;

/**
 * 视频采集设备生成器
 */
public class VideoCapturerFactory {

    public static CameraCapturer createCameraCapturer() {
        return new Camera1Capturer();
    }

}
