/*
 * Base for capturers built on the system Camera API: it fixes the capturer type as CAMERA and
 * leaves focus, zoom, flash and camera switching to subclasses.
 */
package com.netease.nrtc.sdk.common;

import android.hardware.Camera;

/**
 * 基于系统Camera的视频采集器
 */
public abstract class CameraCapturer implements IVideoCapturer {

    @Override
    public Type getType() {
        return Type.CAMERA;
    }

    public abstract void setFocus();
    public abstract void setAutoFocus(boolean enable);

    public abstract void setZoom(int zoomLevel);

    public abstract int getCurrentZoom();

    public abstract int getMaxZoom();

    public abstract int setFlash(boolean on);

    public abstract int switchCamera();

    public static boolean hasMultipleCameras() {
        return Camera.getNumberOfCameras() > 1;
    }
}
