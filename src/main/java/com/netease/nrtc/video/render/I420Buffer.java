/*
 * Represents one decoded video frame in one of two forms: three YUV planes with their strides, or
 * a GL texture id with its sampling matrix. Each form also carries a native handle. Plane and
 * stride accessors return null or 0 for texture frames. Release and conversion pass the native
 * handle to NativeVideoRenderer. Conversion only works on YUV frames whose handle is nonzero.
 */
package com.netease.nrtc.video.render;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.annotation.Annotated;
import com.netease.nrtc.sdk.common.I420Frame;
import com.netease.nrtc.utility.display.DisplayUtils;

import java.nio.ByteBuffer;

/**
 * I420Frame 的实现，调用 release() 释放视频帧占用的内存。
 * 当视频帧数据类型为纹理时，dataX() 将会返回 null。
 */

@Annotated
public class I420Buffer implements I420Frame {

    final int frameWidth;
    final int frameHeight;
    /**
     * Indexed the same way as planes: 0 for Y, 1 for U, 2 for V. It is null for texture frames.
     */
    final int[] strides;
    // We split Y, U, V planes into separate ByteBuffers.
    // 0 == Y plane, 1 == U plane, 2 == V plane.
    ByteBuffer[] planes;
    final boolean isYuv;
    // Matrix that transforms standard coordinates to their proper sampling locations in
    // the texture. This transform compensates for any properties of the video source that
    // cause it to appear different from a normalized texture. This matrix does not take
    // |rotation| into account.
    int rotation;
    /**
     * Assigned by both constructors. YUV frames get a fixed matrix, while texture frames keep the
     * caller's array as passed in.
     */
    final float[] transformMatrix;
    int textureId;
    long nativeHandle;

    @Annotated
    I420Buffer(int width, int height,
               int rotation,
               int[] yuvStrides,
               ByteBuffer[] yuvPlanes, // 3 plane
               long nativeHandle) {
        this.frameWidth = width;
        this.frameHeight = height;
        this.strides = yuvStrides;
        this.planes = yuvPlanes;
        this.isYuv = true;
        this.rotation = rotation;
        this.nativeHandle = nativeHandle;
        // The check runs after the fields are assigned, so bad input still throws. For example 45
        // is rejected, while -90 and 270 pass because their remainder modulo 90 is 0.
        if (rotation % 90 != 0) {
            throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotation);
        }
        // Read column-major as OpenGL does, the last column adds 1 to y and the second diagonal
        // entry negates it. This maps y to 1 - y, a vertical flip of the sampling coordinate.
        this.transformMatrix = new float[]{
                1, 0, 0, 0,
                0, -1, 0, 0,
                0, 0, 1, 0,
                0, 1, 0, 1
        };
    }

    @Annotated
    I420Buffer(int width, int height,
               int rotation,
               int textureId,
               float[] transformMatrix,
               long nativeHandle) {
        this.frameWidth = width;
        this.frameHeight = height;
        // Texture frames have no planes or strides, so the data and stride accessors fall back to
        // null and 0.
        this.strides = null;
        this.planes = null;
        this.transformMatrix = transformMatrix;
        this.textureId = textureId;
        this.isYuv = false;
        this.rotation = rotation;
        this.nativeHandle = nativeHandle;
        if (rotation % 90 != 0) {
            throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotation);
        }
    }

    @Override
    public String toString() {
        return frameWidth + "x" + frameHeight + "@" + nativeHandle + "@" + (isYuv ? "yuv" : "texture");
    }

    @Override
    public int width() {
        return frameWidth;
    }

    @Override
    public int height() {
        return frameHeight;
    }

    @Override
    public ByteBuffer dataY() {
        if (planes == null) {
            return null;
        }
        return planes[0];
    }

    @Override
    public ByteBuffer dataU() {
        if (planes == null) {
            return null;
        }
        return planes[1];
    }

    @Override
    public ByteBuffer dataV() {
        if (planes == null) {
            return null;
        }
        return planes[2];

    }

    @Override
    public int strideY() {
        // Returns 0 rather than a stride for texture frames, matching dataY() returning null.
        if (strides == null) {
            return 0;
        }
        return strides[0];
    }

    @Override
    public int strideU() {
        if (strides == null) {
            return 0;
        }
        return strides[1];
    }

    @Override
    public int strideV() {
        if (strides == null) {
            return 0;
        }
        return strides[2];
    }

    @Override
    public void release() {
        // Ownership passes back through NativeVideoRenderer, so the frame should not be read after
        // this call.
        NativeVideoRenderer.releaseFrame(this);
    }

    @Override
    public boolean convertFrame(int dstVideoType, int dstEglCtxType, ByteBuffer dstFrame) {
        Preconditions.checkArgument(dstVideoType != 0, "dstVideoType must not be null");
        Preconditions.checkArgument(dstFrame != null, "dstFrame must not be null");
        // This check runs before the YUV and handle test below. For a zero-area frame
        // calcBufferSize returns -1, so any capacity passes.
        Preconditions.checkArgument(dstFrame.capacity() >= calcBufferSize(dstVideoType), "dstFrame size is too small");
        // Texture frames and frames without a native handle report failure without converting
        // anything.
        if (nativeHandle == 0 || !isYuv) {
            return false;
        }
        // The context type only applies to video type 12.
        if (dstVideoType != 12) {
            dstEglCtxType = 0;
        }
        // A direct buffer is handed over as is. A heap buffer goes through its backing array to
        // the other native entry point.
        if (dstFrame.isDirect()) {
            return NativeVideoRenderer.convertFromI420(nativeHandle, dstVideoType, dstEglCtxType, dstFrame) == 0;
        } else {
            return NativeVideoRenderer.convertFromI420A(nativeHandle, dstVideoType, dstEglCtxType, dstFrame.array()) == 0;
        }
    }

    @Override
    public int calcBufferSize(int videoType) {
        Preconditions.checkArgument(videoType != 0, "type must not be null");
        // Width times height must be positive. For example 640x0 gives 0, and then -1 is returned
        // instead of a size.
        if (frameWidth * frameHeight > 0) {
            return DisplayUtils.getYuvFrameSize(videoType, frameWidth, frameHeight);
        }
        return -1;
    }
}
