package com.netease.nrtc.voice.device;

import java.nio.ByteBuffer;

/**
 * An audio capture device that hands its PCM on in 10 ms chunks.
 */
public interface AudioDevice {
    /**
     * Opens the device and starts delivering data; false when it cannot be opened.
     */
    boolean start(int audioSource, int sampleRate, int channels);

    void stop();

    /**
     * AudioCapture refills the same buffer for every chunk, so a listener copies any bytes it
     * keeps.
     */
    interface AudioDataListener {
        /**
         * One 10 ms chunk of 16-bit PCM in a direct buffer, from position 0 to its limit.
         */
        void onData(ByteBuffer data, int sampleRate, int channels);
    }

    /**
     * AudioCapture calls onOpening, then onOpened on success or onWarning on failure, and onClosed
     * after stop.
     */
    interface AudioDeviceListener {
        void onWarning(String msg);

        void onError(String msg);

        void onOpening();

        void onClosed();

        void onOpened();
    }
}
