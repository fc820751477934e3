package com.netease.nrtc.sdk.common;

import java.nio.ByteBuffer;

/**
 * Frame with separate Y, U and V planes, each with its own stride.
 */
public interface I420Frame {
    /**
     * Class enumerating the supported video formats.
     */
    public interface VideoFormat {
        public final static int kVideoUnknown = 0;
        public final static int kVideoI420 = 1; // 12 bits per pixel
        public final static int kVideoIYUV = 2; // 12 bits per pixel
        public final static int kVideoRGB24 = 3; // 24 bits per pixel
        public final static int kVideoABGR = 4; // 32 bits per pixel
        public final static int kVideoARGB = 5; // 32 bits per pixel
        public final static int kVideoARGB4444 = 6; // 16 bits per pixel
        public final static int kVideoRGB565 = 7; // 16 bits per pixel
        public final static int kVideoARGB1555 = 8; // 16 bits per pixel
        public final static int kVideoYUY2 = 9; // 16 bits per pixel
        public final static int kVideoYV12 = 10; // 12 bits per pixel
        public final static int kVideoUYVY = 11; // 16 bits per pixel
        public final static int kVideoMJPG = 12; // variable bits per pixel
        public final static int kVideoNV21 = 13; // 12 bits per pixel
        public final static int kVideoNV12 = 14; // 12 bits per pixel
        public final static int kVideoBGRA = 15; // 32 bits per pixel
    }

    // Return frame width and height.
    int width();
    int height();

    // Data buffers for Y, U and V.
    ByteBuffer dataY();
    ByteBuffer dataU();
    ByteBuffer dataV();

    // Stride for Y, U and V.
    int strideY();
    int strideU();
    int strideV();

    void release();

    // Convert to destType.
    boolean convertFrame(int destType, int destHeight,
                                ByteBuffer destStorage);

    /**
     * Size in bytes needed to hold this frame converted to destType, for sizing destStorage.
     */
    int calcBufferSize(int destType);
}
