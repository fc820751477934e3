/*
 * Fronts one outgoing video path and any number of incoming ones. Calls whose uid equals localUid
 * go to the sender built by VideoSender.create. ReceiverManager keeps one VideoSession per remote
 * uid in a map guarded by its read-write lock. createChannel and deleteChannel take the write lock
 * because they change the map. The other per-receiver calls take the read lock, look the uid up
 * and do nothing when it is absent. Sender and receivers get the same EngineCallback, so sending
 * and receiving events reach one listener.
 */
package com.netease.nrtc.video.config;

import android.content.Context;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.FrameSink;
import com.netease.nrtc.video.ReceiverManager;
import com.netease.nrtc.video.receiver.VideoEngine;
import com.netease.nrtc.video.receiver.VideoReceiver;
import com.netease.nrtc.video.receiver.VideoSender;
import com.netease.nrtc.video.receiver.VideoSession;

public final class VideoEngine2 {

    /**
     * Sender side; every local-only call (sending, resolution, crop, encoder reset) goes straight
     * to it with no locking.
     */
    public VideoEngine engine = null;

    /**
     * Stays 0 until assigned, so until then setCodec and setProtocolVersion route only uid 0 to
     * the sender.
     */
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
    public final void createChannel(long uid, int protocolVersion) {
        ReceiverManager manager = channelManager;
        try {
            manager.lock.writeLock().lock();
            // A duplicate uid is ignored, so the protocol version of an existing receiver is not
            // changed here.
            if (!manager.receivers.containsKey(uid)) {
                VideoSession receiver = new VideoReceiver(manager.context, manager.eglContext,
                        manager.framePool, manager.callback, uid, protocolVersion);
                manager.receivers.put(uid, receiver);
                // New receivers inherit the last stored orientation and auto rotation so they match
                // receivers created earlier.
                receiver.setDeviceOrientation(manager.deviceOrientation.get());
                receiver.setAutoRotate(manager.autoRotate.get());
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
            VideoSession receiver = manager.receivers.remove(uid);
            if (receiver != null) {
                // Disposal runs under the write lock, so it cannot overlap any of this class's
                // read-locked calls on the same receiver.
                receiver.dispose();
            }
        } finally {
            manager.lock.writeLock().unlock();
        }
    }

    /**
     * 修改发送方固定裁剪比例
     */
    public final void setFixedCropRatio(int ratio) {
        engine.setFixedCropRatio(ratio);
    }

    /**
     * 修改编解码格式
     */
    public final void setCodec(long uid, int codec) {
        // The uid picks the sender; any other uid goes to its receiver if one exists.
        if (uid == localUid) {
            engine.setVideoFormat(codec);
        } else {
            ReceiverManager manager = channelManager;
            try {
                manager.lock.readLock().lock();
                VideoSession receiver = manager.receivers.get(uid);
                if (receiver != null) {
                    receiver.setVideoFormat(codec);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        }
    }

    /**
     * 修改协议版本
     */
    public final void setProtocolVersion(long uid, int version) {
        if (uid == localUid) {
            engine.setProtocolVersion(version);
        } else {
            ReceiverManager manager = channelManager;
            try {
                manager.lock.readLock().lock();
                VideoSession receiver = manager.receivers.get(uid);
                if (receiver != null) {
                    receiver.setProtocolVersion(version);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        }
    }

    /**
     * 开始渲染
     */
    public final void startRender(long cid) {
        // cid 0 counts as the local stream here, as well as localUid itself, unlike in setCodec
        // and setProtocolVersion.
        if (cid != this.localUid && cid != 0) {
            ReceiverManager manager = channelManager;
            try {
                manager.lock.readLock().lock();
                VideoSession receiver = manager.receivers.get(cid);
                if (receiver != null) {
                    receiver.enableRendering(true);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        } else {
            engine.enableRendering(true);
        }
    }

    /**
     * 停止渲染
     */
    public final void stopRender(long cid) {
        if (cid != this.localUid && cid != 0) {
            ReceiverManager manager = channelManager;
            try {
                manager.lock.readLock().lock();
                VideoSession receiver = manager.receivers.get(cid);
                if (receiver != null) {
                    receiver.enableRendering(false);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        } else {
            engine.enableRendering(false);
        }
    }

    /**
     * Sending is toggled on the sender only; receivers are switched one uid at a time by
     * startReceive and stopReceive.
     */
    public final void startSend() {
        engine.enableSending(true);
    }

    public final void stopSend() {
        engine.enableSending(false);
    }

    /**
     * There is no localUid check, so the local uid matches only if a receiver was created for it.
     */
    public final void startReceive(long uid) {
        ReceiverManager manager = channelManager;
        try {
            manager.lock.readLock().lock();
            VideoSession receiver = manager.receivers.get(uid);
            if (receiver != null) {
                receiver.enableReceiving(true);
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
                receiver.enableReceiving(false);
            }
        } finally {
            manager.lock.readLock().unlock();
        }
    }

    /**
     * 设置编码参数
     */
    public final void setEncodeFormat(int width, int height, int fps) {
        // Only the sender's encode size and rate change; receivers are untouched.
        engine.setResolution(width, height, fps);
    }

    /**
     * 设置设备方向
     */
    public final void setRotation(int rotation) {
        // The sender is updated outside the lock, then every current receiver is updated under the
        // read lock.
        engine.setOrientation(rotation);
        ReceiverManager manager = channelManager;
        try {
            manager.lock.readLock().lock();
            for (VideoSession receiver : manager.receivers.values()) {
                receiver.setDeviceOrientation(rotation);
            }
            // Stored after the loop so channels added later by createChannel pick up this rotation.
            manager.deviceOrientation.set(rotation);
        } finally {
            manager.lock.readLock().unlock();
        }
    }

    /**
     * Sets auto rotation on every current receiver; the sender is not affected.
     */
    public final void setRotateInRendering(boolean flip) {
        ReceiverManager manager = this.channelManager;
        try {
            manager.lock.readLock().lock();
            for (VideoSession receiver : manager.receivers.values()) {
                receiver.setAutoRotate(flip);
            }
            // Stored so channels added later by createChannel pick up this auto rotation.
            manager.autoRotate.set(flip);
        } finally {
            manager.lock.readLock().unlock();
        }
    }

    /**
     * 重置编码器或解码器
     */
    public final void resetCodec(boolean encoder) {
        // The encoder is the sender's; the decoders are the receivers'.
        if (encoder) {
            engine.resetCodec();
        } else {
            ReceiverManager manager = channelManager;
            try {
                manager.lock.readLock().lock();
                for (VideoSession receiver : manager.receivers.values()) {
                    receiver.resetCodec();
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        }
    }
}
