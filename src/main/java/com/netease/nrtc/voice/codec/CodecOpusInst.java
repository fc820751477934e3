/*
 * Sets mono codec fields from a sample rate, a packet loss value and a frame length in
 * milliseconds.
 */
package com.netease.nrtc.voice.codec;

public final class CodecOpusInst extends CodecInst {

    public CodecOpusInst(int sampleRate, int packetLoss, int frameDuration) {
        super();
        payloadType = 4;
        this.sampleRate = sampleRate;
        channels = 1;
        bitrate = sampleRate > 16000 ? 64000 : 20000;
        // Samples per frame: 48000 Hz and 20 ms give 960.
        frameSize = (short) (this.sampleRate * frameDuration / 1000);
        complexity = 5;
        this.packetLoss = packetLoss;
        dtx = false;
        vbr = true;
        bandwidth = sampleRate;
        fec = true;
    }
}
