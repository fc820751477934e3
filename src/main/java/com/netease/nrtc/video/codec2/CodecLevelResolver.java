/*
 * Translates a codec name string into an integer codec ID: each of the four known names maps to
 * its own ID, and any other name falls back to the I420 ID.
 */
package com.netease.nrtc.video.codec2;

/**
 * Codec名称到Codec ID的转换
 */
public final class CodecLevelResolver {
    /**
     * Codec ID
     */
    public static final int CODEC_ID_FFMEPG             = 2;
    public static final int CODEC_ID_OPENH264           = 1;
    public static final int CODEC_ID_H264_HW            = 4;
    public static final int CODEC_ID_I420               = 3;

    /**
     * codec的字符串名称
     */
    public static final String FFMPEG                   = "ffmpeg";
    public static final String OPENH264                 = "openh264";
    public static final String H264_HW                  = "hw_h264";
    public static final String I420                     = "i420";

    /**
     * Matching is exact and case-sensitive. A null name makes the String switch throw
     * NullPointerException instead of reaching the default.
     */
    public static int resolve(String sdpCodec) {
        switch (sdpCodec) {
            case FFMPEG:
                return CODEC_ID_FFMEPG;
            case OPENH264:
                return CODEC_ID_OPENH264;
            case H264_HW:
                return CODEC_ID_H264_HW;
            case I420:
                return CODEC_ID_I420;
            default:
                return CODEC_ID_I420;
        }
    }
}
