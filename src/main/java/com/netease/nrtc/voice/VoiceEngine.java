/*
 * Wraps the native voice engine for one call. Each control method takes a reference with
 * acquireEngine(false), which succeeds only while another holder keeps the native engine alive,
 * makes one native call and then always releases. A Sender drives capture through AudioCapture and
 * may let the AudioCallback rewrite each buffer. It then cuts the buffer into 10 ms chunks and
 * feeds them to the engine with millisecond timestamps. Native callbacks come back through
 * VoiceEngineNative into this class, which forwards packets to the FrameSink and speaker, mixing
 * and device events to the AudioCallback.
 */
package com.netease.nrtc.voice;

import android.content.Context;
import android.media.MediaRecorder;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.FrameSink;
import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.utility.TimeUtil;
import com.netease.nrtc.voice.device.AudioDevice;
import com.netease.nrtc.voice.device.impl.AudioCapture;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 语音引擎
 */
public final class VoiceEngine implements VoiceEngineNative.VoiceEngineCallback, AudioDevice.AudioDeviceListener {

    /**
     * Created with this instance as its callback; its reference count decides whether the calls
     * below reach the native side at all.
     */
    public VoiceEngineNative engine;
    /**
     * setScene only replaces an existing sender, so this must be assigned before the first scene
     * change or setScene returns false.
     */
    public Sender sender = null;
    /**
     * When true and a listener is set, each captured buffer goes through listener.onRecordFrame
     * before it is sent.
     */
    public AtomicBoolean frameFilterEnabled = new AtomicBoolean(false);
    Context context;
    AudioCallback listener;
    private FrameSink sink;

    /**
     * 创建语音引擎
     *
     * @param context       Context
     * @param sink          网络层接口
     * @param audioListener 语音采集回调
     */
    public VoiceEngine(Context context, FrameSink sink, AudioCallback audioListener) {
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext;
        this.engine = new VoiceEngineNative(this);
        this.sink = sink;
        this.listener = audioListener;
    }

    /**
     * 开启引擎
     *
     * @param forceResample 是否强制 resample
     */
    public final boolean init(boolean forceResample) {
        boolean result = false;
        if (engine.acquireEngine(false)) {
            result = engine.initialize(engine.handle, forceResample) == 0;
        }
        // The release runs even when the acquire failed: a failed acquire(false) leaves the count
        // unchanged, and the clamp in releaseEngine absorbs this extra release, so nothing is
        // disposed and no reference leaks.
        engine.releaseEngine();
        return result;
    }

    /**
     * 获取输入 Sample Rate
     * @return 输入 Sample Rate
     */
    final int getInputSampleRate() {
        // 16000 Hz here, mono and VOICE_COMMUNICATION in the two methods below are the fallbacks
        // returned when no engine exists to ask.
        int result = 16000;
        if (engine.acquireEngine(false)) {
            result = engine.inputSampleRate(engine.handle);
        }
        engine.releaseEngine();
        return result;
    }

    /**
     * 获取输入声道数（单声道 / 双声道）
     * @return 输入声道数
     */
    final int getInputChannels() {
        int result = 1;
        if (engine.acquireEngine(false)) {
            result = engine.inputChannels(engine.handle);
        }
        engine.releaseEngine();
        return result;
    }

    /**
     * 获取输入音频源
     * @param voiceCommunication 音频采集是否走语音通信
     * @return 音频源
     */
    final int getInputAudioSource(boolean voiceCommunication) {
        int result = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        if (engine.acquireEngine(false)) {
            result = engine.inputAudioSource(engine.handle, voiceCommunication);
        }
        engine.releaseEngine();
        return result;
    }

    /**
     * 设置音频模式
     * @param mode 模式
     * @return 设置是否成功
     */
    public final boolean setScene(int mode) {
        if (sender == null) {
            Trace.logInfo("VoiceEngine_J", "sender is null");
            return false;
        }
        if (sender.mode == mode) {
            Trace.logInfo("VoiceEngine_J", "sender is already mode: " + mode);
            return true;
        }
        // A different mode stops the old sender only if it is running, then starts a fresh Sender.
        // Its start result is not checked, so true is returned even if the device fails to open.
        if (sender.running.get()) {
            sender.stop();
            sender = null;
        }
        sender = new Sender(mode);
        sender.start();
        return true;
    }

