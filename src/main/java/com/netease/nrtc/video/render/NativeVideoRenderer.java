package com.netease.nrtc.video.render;

import java.nio.ByteBuffer;

/**
 * Hands an IVideoRender to the native video engine, which calls its renderFrame with the frames it
 * decodes or captures; each frame keeps native memory until it is released.
 */
public final class NativeVideoRenderer {
    /**
     * The native handle of the renderer; 0 once disposed.
     */
    public long nativeRenderer;

    public NativeVideoRenderer(IVideoRender render) {
        nativeRenderer = nativeCreate(render);
    }

    public void dispose() {
        // Zeroing the handle makes a second dispose do nothing.
        if (nativeRenderer != 0) {
            nativeDispose(nativeRenderer);
            nativeRenderer = 0;
        }
    }

    /**
     * Frees the native memory of a frame once it has been drawn; a second call does nothing.
     */
    public static void releaseFrame(I420Buffer frame) {
        if (frame != null && frame.nativeHandle != 0) {
            nativeReleaseFrame(frame.nativeHandle);
            // Zeroed so the frame cannot be released twice; planes is cleared so it is not read
            // after release.
            frame.nativeHandle = 0;
            frame.planes = null;
        }
    }

    /**
     * Converts a frame to another video type into a direct buffer; 0 on success.
     */
    public static native int convertFromI420(long frameHandle, int dstVideoType, int dstEglCtxType, ByteBuffer dstFrame);

    /**
     * Converts a frame to another video type into an array; 0 on success.
     */
    public static native int convertFromI420A(long frameHandle, int dstVideoType, int dstEglCtxType, byte[] dstFrame);

    /**
     * Returns the handle kept in nativeRenderer, which dispose passes back.
     */
    private static native long nativeCreate(IVideoRender render);

    private static native void nativeDispose(long handle);

    private static native void nativeReleaseFrame(long frameHandle);
}
