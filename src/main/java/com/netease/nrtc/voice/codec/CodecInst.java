/*
 * Groups an audio codec's settings in public fields with fixed defaults, which a subclass
 * constructor overwrites as needed.
 */
package com.netease.nrtc.voice.codec;

public abstract class CodecInst {
    public short payloadType = 4;
    public int sampleRate = 16000;
    public short channels = 1;
    public int bitrate = 32000;
    public short frameSize = 480;
    public boolean fec = true;
    public int packetLoss = 1;
    public int complexity = 5;
    public boolean vbr = true;
    public boolean dtx = false;
    public int bandwidth = 48000;
}
