package com.netease.nrtc.voice.codecconfig;

import com.netease.nrtc.base.Trace;

public final class IlbcConfig extends CodecConfigBase {

    /**
     * Private, so instances come only from createInstance, which logs the 60 ms frame.
     */
    private IlbcConfig() {
        super();
        payloadType = 5;
        sampleRate = 8000;
        channels = 1;
        bitrate = 0;
        // 8000 * 60 / 1000 = 480 samples.
        frameSize = (short) (sampleRate * 60 / 1000);
    }

    public static IlbcConfig createInstance() {
        Trace.logInfo("CodecILBCInst_J", "create codec 60ms");
        return new IlbcConfig();
    }
}
