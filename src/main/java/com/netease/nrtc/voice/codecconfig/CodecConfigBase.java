package com.netease.nrtc.voice.codecconfig;

/**
 * Defaults that subclasses override. The frameSize of 480 is 30 ms at the 16000 Hz default.
 */
public abstract class CodecConfigBase {
    public short payloadType = 4;
    public int sampleRate = 16000;
    public short channels = 1;
    public int bitrate = 32000;
    public short frameSize = 480;
    public boolean enabled = true;
    public int packetsPerFrame = 1;
    public int repeatCount = 5;
    public boolean vbrEnabled = true;
    public boolean dtxEnabled = false;
    public int maxSampleRate = 48000;
}