    /**
     * 开始接受音频
     * @param sessionId sessionID
     * @return 开始是否成功
     */
    public final boolean startReceive(long sessionId) {
        boolean result = false;
        if (engine.acquireEngine(false)) {
            result = engine.startReceiving(engine.handle, sessionId) == 0;
        }
        engine.releaseEngine();
        return result;
    }

    /**
     * 停止接受音频
     * @param sessionId sessionId
     * @return 成功与否
     */
    public final boolean stopReceive(long sessionId) {
        boolean result = false;
        if (engine.acquireEngine(false)) {
            result = engine.stopReceiving(engine.handle, sessionId) == 0;
        }
        engine.releaseEngine();
        return result;
    }

    /**
     * 创建语音通道
     * @param sessionId sessionID
     */
    public final void createChannel(long sessionId) {
        if (engine.acquireEngine(false)) {
            engine.createChannel(engine.handle,sessionId);
        }
        engine.releaseEngine();
    }

    /**
     * 删除语音通道
     * @param sessionId 通道ID
     */
    public final void deleteChannel(long sessionId) {
        if (engine.acquireEngine(false)) {
            engine.deleteChannel(engine.handle,sessionId);
        }
        engine.releaseEngine();
    }

    /**
     * 停止语音
     * @param sessionId 通道ID
     * @return 停止是否成功
     */
    public final boolean stopPlayout(long sessionId) {
        boolean result = false;
        if (engine.acquireEngine(false)) {
            // Success here is any non-negative native result, unlike the == 0 checks elsewhere in
            // this class.
            result = engine.stopChannelPlayout(sessionId) >= 0;
        }
        engine.releaseEngine();
        return result;
    }


    /**
     * 是否禁言
     * @param mute 禁言
     */
    public final void setMute(boolean mute) {
        if (engine.acquireEngine(false)) {
            engine.setMute(engine.handle,mute);
        }
        engine.releaseEngine();
    }

    /**
     * 是否需要录制音频
     * @param sessionId 通道ID
     * @param record 是否开启录制
     * @return 是否设置成功
     */
    public final boolean setRecorder(long sessionId, long record) {
        boolean result = false;
        if (engine.acquireEngine(false)) {
            result = engine.registerAVRecording(engine.handle,sessionId, record);
        }
        engine.releaseEngine();
        return result;
    }

    /**
     * 网络层发送数据回调
     * @param data      待发送的数据
     * @param offset    数据偏移量
     * @param len       数据大小
     */
    @Override
    public final void onSendPacket(byte[] data, int offset, int len) {
        // Encoded packets from the engine are dropped when no sink was given.
        if (sink != null) {
            sink.onLocalFrame(data, offset, len);
        }
    }

    /**
     * 音频变动通知回调
     * @param speaker_num   说话人数
     * @param session_ids   用户ID数组
     * @param volumes       音频状态
     * @param micVolume     麦克风音量
     */
    @Override
    public final void onSpeakerReport(int speaker_num, long[] session_ids, int[] volumes, int micVolume) {
        if (listener != null) {
            listener.onSpeakerReport(speaker_num, session_ids, volumes, micVolume);
        }
    }

    /**
     * 音乐播放回调
     * @param operation 音乐播放状态
     */
    @Override
    public final void onMixingEvent(int operation) {
        if (listener != null) {
            listener.onMixingEvent(operation);
        }
    }

    @Override
    public final void onWarning(String msg) {
        if (listener != null) {
            // Device events passed on: 1 opening, 2 warning, 3 error, 4 closed, 5 opened.
            listener.onAudioDeviceEvent(2,msg);
        }
    }

    @Override
    public final void onError(String msg) {
        if (listener != null) {
            listener.onAudioDeviceEvent(3,msg);
        }
    }

    @Override
    public final void onOpening() {
        if (listener != null) {
            listener.onAudioDeviceEvent(1,"opening");
        }
    }

    @Override
    public final void onClosed() {
        if (listener != null) {
            listener.onAudioDeviceEvent(4,"closed");
        }
    }

    @Override
    public final void onOpened() {
        if (listener != null) {
            listener.onAudioDeviceEvent(5,"opened");
        }
    }

    /**
     * 音频录音类
     */
    public final class Sender implements AudioDevice.AudioDataListener {
        /**
         * Mode 1 selects the voice-communication audio source in start.
         */
        final int mode;
        private AudioDevice device;
        private AudioFrame frame;

