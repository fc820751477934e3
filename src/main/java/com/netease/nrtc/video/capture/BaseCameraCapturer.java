/*
 * Declares the lifecycle a camera capturer must provide on top of CameraCapturer: initialize with
 * the controller listener, callback and preview sink, then start, reformat and stop capture, and
 * dispose to release it.
 */
package com.netease.nrtc.video.capture;

import android.content.Context;

import com.netease.camera.CameraController;
import com.netease.camera.PreviewCallback;
import com.netease.nrtc.sdk.common.CameraCapturer;

/**
 * CameraCapturer的抽象子类，声明采集器的初始化、启停、格式切换与释放接口
 */
public abstract class BaseCameraCapturer extends CameraCapturer {

    //初始化摄像头控制器
    public abstract void initialize(Context context, CameraController.Listener listener, CameraController.Callback callback, PreviewCallback previewCallback, boolean supportMotion);

    public abstract void startCapture(int width, int height, int fps);

    /**
     * Implementations may wait here for the camera to stop; Camera1Capturer drops the checked
     * exception from its override.
     */
    public abstract void stopCapture() throws InterruptedException;

    public abstract void changeCaptureFormat(int width, int height, int fps);

    public abstract void dispose();
}
