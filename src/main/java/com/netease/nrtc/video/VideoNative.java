/*
 * Wraps a native video engine through JNI. createEngine stores the handle that native code
 * returns, and each private native method is reached through a public wrapper that passes
 * nativeHandle. The public native methods take the handle from the caller. createEngine must run
 * first and dispose last; they pair Trace.acquire with Trace.release.
 */
package com.netease.nrtc.video;

import com.netease.nrtc.base.Trace;

public class VideoNative {

    /**
     * Zero means createEngine failed or has not run yet.
     */
    public long nativeHandle;

    private native long createNative(long engineNative);

    private native void disposeNative(long handle);

    public native int registerSendCodec(long handle, int codecType, int width, int height, float fps, int bitRate, int boostBitRate, int maxBitRate, String rcMode);

    public native int registerReceiveCodec(long handle, int width, int height, int fps);

    public native int setBitrate(long handle, int bitrate);

    public native int setFramerate(long handle, int fps);

    public native int requestKeyFrame(long handle);

    private native boolean registerAVRecording(long handle, long recording);

    public native int onRemoteFrameRending(long handle, byte[] srcData, int length, boolean isKeyFrame, int width, int height, int ptsType, long pts);

    public native int onFrameCaptured(long handle, byte[] data, int width, int height, int format, int colorSpace, int rotationDegrees, boolean isKeyFrame,
                                      int ptsType, int pts, byte[] hdrInfo, int hdrLength);

    private native int cacheVideoFrame(long handle, byte[] data, byte[] hdrData, int format, int colorSpace, int width,
                                       int height, boolean isKeyFrame, int ptsType);

    public native int encodeCaptureFrame(long handle, boolean forceIFrame, long pts, int ptsType, int retryCount, boolean usePType);

    public native int renderCaptureFrame(long handle, boolean drop, int retryCount, boolean usePType);

    public native void registerSender(long handle, FrameEncodedCallback sender);

    private native void registerRender(long handle, long render);

    private native void registerSnapshooter(long handle, ISnapshooter snapshooter);

    private native void snapshot(long handle);

    public native void setVideoHwAcceleration(long handle, Object eglCtx);


    /**
     * Trace is acquired even when creation fails, so dispose is what releases it. The return value
     * is false when the native side returns a zero handle.
     */
    public final boolean createEngine(long ptr) {
        Trace.acquire();
        Trace.logInfo("VideoNative", "video engine create");
        nativeHandle = createNative(ptr);
        return nativeHandle != 0;
    }

    /**
     * Frees the native engine before releasing the Trace reference taken in createEngine.
     * nativeHandle keeps its old value afterwards.
     */
    public final void dispose() {
        disposeNative(nativeHandle);
        Trace.logInfo("VideoNative", "video engine dispose");
        Trace.release();
    }

    /**
     * Passes the recording value to native code and returns whether the native side accepted it.
     */
    public final boolean registerRecording(long recording) {
        return this.registerAVRecording(nativeHandle, recording);
    }

    /**
     * Forwards a frame to the native cacheVideoFrame with the same arguments, after the stored
     * handle.
     */
    public final int processFilteredFrame(byte[] data, byte[] hdrData, int format, int colorSpace, int width, int height, boolean isKeyFrame, int ptsType) {
        return this.cacheVideoFrame(nativeHandle, data, hdrData, format, colorSpace, width, height, isKeyFrame, ptsType);
    }

    /**
     * The render is passed to native code as a long value.
     */
    public final void setRender(long render) {
        this.registerRender(nativeHandle, render);
    }

    /**
     * Hands the ISnapshooter object to native code for this engine.
     */
    public final void setSnapshooter(ISnapshooter snapshooter) {
        this.registerSnapshooter(nativeHandle, snapshooter);
    }

    /**
     * Only triggers the native snapshot call; nothing is returned here.
     */
    public final void takeSnapshot() {
        this.snapshot(nativeHandle);
    }

}