        /**
         * Timestamp for the next 10 ms chunk; -1 means not started, so the first full buffer seeds
         * it from TimeUtil.elapsedRealtime.
         */
        private AtomicInteger tickTime = new AtomicInteger(-1);
        public AtomicBoolean running = new AtomicBoolean(false);
        /**
         * Milliseconds of capture since the last sent batch, counting 10 per onData call; it keeps
         * growing across rejected or partial buffers.
         */
        private int elapsedMs = 0;

        public Sender(int mode) {
            this.frame = new AudioFrame();
            device = new AudioCapture(context, this, VoiceEngine.this);
            this.mode = mode;
        }

        public final boolean start() {
            // A sender already running returns true without reopening the device; a new start
            // clears tickTime so timestamps restart from the clock.
            if (running.compareAndSet(false, true)) {
                tickTime.set(-1);
                running.set(true);
                return device.start(getInputAudioSource(mode == 1), getInputSampleRate(), getInputChannels());
            }
            return true;
        }

        public final void stop() {
            // Only the first stop on a running sender closes the device, and onData ignores
            // buffers once running is false.
            if (running.compareAndSet(true, false)) {
                device.stop();
            }
        }

        /**
         * AudioCapture onData 方法回调
         * @param dataBuffer buffer数据
         * @param sampleRate 频率
         * @param channels   通道数
         */
        @Override
        public final void onData(ByteBuffer dataBuffer, int sampleRate, int channels) {
            if (!running.get()) {
                return;
            }
            int datalen = dataBuffer.limit();
            // Counted before filtering, so a buffer the listener rejects still advances elapsedMs.
            elapsedMs += 10;

            //允许改变音频数据且audioListener存在
            if (frameFilterEnabled.get() && listener != null) {
                frame.data = dataBuffer;
                frame.channels = channels;
                frame.bytesPerSample = 2;
                // 16-bit samples of one channel.
                frame.samplesPerChannel = datalen / (2 * channels);
                frame.samplesPerSec = sampleRate;
                // Returning false drops this buffer. Otherwise the listener's samplesPerSec and
                // samplesPerChannel set the rate and length used below, while the channel count
                // stays as captured.
                if (!listener.onRecordFrame(frame)) {
                    return;
                }
                sampleRate = frame.samplesPerSec;
                datalen = frame.samplesPerChannel * 2 * channels;
            }
            // Resets the position so the engine reads from the start whatever the listener did to
            // the buffer.
            dataBuffer.rewind();
            // 每 10ms 音频数据的字节数
            int frameBytes = sampleRate * channels * 2 / 100;
            // Buffers that are empty or not a whole number of chunks are not sent, and their time
            // keeps adding up in elapsedMs. At 16000 Hz mono, frameBytes is 16000*1*2/100 = 320,
            // so a 640-byte buffer gives len 2.
            if (datalen != 0 && datalen % frameBytes == 0) {
                if (tickTime.get() < 0) {
                    tickTime.set(TimeUtil.elapsedRealtime());
                    elapsedMs = 10;
                }
                int skip = 0;
                int val = 0;
                int len = datalen / frameBytes;
                int count = elapsedMs / 10;
                // With more chunks than elapsed time allows, the oldest are skipped: on the first
                // buffer elapsedMs is 10, count 1, so of len 2 only chunk 1 at offset 320 is sent.
                // When time ran ahead, say elapsedMs 30 with len 2, val is 10 and tickTime jumps
                // over that gap first.
                if (len > count) {
                    skip = len - count;
                } else {
                    val = (count - len) * 10;
                }
                tickTime.addAndGet(val);
                for (int i = skip; i < len; ++i) {
                    // Each sent chunk takes the current timestamp and moves it on by 10 ms, with
                    // its own acquire and release around the native call.
                    int ticktime = tickTime.getAndAdd(10);
                    if (engine.acquireEngine(false)) {
                        try {
                            // 将每 10ms 的数据送入引擎
                            engine.recordDataIsAvailable(engine.handle,dataBuffer, frameBytes, frameBytes * i, 1, sampleRate, ticktime);
                        } finally {
                            engine.releaseEngine();
                        }
                    }
                }
                // Resets the time count so the next buffer is measured from this batch.
                elapsedMs = 0;
            }
        }
    }
}
