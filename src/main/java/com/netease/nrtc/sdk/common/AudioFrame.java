/*
 * Plain holder for one block of audio: the sample bytes in a buffer and the layout needed to read
 * them.
 */
package com.netease.nrtc.sdk.common;

import java.nio.ByteBuffer;

public class AudioFrame {
    public ByteBuffer data;
    public int bytesPerSample;
    /**
     * 每个声道的采样数
     */
    public int samplesPerChannel;
    /**
     * 采样率
     */
    public int samplesPerSec;
    /**
     * 声道数
     */
    public int channels;
}
