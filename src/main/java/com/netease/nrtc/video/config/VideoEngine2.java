package com.netease.nrtc.video.config;

import android.content.Context;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.FrameSink;
import com.netease.nrtc.video.ReceiverManager;
import com.netease.nrtc.video.receiver.VideoEngine;
import com.netease.nrtc.video.receiver.VideoReceiver;
import com.netease.nrtc.video.receiver.VideoSender;
import com.netease.nrtc.video.receiver.VideoSession;

/**
 * Splits work between one sender engine for the local user and per-uid receivers held by the
 * manager.
 */
public final class VideoEngine2 {

    public VideoEngine engine = null;

    public long localUid;

    public ReceiverManager channelManager = null;

    public VideoEngine2(Context context, FrameSink frameSink, EngineCallback callback) {
        engine = VideoSender.create(context, frameSink, callback);
        channelManager = new ReceiverManager(context, callback);
        Trace.logInfo("VideoEngine2", "video engine 2 create");
    }

    /**
     * 添加接收通道
     */
    public final void createChannel(long uid, int mode) {
        ReceiverManager manager = channelManager;
        try {
            // Write lock because the receivers map is modified; all lookups elsewhere take the
            // read lock.
            manager.lock.writeLock().lock();
            // A duplicate uid is ignored, so the mode of an existing receiver is not changed here.
            if (!manager.receivers.containsKey(uid)) {
                VideoSession receiver = new VideoReceiver(manager.context, manager.eglContext,
                        manager.framePool, manager.callback, uid, mode);
                manager.receivers.put(uid, receiver);
                // New receivers inherit the last stored bitrate and flip so they match receivers
                // created earlier.
                receiver.setBitrate(manager.bitrate.get());
                receiver.setFlip(manager.flip.get());
            }
        } finally {
            manager.lock.writeLock().unlock();
        }
    }

    /**
     * 删除接收通道
     */
    public final void deleteChannel(long uid) {
        ReceiverManager manager = channelManager;
        try {
            manager.lock.writeLock().lock();
            // The receiver is released while the write lock is held, so no reader can reach it
            // mid-release.
            VideoSession receiver = manager.receivers.remove(uid);
            if (receiver != null) {
                receiver.dispose();
            }
        } finally {
            manager.lock.writeLock().unlock();
        }
    }

    /**
     * 修改发送方帧率
     */
    public final void setFixedCropRatio(int frameRate) {
        // Passes the value to setMaxBitrate despite the method and parameter names.
        engine.setMaxBitrate(frameRate);
    }

    /**
     * 修改接收帧率
     */
    public final void setCodec(long uid, int level) {
        // The local uid goes to the sender engine; any other uid goes to its receiver, and unknown
        // uids are ignored.
        if (uid == localUid) {
            engine.setFrameRate(level);
        } else {
            ReceiverManager manager = channelManager;
            try {
                manager.lock.readLock().lock();
                VideoSession receiver = manager.receivers.get(uid);
                if (receiver != null) {
                    receiver.adjustFrameRate(level);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        }
    }

    /**
     * 修改接收通道模式（大图/小图）
     */
    public final void setProtocolVersion(long uid, int mode) {
        if (uid == localUid) {
            engine.setCameraId(mode);
        } else {
            ReceiverManager manager = channelManager;
            try {
                manager.lock.readLock().lock();
                VideoSession receiver = manager.receivers.get(uid);
                if (receiver != null) {
                    receiver.setMode(mode);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        }
    }

    /**
     * 镜像修改
     */
    public final void startRender(long cid) {
        // cid 0 is treated like the local uid and routed to the sender engine.
        if (cid != this.localUid && cid != 0) {
            ReceiverManager manager = channelManager;
            try {
                manager.lock.readLock().lock();
                VideoSession receiver = manager.receivers.get(cid);
                if (receiver != null) {
                    receiver.setMirror(true);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        } else {
            // Local side maps to setLocalPreview(true), not a mirror call.
            engine.setLocalPreview(true);
        }
    }

    /**
     * 取消镜像
     */
    public final void stopRender(long cid) {
        if (cid != this.localUid && cid != 0) {
            ReceiverManager manager = channelManager;
            try {
                manager.lock.readLock().lock();
                VideoSession receiver = manager.receivers.get(cid);
                if (receiver != null) {
                    receiver.setMirror(false);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        } else {
            // Local side maps to setLocalPreview(false).
            engine.setLocalPreview(false);
        }
    }

    public final void startSend() {
        engine.setMirrored(true);
    }

    public final void stopSend() {
        engine.setMirrored(false);
    }

    public final void startReceive(long uid) {
        ReceiverManager manager = channelManager;
        try {
            manager.lock.readLock().lock();
            VideoSession receiver = manager.receivers.get(uid);
            if (receiver != null) {
                receiver.setEnable(true);
            }
        } finally {
            manager.lock.readLock().unlock();
        }
    }

    public final void stopReceive(long uid) {
        ReceiverManager manager = channelManager;
        try {
            manager.lock.readLock().lock();
            VideoSession receiver = manager.receivers.get(uid);
            if (receiver != null) {
                receiver.setEnable(false);
            }
        } finally {
            manager.lock.readLock().unlock();
        }
    }

    /**
     * 设置编码参数
     */
    public final void setEncodeFormat(int width, int height, int fps) {
        engine.setResolution(width, height, fps);
    }

    /**
     * 设置整体码率
     */
    public final void setRotation(int bitrate) {
        engine.setOrientation(bitrate);
        ReceiverManager manager = channelManager;
        try {
            manager.lock.readLock().lock();
            // Only the read lock is held while receivers are mutated, so their setters must
            // tolerate concurrent calls.
            for (VideoSession receiver : manager.receivers.values()) {
                receiver.setBitrate(bitrate);
            }
            // Stored after the loop so channels added later by createChannel pick up this bitrate.
            manager.bitrate.set(bitrate);
        } finally {
            manager.lock.readLock().unlock();
        }
    }

    public final void setRotateInRendering(boolean flip) {
        ReceiverManager manager = this.channelManager;
        try {
            manager.lock.readLock().lock();
            for (VideoSession receiver : manager.receivers.values()) {
                receiver.setFlip(flip);
            }
            // Stored so channels added later by createChannel pick up this flip.
            manager.flip.set(flip);
        } finally {
            manager.lock.readLock().unlock();
        }
    }

    /**
     * 设置暂停
     */
    public final void resetCodec(boolean paused) {
        // Pausing releases only the sender; resuming only restarts receivers and does not recreate
        // the sender.
        if (paused) {
            engine.release();
        } else {
            ReceiverManager manager = channelManager;
            try {
                manager.lock.readLock().lock();
                for (VideoSession receiver : manager.receivers.values()) {
                    receiver.start();
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        }
    }
}
