/*
 * Drives one Android MediaCodec hardware video encoder. init chooses an encoder through
 * CodecManager, configures and starts it, and binds the instance to the calling thread.
 * dequeueInputBuffer, encodeBuffer, setBitrates, dequeueOutputBuffer and releaseOutputBuffer must
 * then run on that thread, which checkThread enforces, until release stops the codec on a helper
 * thread and clears the binding. dequeueOutputBuffer stores codec-config output and prepends it to
 * key frames, and each returned index goes back through releaseOutputBuffer. A Handler on the
 * constructing thread's Looper schedules a native callback that carries a pending timestamp.
 */
package com.netease.nrtc.video.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.Annotated;
import com.netease.nrtc.base.thread.HandlerUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

@Annotated
@TargetApi(19)
public class VideoHwEncoder {
    private static final String TAG = "VideoHwEncoder_J";
    @Annotated
    private static VideoHwEncoder runningInstance = null;
    @Annotated
    private Thread mediaCodecThread;
    @Annotated
    private MediaCodec mediaCodec;
    /**
     * Value passed to the native task when deliverRunnable runs; clearDeliverRunnable resets it to
     * 0.
     */
    private long pendingTimestamp;
    @Annotated
    private int width;
    @Annotated
    private int height;
    @Annotated
    private int videoCodecType;
    @Annotated
    private int colorFormat;
    /**
     * Taken from getOutputBuffers after start and refreshed when the codec reports a
     * buffers-changed result (-3). Output indexes point into this array.
     */
    @Annotated
    private ByteBuffer[] outputBuffers;
    /**
     * Copy of the latest codec-config output, rewound and prepended to each AVC key frame.
     */
    @Annotated
    private ByteBuffer configData = null;
    /**
     * Bound to the Looper of the thread that creates the object, so deliverRunnable runs there,
     * not necessarily on the codec thread.
     */
    Handler deliveryHandler = new Handler(Looper.myLooper());

    @Annotated
    static class EncodedOutputBufferInfo {
        @Annotated
        public final ByteBuffer buffer;
        @Annotated
        public final int index;
        @Annotated
        public final boolean isKeyFrame;
        @Annotated
        public final long presentationTimestampUs;

        public EncodedOutputBufferInfo(int index, ByteBuffer buffer, boolean isKeyFrame, long presentationTimestampUs) {
            this.index = index;
            this.buffer = buffer;
            this.isKeyFrame = isKeyFrame;
            this.presentationTimestampUs = presentationTimestampUs;
        }
    }

    @Annotated
    boolean init(int codecType, int width, int height, int kbps, int fps) {
        Trace.logInfo(TAG, "init hw encoder: " + codecType + " : " + width + " x " + height + ". @ " + kbps + " bps. Fps: " + fps + ".");
        this.width = width;
        this.height = height;
        if (this.mediaCodecThread != null) {
            Trace.logError(TAG, "HW Encoder already exist!");
            return false;
        }
        VideoCodecHelper.EncoderChoice choice = null;
        String mime = null;
        if (codecType == 4) {
            mime = "video/avc";
            choice = CodecManager.getH264Encoder();
        }
        if (choice == null) {
            Trace.logError(TAG, "Can not find HW encoder for " + codecType);
            return false;
        }
        runningInstance = this;
        this.colorFormat = choice.colorFormat;
        this.mediaCodecThread = Thread.currentThread();
        try {
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            format.setInteger("bitrate", kbps);
            // Mode 2 is constant bitrate, and an i-frame interval of 1 asks for a key frame about
            // every second.
            format.setInteger("bitrate-mode", 2);
            format.setInteger("color-format", choice.colorFormat);
            format.setInteger("frame-rate", fps);
            format.setInteger("i-frame-interval", 1);
            Trace.logDebug(TAG, "  Format: " + format);
            this.mediaCodec = VideoCodecHelper.createCodec(choice.codecName);
            this.videoCodecType = codecType;
            if (this.mediaCodec == null) {
                Trace.logError(TAG, "Can not create media encoder");
                return false;
            }
            // Flag 1 configures the codec as an encoder. With no surface or crypto given, frames
            // are fed through the input byte buffers.
            this.mediaCodec.configure(format, null, null, 1);
            this.mediaCodec.start();
            // The output buffer array is only valid after start; dequeueOutputBuffer indexes into
            // this cached copy.
            this.outputBuffers = this.mediaCodec.getOutputBuffers();
            Trace.logInfo(TAG, "Output buffers: " + this.outputBuffers.length);
            return true;
        } catch (Exception e) {
            Trace.logError(TAG, "init hw encoder failed" + e);
            if (this.mediaCodec != null) {
                this.mediaCodec.release();
                this.mediaCodec = null;
            }
            return false;
        }
    }

