/*
 * Owns a map from peer id to VideoSession, guarded by a read-write lock. Every query here takes
 * the read lock, looks up the session and delegates to it. A missing session yields false or null,
 * except in setupRenderer, which throws. The constructor also sizes a VideoFrameInfo object pool
 * from the app's memory class.
 */
package com.netease.nrtc.video;

import android.app.ActivityManager;
import android.content.Context;

import com.netease.nrtc.base.pool.ObjectPool;
import com.netease.nrtc.video.config.EngineCallback;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.receiver.VideoSession;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 管理接收到的receiver的实例
 */
public final class ReceiverManager {

    /**
     * Methods here only read this map under the read lock. HashMap is not thread-safe, so anything
     * that changes it needs the write lock.
     */
    public Map<Long, VideoSession> receivers = new HashMap<>();
    public ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public AtomicInteger deviceOrientation = new AtomicInteger(0);
    public AtomicBoolean autoRotate = new AtomicBoolean(true);

    public EglBase.Context eglContext;
    public Context context;
    public EngineCallback callback;
    public ObjectPool<VideoFrameInfo> framePool;

    public ReceiverManager(Context ctx, EngineCallback receiveCallback) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(
                Context.ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();
        //接收端1/8内存大小作为视频帧缓存池
        int maxBuffSize = memoryClass * 1024 * 1024 / 8;
        this.framePool = new ObjectPool<>(VideoFrameInfo.class, maxBuffSize);
        this.callback = receiveCallback;
        this.context = ctx;
        // Starts null; nothing in this class sets it.
        this.eglContext = null;
    }

    /**
     * A peer without a session counts as not running.
     */
    public final boolean isRunning(long peerId) {
        try {
            lock.readLock().lock();
            final VideoSession r = receivers.get(peerId);
            if (r == null) {
                return false;
            }

            return r.isActive();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Asks the session for a snapshot; false when there is no session or it cannot take one.
     */
    public final boolean takeSnapshot(long uid) {
        try {
            lock.readLock().lock();
            final VideoSession r = receivers.get(uid);
            return r != null && r.takeSnapshot();
        } finally {
            lock.readLock().unlock();
        }
    }

    public final boolean isHardwareDecoding(long uid) {
        try {
            lock.readLock().lock();
            final VideoSession r = receivers.get(uid);
            return r != null && r.isHardwareDecoding();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Unlike the other lookups, a missing session throws here. The finally block still releases
     * the read lock.
     */
    public final boolean setupRenderer(long uid, IVideoRender render, boolean mirrored, int scalingType) {
        try {
            lock.readLock().lock();
            final VideoSession r = receivers.get(uid);
            if (r == null) {
                throw new RuntimeException("can not find user " + uid +
                        " video receiver");
            }

            return r.setupRenderer(render, mirrored, scalingType);
        } finally {
            lock.readLock().unlock();
        }
    }

    public final boolean setRecorder(long peerId, long recording) {
        try {
            lock.readLock().lock();
            final VideoSession r = receivers.get(peerId);
            return r != null && r.setRecorder(recording);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns null when the peer has no session; otherwise the session's array is returned as is.
     */
    public final int[] getStatistics(long peerId) {
        try {
            lock.readLock().lock();
            final VideoSession r = receivers.get(peerId);
            if (r == null) {
                return null;
            }

            return r.getStatistics();
        } finally {
            lock.readLock().unlock();
        }
    }

}
