package com.netease.nrtc.voice.codec;

import com.netease.nrtc.base.Trace;

public final class DefaultCodecInst extends CodecInst {

    /**
     * Private, so instances come only from create, which logs the 60 ms frame.
     */
    private DefaultCodecInst() {
        super();
        // Payload type 5 and bitrate 0 replace the inherited 4 and 32000.
        payloadType = 5;
        sampleRate = 8000;
        channels = 1;
        bitrate = 0;
        // 8000 * 60 / 1000 = 480 samples.
        frameSize = (short) (sampleRate * 60 / 1000);
    }

    public static DefaultCodecInst create() {
        Trace.logInfo("CodecILBCInst_J", "create codec 60ms");
        return new DefaultCodecInst();
    }
}
