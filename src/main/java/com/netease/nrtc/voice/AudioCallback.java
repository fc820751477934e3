package com.netease.nrtc.voice;

import com.netease.nrtc.sdk.common.AudioFrame;

/**
 * Receives device events, captured frames and speaker and mixing events from the voice engine.
 */
public interface AudioCallback {

    void onAudioDeviceEvent(int event, String message);

    /**
     * Returning false drops the captured frame so it is not sent to the engine.
     */
    boolean onRecordFrame(AudioFrame frame);

    void onSpeakerReport(int speakers, long[] uids, int[] volumes, int micVolume);

    void onMixingEvent(int type);

}
