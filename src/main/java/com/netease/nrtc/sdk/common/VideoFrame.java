/*
 * Mutable holder for one raw video frame: pixel bytes, their valid length, size, rotation and a
 * format code from ImageFormat, whose values match I420Frame.VideoFormat.
 */
package com.netease.nrtc.sdk.common;

public class VideoFrame {

    public interface ImageFormat {
        int I420 = 1;
        int NV21 = 13;
    }

    /**
     * 0/90/180/270
     */
    public int rotation;

    public int format;
    /**
     * 图像宽度
     */
    public int width;
    /**
     * 图像高度
     */
    public int height;
    /**
     * 图像数据
     */
    public byte[] data;

    public boolean dualInput;
    /**
     * 数据长度
     */
    public int dataLen;

    public byte[] dataMirror;
}
