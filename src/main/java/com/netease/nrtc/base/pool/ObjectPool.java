/*
 * Reuses VideoFrame byte buffers by keeping the pooled frames sorted by ascending data length.
 * obtain takes the smallest frame that is large enough, or builds a new one by reflection.
 * Recycling inserts each frame in order, then drops the smallest frames until both the byte cap
 * and the 30-frame cap hold. All public methods lock the pool instance, and pooledBytes tracks the
 * total length of the pooled frames.
 */
package com.netease.nrtc.base.pool;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.sdk.common.VideoFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ObjectPool<T extends VideoFrame> {
    /**
     * VideoFrame按数据的大小排序
     */
    protected static final Comparator<VideoFrame> sizeComparator = new Comparator<VideoFrame>() {
        @Override
        public final int compare(VideoFrame o1, VideoFrame o2) {
            return o1.data.length - o2.data.length;
        }
    };

    private List<VideoFrame> frames = new ArrayList<>(64);
    private Class<T> frameClass;
    private int maxPoolFrames;
    private int maxPoolBytes;
    private int pooledBytes;

    public ObjectPool(Class<T> clazz, int maxPoolBytes) {
        this.maxPoolBytes = maxPoolBytes;
        this.maxPoolFrames = 30;
        this.frameClass = clazz;

        if (!VideoFrame.class.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException("The element type error");
        }
    }

    /**
     * Because the list is sorted, the first match is the smallest fit: with lengths 1000, 4000 and
     * 8000, a request for 3000 returns the 4000 frame, whose buffer is larger than asked for.
     */
    public final synchronized T obtain(Integer size) {
        for (int i = 0; i < frames.size(); i++) {
            VideoFrame frame = frames.get(i);
            if (frame.data.length >= size) {
                pooledBytes -= frame.data.length;
                frames.remove(i);
                return (T) frame;
            }
        }

        try {
            Trace.logDebug("FramePool", "new instance, size " + size);
            // Needs an accessible no-argument constructor; any failure is logged and gives null.
            T frame = frameClass.newInstance();
            frame.data = new byte[size];
            return frame;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final synchronized void clear() {
        frames.clear();
        pooledBytes = 0;
    }

    public final synchronized boolean recycle(T frame) {
        return addToPool(frame);
    }

    public final synchronized boolean recycleAll(List<T> frames) {
        for (T frame : frames) {
            addToPool(frame);
        }
        return true;
    }

    private boolean addToPool(T frame) {
        // Refuses nulls, frames already pooled (compared by equals) and frames larger than the
        // whole byte cap, none of which are counted.
        if (frame == null || frame.data.length > maxPoolBytes || frames.contains(frame)) {
            return false;
        }

        int pos = Collections.binarySearch(frames, frame, sizeComparator);
        if (pos < 0) {
            pos = -pos - 1;
        }

        frames.add(pos, frame);
        pooledBytes += frame.data.length;

        // evict the smallest frames until the pool fits its byte and count limits
        while (pooledBytes > maxPoolBytes || frames.size() > maxPoolFrames) {
            VideoFrame smallestFrame = frames.remove(0);
            pooledBytes -= smallestFrame.data.length;
        }
        return true;
    }
}
