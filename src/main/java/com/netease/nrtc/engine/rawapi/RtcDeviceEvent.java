/*
 * Device event codes grouped by thousands: camera in the 1000s, audio recorder in the 3000s, audio
 * mixing in the 3100s, with matching last digits for opening, error, freezed, closed and opened.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcDeviceEvent {
    int CAMERA_OPENING = 1001;
    int CAMERA_OPEN_ERROR = 1002;
    int CAMERA_RUNNING_FREEZED = 1003;
    int CAMERA_CLOSED = 1004;
    int CAMERA_OPENED  = 1005;
    int CAMERA_SWITCH_OK = 1110;
    int CAMERA_SWITCH_ERROR = 1111;

    int AUDIO_RECORDER_OPENING = 3001;
    int AUDIO_RECORDER_OPEN_ERROR = 3002;
    int AUDIO_RECORDER_RUNNING_FREEZED = 3003;
    int AUDIO_RECORDER_CLOSED = 3004;
    int AUDIO_RECORDER_OPENED = 3005;

    int AUDIO_MIXING_STARTED = 3101;
    int AUDIO_MIXING_ERROR = 3102;
    int AUDIO_MIXING_FINISHED = 3104;
}
