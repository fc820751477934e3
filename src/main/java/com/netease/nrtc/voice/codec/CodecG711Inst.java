/*
 * Mono 8 kHz codec setting with payload type 2 and 480-sample (60 ms) frames.
 */
package com.netease.nrtc.voice.codec;

public final class CodecG711Inst extends CodecInst {

    public CodecG711Inst() {
        super();
        payloadType = 2;
        sampleRate = 8000;
        channels = 1;
        bitrate = 0;
        frameSize = (short) (sampleRate * 60 / 1000);
    }
}