    @Annotated
    void release() {
        Trace.logInfo(TAG, "release encoder");
        checkThread();
        final CountDownLatch latch = new CountDownLatch(1);
        new Thread(new Runnable() {
            public final void run() {
                try {
                    Trace.logDebug(VideoHwEncoder.TAG, "release hw encoder on release thread");
                    VideoHwEncoder.this.mediaCodec.stop();
                    VideoHwEncoder.this.mediaCodec.release();
                    Trace.logInfo(VideoHwEncoder.TAG, "release hw encoder on release thread done");
                } catch (Exception e) {
                    Trace.logError(VideoHwEncoder.TAG, "encoder release failed" + e);
                }
                // countDown sits after the try/catch, so the waiting thread is released even when
                // stop or release throws.
                latch.countDown();
            }
        }).start();
        if (!HandlerUtils.awaitWithTimeout(latch, 1000)) {
            Trace.logError(TAG, "encoder release timeout");
        }
        this.mediaCodec = null;
        this.mediaCodecThread = null;
        runningInstance = null;
        Trace.logInfo(TAG, "releaseEncoder done");
    }

    /**
     * Compares thread ids and throws a RuntimeException naming both threads when the caller is not
     * the init thread.
     */
    private void checkThread() {
        if (this.mediaCodecThread.getId() != Thread.currentThread().getId()) {
            throw new RuntimeException("VideoHwEncoder previously operated on " + this.mediaCodecThread + " but is now called on " + Thread.currentThread());
        }
    }

    @Annotated
    ByteBuffer[] getInputBuffers() {
        ByteBuffer[] inputBuffers = this.mediaCodec.getInputBuffers();
        Trace.logDebug(TAG, "Input buffers: " + inputBuffers.length);
        return inputBuffers;
    }

    @Annotated
    int dequeueInputBuffer() {
        checkThread();
        try {
            return this.mediaCodec.dequeueInputBuffer(0);
        } catch (IllegalStateException e) {
            return -2;
        }
    }

    @Annotated
    boolean encodeBuffer(boolean key, int bufferIndex, int bufferSize, long timestamp) {
        checkThread();
        try {
            if (key) {
                Trace.logDebug(TAG, "Sync frame request");
                Bundle parameters = new Bundle();
                parameters.putInt("request-sync", 0);
                this.mediaCodec.setParameters(parameters);
            }
            this.mediaCodec.queueInputBuffer(bufferIndex, 0, bufferSize, timestamp, 0);
            return true;
        } catch (IllegalStateException e) {
            Trace.logError(TAG, "encodeBuffer failed" + e);
            return false;
        }
    }

    @Annotated
    boolean setBitrates(int kbps) {
        checkThread();
        Trace.logInfo(TAG, "setRates: " + kbps + " bps.");
        try {
            Bundle parameters = new Bundle();
            parameters.putInt("video-bitrate", kbps);
            this.mediaCodec.setParameters(parameters);
            return true;
        } catch (IllegalStateException e) {
            Trace.logError(TAG, "setRates failed" + e);
            return false;
        }
    }

