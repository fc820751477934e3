package com.netease.nrtc.engine.rawapi;

/**
 * Audio output routes, as reported through onAudioDeviceChanged.
 */
public interface RtcAudioDevice {
    /** Speakerphone - Embedded speaker on device. */
    int SPEAKER_PHONE = 0x00000;

    /** Wired Headset. */
    int WIRED_HEADSET = 0x00001;

    /** Earpiece - Embedded earpiece on device. */
    int EARPIECE = 0x00002;

    /** Bluetooth Headset. */
    int BLUETOOTH_HEADSET = 0x00003;
}
