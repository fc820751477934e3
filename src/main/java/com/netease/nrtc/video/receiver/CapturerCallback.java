/*
 * Bridges camera preview callbacks into a VideoSender. Start and stop events update the sender's
 * capturing flag and are forwarded to its callback, when one is set. Each preview frame is
 * counted, copied into one of the sender's reusable frame buffers, and handed to the sender's
 * thread for encoding. When no buffer slot is free, the frame is dropped and counted as such.
 */
package com.netease.nrtc.video.receiver;

import android.graphics.ImageFormat;

import com.netease.camera.PreviewCallback;
import com.netease.camera.PreviewConfig;
import com.netease.nrtc.base.Trace;

final class CapturerCallback implements PreviewCallback {
    /**
     * Shared owner of the capture flag, stats counters, frame buffer slots and the posting queue
     * used by every callback here.
     */
    final VideoSender sender;

    CapturerCallback(VideoSender sender) {
        this.sender = sender;
    }

    @Override
    public void onActiveChanged(boolean active) {
        sender.capturing.set(active);
        Trace.logInfo("VideoSender", "onCapturerStarted -> " + active);
        if (sender.senderCallback != null) {
            sender.senderCallback.onVideoCapturerStarted(active);
        }
    }

    @Override
    public void onIdle() {
        sender.capturing.set(false);
        Trace.logInfo("VideoSender", "onCapturerStopped");
        if (sender.senderCallback != null) {
            sender.senderCallback.onVideoCapturerStopped();
        }
    }

    @Override
    public void onFrame(final byte[] data, PreviewConfig format, final int rotation, final boolean mirror, final long timeNs) {
        // update frame counts
        synchronized (sender.statsLock) {
            // Counts every preview frame, including ones dropped later for lack of a buffer.
            sender.cameraInputCount++;
        }

        final int frameIndex = sender.acquireBuffer();
        // A return of -1 means no slot was available; the frame is only counted in
        // dropByBufferCount.
        if (frameIndex != -1) {
            byte[] frame = sender.frameBuffers[frameIndex];
            // A slot's array is reused and only grows, so it can be longer than this frame; that
            // is why data.length is passed to encodeFrame.
            if (frame == null || frame.length < data.length) {
                frame = new byte[data.length];
                sender.frameBuffers[frameIndex] = frame;
            }
            System.arraycopy(data, 0, frame, 0, data.length);

            final int w = format.width;
            final int h = format.height;
            final PreviewConfig.FpsRange fpsRange = format.fpsRange;
            if (!sender.postToSender(new Runnable() {
                @Override
                public void run() {
                    // The frame rate passed is maxFps divided by 1000, so a maxFps of 30000
                    // becomes 30.
                    sender.encodeFrame(frameIndex,
                            data.length,
                            w, h,
                            ImageFormat.NV21,
                            fpsRange.maxFps / 1000,
                            rotation,
                            mirror,
                            timeNs);
                }
            })) {
                // If the task could not be posted, the slot is released at once; otherwise it
                // stays acquired for the posted encode.
                sender.releaseBuffer(frameIndex);
            }

            sender.reportCaptureStats();
        } else {
            synchronized (sender.statsLock) {
                sender.dropByBufferCount++;
            }
        }
    }
}
