/*
 * Records 16-bit PCM from one AudioRecord and pushes it to a data listener in 10 ms chunks from a
 * dedicated thread. start creates, checks and starts the recorder under the object lock, reporting
 * progress and failures through the device listener. stop clears the shared fields under the same
 * lock, then stops the recorder, waits for the thread and releases the recorder outside the lock.
 */
package com.netease.nrtc.voice.device.impl;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.HandlerUtils;
import com.netease.nrtc.voice.device.AudioDevice;

import java.nio.ByteBuffer;

/**
 * Captures 16-bit PCM with AudioRecord on its own thread and hands it on 10 ms at a time.
 */
public final class AudioCapture implements AudioDevice {
    private static final String TAG = "AudioCapture";

    private final AudioDataListener dataListener;
    private final AudioDeviceListener deviceListener;
    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean capturing;

    public AudioCapture(Context context, AudioDataListener dataListener, AudioDeviceListener deviceListener) {
        this.dataListener = dataListener;
        this.deviceListener = deviceListener;
    }

    @Override
    public synchronized boolean start(int audioSource, int sampleRate, int channels) {
        // A second start while running does nothing and still reports success, whatever arguments
        // it is given.
        if (audioRecord != null) {
            return true;
        }
        deviceListener.onOpening();
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // Bytes in 10 ms: 48000 Hz stereo gives 480 * 2 * 2 = 1920; the division truncates, so
        // 44100 Hz counts 441 frames.
        final int chunkBytes = sampleRate / 100 * channels * 2;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record;
        try {
            // The buffer holds at least two chunks even when the platform minimum is smaller.
            record = new AudioRecord(audioSource, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBufferSize, 2 * chunkBytes));
        } catch (Exception e) {
            deviceListener.onWarning("create audio record error: " + e.getMessage());
            return false;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            deviceListener.onWarning("audio record init error, source " + audioSource + ", rate " + sampleRate);
            return false;
        }
        // An exception here is only logged; the recording-state check below decides whether start
        // failed.
        try {
            record.startRecording();
        } catch (IllegalStateException e) {
            Trace.logError(TAG, "start recording error: " + e.getMessage());
        }
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            record.release();
            deviceListener.onWarning("audio record start error");
            return false;
        }
        audioRecord = record;
        capturing = true;
        final int rate = sampleRate;
        final int channelCount = channels;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture(record, chunkBytes, rate, channelCount);
            }
        }, "nrtc_audio_capture");
        thread.start();
        deviceListener.onOpened();
        return true;
    }

    private void capture(AudioRecord record, int chunkBytes, int sampleRate, int channels) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(chunkBytes);
        // capturing is volatile so the loop sees stop's write. A read that returns fewer bytes
        // than a chunk, but not an error, is dropped, and the loop reads again.
        while (capturing) {
            buffer.clear();
            int read = record.read(buffer, chunkBytes);
            if (read == chunkBytes) {
                buffer.limit(read);
                dataListener.onData(buffer, sampleRate, channels);
            } else if (read < 0) {
                // A negative read after stop has cleared capturing is part of shutting down, so no
                // error is reported.
                if (capturing) {
                    deviceListener.onError("audio record read error: " + read);
                }
                return;
            }
        }
    }

    @Override
    public void stop() {
        Thread captureThread;
        AudioRecord record;
        // The fields are cleared under the lock so a racing start or stop sees the device as
        // closed, while the blocking stop, join and release run outside it.
        synchronized (this) {
            if (audioRecord == null) {
                return;
            }
            capturing = false;
            captureThread = thread;
            record = audioRecord;
            thread = null;
            audioRecord = null;
        }
        try {
            record.stop();
        } catch (IllegalStateException e) {
            Trace.logError(TAG, "stop recording error: " + e.getMessage());
        }
        // Joining before release keeps the thread from calling read on a released recorder.
        HandlerUtils.joinThread(captureThread);
        record.release();
        deviceListener.onClosed();
    }
}
