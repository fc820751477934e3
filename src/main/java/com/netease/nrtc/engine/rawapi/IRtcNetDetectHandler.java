package com.netease.nrtc.engine.rawapi;

/**
 * Receives results started through IRtcEngine.startNetDetect.
 */
public interface IRtcNetDetectHandler {

    /**
     * Network detect result.
     * @param code the result code
     * @param result the RtcNetDetectResult object.
     */
    void onDetectResult(int code, RtcNetDetectResult result);
}
