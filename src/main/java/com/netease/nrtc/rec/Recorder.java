/*
 * Defines local recording. init binds a RecordingControl, a callback and an output path. Per-user
 * audio-video recording and audio recording then start and stop independently, and completion or
 * low storage is reported through RecorderCallback.
 */
package com.netease.nrtc.rec;

public interface Recorder {
    boolean init(RecordingControl control, RecorderCallback callback, String filePath);

    void stopAll();

    boolean startAVRecording(long userId);

    boolean stopAVRecording(long userId);

    boolean startAudioRecording();

    boolean stopAudioRecording();

    interface RecorderCallback {
        void onLowStorage(long freeSpace);

        void onAvRecordingCompleted(long userId, String filePath);

        void onAudioRecordingCompleted(String filePath);
    }

    interface RecordingControl {
        boolean setUserRecording(long userId, long recHandle);

        boolean setAudioRecording(long recHandle);
    }
}
