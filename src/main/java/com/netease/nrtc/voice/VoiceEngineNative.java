/*
 * Owns a native voice engine handle and a lock-guarded reference count that decides when the
 * engine is created and disposed. It declares the native entry points taking that handle and
 * relays outgoing packets, speaker reports and mixing events to a VoiceEngineCallback. A holder
 * that may create the engine calls acquireEngine(true), and others call acquireEngine(false),
 * which only succeeds while a reference is held. Each acquire is matched by one releaseEngine. The
 * release that brings the count to zero disposes the engine and resets the handle to 0.
 */
package com.netease.nrtc.voice;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.Annotated;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class VoiceEngineNative {
    /**
     * Zero while no engine exists; set by the first acquire(true) and cleared by the last release.
     */
    public long handle;
    /**
     * Number of current holders, changed only under lock and never left below zero.
     */
    private int refCount = 0;
    private ReentrantLock lock = new ReentrantLock();

    private VoiceEngineCallback callback;

    /**
     * Disposal runs inside the lock, so no acquire can share the handle while it is torn down. A
     * release at count zero goes to -1 and is reset to 0 without disposing.
     */
    public final void releaseEngine() {
        lock.lock();
        try {
            refCount--;
            if (refCount == 0) {
                Trace.logInfo("VoiceEngineNative_J", "dispose voe");
                long startTime = System.currentTimeMillis();
                dispose(handle);
                Trace.release();
                handle = 0;
                long elapsed = System.currentTimeMillis() - startTime;
                Trace.logInfo("VoiceEngineNative_J", "dispose voe done (" + elapsed + ")");
            } else if (refCount < 0) {
                refCount = 0;
            }
        } finally {
            lock.unlock();
        }

    }

    /**
     * Traced: at count 0, acquire(true) creates the engine and returns true with count 1.
     * acquire(false) then gives count 2 and true, and a release brings it back to 1. At count 0,
     * acquire(false) returns false and leaves the count at 0.
     */
    public final boolean acquireEngine(boolean create) {
        lock.lock();
        try {
            refCount = refCount + 1;
            if (refCount == 1) {
                if (create) {
                    Trace.logInfo("VoiceEngineNative_J", "create voe start");
                    // Balanced by Trace.release on creation failure below and on final disposal in
                    // releaseEngine.
                    Trace.acquire();
                    handle = create();
                    if (handle == 0) {
                        Trace.logInfo("VoiceEngineNative_J", "create voe error");
                        // Creation failed, so neither reference is kept and a later acquire will
                        // try to create again.
                        refCount--;
                        Trace.release();
                        return false;
                    }
                    Trace.logInfo("VoiceEngineNative_J", "create voe done");
                    return true;
                }
                // 未创建引擎时不持有引用
                refCount--;
                return false;
            }
            // Reached only when another reference was already held, so the caller shares the
            // existing handle and must release it.
            return refCount > 1;
        } finally {
            lock.unlock();
        }
    }

    VoiceEngineNative(VoiceEngineCallback callback) {
        this.callback = callback;
    }

    private native long create();

    /**
     * 关闭引擎
     */
    private native void dispose(long handle);

    public native boolean receivePacket(long handle, long sessionId, byte[] data, int offset, int len, long timestamp);

    native int recordDataIsAvailable(long handle, ByteBuffer buffer, int size, int offset, int count, int sampleRate, int timestamp);

    native void createChannel(long handle, long sessionId);

    native void deleteChannel(long handle, long sessionId);

    native int startReceiving(long handle, long sessionId);

    native int stopReceiving(long handle, long sessionId);

    public native boolean playing(long handle, long sessionId);

    public native int stopSend(long handle);

    public native int startSend(long handle);

    private native int stopPlayoutOnChannel(long handle, long sessionId);

    private native int startPlayoutOnChannel(long handle, long sessionId);


    /**
     * Reads handle without taking a reference, so the caller must hold one, as
     * VoiceEngine.stopPlayout does.
     */
    public final int stopChannelPlayout(long sessionId) {
        return stopPlayoutOnChannel(handle, sessionId);
    }

    public final int startChannelPlayout(long sessionId) {
        return startPlayoutOnChannel(handle, sessionId);
    }

    public native int startPlayout(long handle);

    public native int stopPlayout(long handle);

    native void setMute(long handle, boolean enable);

    public native boolean isMute(long handle);

    public native void setSendCodecRate(long handle, long rate);

    /**
     * 设置发送编码器
     * @param index         编码器索引
     * @param sessionID     sessionID
     * @param channLen      通道数
     * @param plfreq        频率
     * @param plRate        码率
     * @param opusCbrEnable cbr模式
     */
    public native void setSendCodec(long handle, short index, long sessionID, short channLen, short plfreq, long plRate, boolean
            opusCbrEnable, int opusCpl, boolean vbrRate, boolean useFec, int dtx, int samplerate);

    public native boolean getReceiveChannelStatistics(long handle, long sessionId, int[] statistics);

    native boolean registerAVRecording(long handle, long sessionId, long recordSessionId);

    public native boolean registerAudioRecording(long handle, long sessionId);

    public native void setDtx(long handle, boolean enable);

    public native void setReportSpeaker(long handle, boolean enable);

    public native boolean isReportSpeakerEnabled(long handle);

    public native void setOsCategory(long handle, int category);

    public native int startAudioMixing(long handle, String path, boolean playback, boolean replace, int loop, float sendVolume);

    public native int stopAudioMixing(long handle);

    public native void resumeAudioMixing(long handle);

    public native void pauseAudioMixing(long handle);

    public native void setMixingStreamVolume(long handle, float volume);

    public native void notifyAudioRouter(long handle, int device);

    native int initialize(long handle, boolean forceResample);

    public native boolean isDeviceHighQualityAudioSupported(long handle);

    native int inputSampleRate(long handle);

    native int inputChannels(long handle);

    native int inputAudioSource(long handle, boolean useMobileSpecific);

    public native int getMixedChannels(long handle, long[] channels);
    public native int setPacketLossRate(long handle, float rate);

    public native int adjustPlaybackSignalVolume(long handle, int volume);

    /**
     * Has no Java caller in this class and is reached from the native engine, as are the two
     * callbacks below; each does nothing while no callback is set.
     */
    @Annotated
    private void sendPacket(byte[] data, int offset, int length) {
        if (callback != null)
            callback.onSendPacket(data, offset, length);
    }

    @Annotated
    private void onReportSpeaker(int speakers, long[] uids, int[] volumes, int micVolume) {
        if (callback != null)
            callback.onSpeakerReport(speakers, uids, volumes, micVolume);
    }

    @Annotated
    private void onAudioMixingEvent(int type) {
        if (callback != null)
            callback.onMixingEvent(type);
    }

    interface VoiceEngineCallback {

        void onSendPacket(byte[] data, int offset, int length);

        void onSpeakerReport(int speakers, long[] uids, int[] volumes, int micVolume);

        void onMixingEvent(int type);

    }
}