    @Annotated
    void deliverPendingOutputs(long timestamp, int bufferIndex) {
        this.pendingTimestamp = timestamp;
        this.deliveryHandler.postDelayed(this.deliverRunnable, bufferIndex);
    }

    @Annotated
    void clearDeliverRunnable() {
        Trace.logInfo(TAG, "clear pending deliver");
        this.deliveryHandler.removeCallbacks(this.deliverRunnable);
        this.pendingTimestamp = 0;
    }

    static native void nativeRunDeliverPendingOutputsTask(long pendingTimestamp);

    /**
     * A single shared Runnable, so that removeCallbacks in clearDeliverRunnable cancels all of its
     * posts.
     */
    private Runnable deliverRunnable = new Runnable() {
        public final void run() {
            VideoHwEncoder.nativeRunDeliverPendingOutputsTask(VideoHwEncoder.this.pendingTimestamp);
        }
    };

    @Annotated
    EncodedOutputBufferInfo dequeueOutputBuffer() {
        checkThread();
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int result = this.mediaCodec.dequeueOutputBuffer(info, 0);
            // keep codec config data so it can be prepended to key frames
            if (result >= 0 && (info.flags & 2) != 0) {
                // The config bytes are copied into a new direct buffer and the codec buffer is
                // returned at once. One more dequeue follows so that a frame queued right behind
                // the config is not missed.
                this.configData = ByteBuffer.allocateDirect(info.size);
                this.outputBuffers[result].position(info.offset);
                this.outputBuffers[result].limit(info.offset + info.size);
                this.configData.put(this.outputBuffers[result]);
                this.mediaCodec.releaseOutputBuffer(result, false);
                result = this.mediaCodec.dequeueOutputBuffer(info, 0);
            }
            if (result >= 0) {
                // duplicate shares the content but has its own position and limit, so the cached
                // buffer's markers stay untouched; slice then starts the frame at position 0.
                ByteBuffer frameBuffer = this.outputBuffers[result].duplicate();
                frameBuffer.position(info.offset);
                frameBuffer.limit(info.offset + info.size);
                boolean isKeyFrame = (info.flags & 1) != 0;
                if (isKeyFrame && this.videoCodecType == 4) {
                    // Example: 30 bytes of config data and a 5000-byte key frame give a 5030-byte
                    // direct buffer with the config first, and position is reset to 0 for reading.
                    ByteBuffer keyFrameBuffer = ByteBuffer.allocateDirect(this.configData.capacity() + info.size);
                    this.configData.rewind();
                    keyFrameBuffer.put(this.configData);
                    keyFrameBuffer.put(frameBuffer);
                    keyFrameBuffer.position(0);
                    // The original index is still returned, so the caller releases the codec
                    // buffer even though the data was copied.
                    return new EncodedOutputBufferInfo(result, keyFrameBuffer, true, info.presentationTimeUs);
                }
                return new EncodedOutputBufferInfo(result, frameBuffer.slice(), isKeyFrame, info.presentationTimeUs);
            } else if (result == -3) {
                this.outputBuffers = this.mediaCodec.getOutputBuffers();
                // The retry recurses once for each buffer or format change the codec reports in a
                // row.
                return dequeueOutputBuffer();
            } else if (result == -2) {
                return dequeueOutputBuffer();
            } else {
                if (result == -1) {
                    return null;
                }
                Trace.logError(TAG, "dequeueOutputBuffer: " + result);
                return null;
            }
        } catch (Exception e) {
            Trace.logError(TAG, "dequeueOutputBuffer failed" + e);
            return new EncodedOutputBufferInfo(-1, null, false, -1);
        }
    }

    @Annotated
    boolean releaseOutputBuffer(int index) {
        checkThread();
        try {
            this.mediaCodec.releaseOutputBuffer(index, false);
            return true;
        } catch (IllegalStateException e) {
            Trace.logError(TAG, "releaseOutputBuffer failed" + e);
            return false;
        }
    }
}
