/*
 * Collects frames from offerFrame, keeps the live range sorted by the timestamp field, and hands
 * them out through poll or pollWithRecovery. A frame is released when its timestamp equals
 * nextFrameId, or the reader jumps ahead to a colorSpace 1 frame, or, in pollWithRecovery only, it
 * skips within one format group. Frames that are skipped, refused or evicted are stored in
 * rejectedFrames until drainRejectedFrames takes them. A change in the length field of offered
 * frames resets the whole buffer. The KeyFrameListener is called when the reader is stuck without
 * a colorSpace 1 frame.
 */
package com.netease.nrtc.video;

import android.os.SystemClock;

import com.netease.nrtc.base.Trace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reorders incoming frames by their frame id (timestamp) and releases them in order,
 * starting at a key frame; all state is guarded by lock.
 */
public final class FrameBuffer {

    /**
     * Every call comes from poll, pollWithRecovery or offerFrame while lock is held, and runs on
     * the calling thread.
     */
    public interface KeyFrameListener {
        void onKeyFrameNeeded(long peerId);
    }

    private KeyFrameListener keyFrameListener;

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Live frames lie in [readIndex, writeIndex), kept sorted by timestamp; the slots before
     * readIndex are stale.
     */
    private VideoFrameInfo[] frames;

    /**
     * reset does not clear this list, so frames in it stay until drainRejectedFrames is called.
     */
    private List<VideoFrameInfo> rejectedFrames = new ArrayList<>();

    /**
     * This is the timestamp the in-order path accepts next. At -1, offerFrame rejects no timestamp
     * of -1 or more as stale.
     */
    private volatile long nextFrameId;

    /**
     * Counts colorSpace 1 frames that have been offered but not yet popped or evicted. The
     * jump-to-key paths run only while it is above zero.
     */
    private volatile int keyFrameCount;

    /**
     * While true, both poll methods return null. Two live frames clear it, and an empty live range
     * sets it again.
     */
    private volatile boolean buffering = true;

    /**
     * Holds the format of the last colorSpace 1 frame released by pollWithRecovery. poll never
     * updates it.
     */
    private volatile int lastPopGroup;

    /**
     * Holds the length field of the group being offered. -1 means nothing has been offered since
     * the last reset, and it also stops reset from logging statistics.
     */
    private volatile int lastOfferGroup;

    /**
     * Until this is set, the poll methods only search for a colorSpace 1 frame and drop everything
     * ahead of it.
     */
    private volatile boolean keyFrameFound = false;

    private long userId;

    /**
     * Holds the timestampNs of the last released frame. The key-frame request checks compare the
     * newest frame against it with a limit of 300.
     */
    private volatile long lastTimestamp;

    private int capacity;

    private volatile int readIndex;

    private volatile int writeIndex;

    /**
     * Set to 1 when the group value has its low bit set, otherwise 0.
     */
    public volatile int oddGroup;

    /**
     * Counts frames refused as stale or as the loser of a full-buffer eviction.
     */
    private volatile int inDropCount;

    /**
     * The counters from here down are logged and zeroed by reset.
     */
    private volatile int outDropCount;
    private volatile int outKeyCount;
    private volatile int hitNextCount;
    private volatile int hitNextKeyCount;
    private volatile int hitGroupCount;
    private volatile int hitGroupL0Count;
    private volatile int hitGroupL1Count;
    private volatile int outNullCount;
    private volatile int outCount;
    private volatile int inCount;
    /**
     * Set by reset, so the logged Duration is the time since the previous reset.
     */
    private volatile long startTime;

    /**
     * The capacity is fixed at 45 slots, and the buffer starts in buffering state. startTime stays
     * 0 until the first reset, which the first offer normally triggers.
     */
    public FrameBuffer(long userId, KeyFrameListener listener) {
        //45帧缓存
        capacity = 45;
        keyFrameListener = listener;
        this.userId = userId;

        frames = new VideoFrameInfo[capacity];
        readIndex = 0;
        writeIndex = 0;

        nextFrameId = -1;
        lastTimestamp = -1;
        keyFrameCount = 0;
        lastPopGroup = -1;
        lastOfferGroup = -1;
        oddGroup = 0;

        inDropCount = 0;
        outDropCount = 0;
        outKeyCount = 0;
        hitNextCount = 0;
        hitNextKeyCount = 0;
        hitGroupCount = 0;
        hitGroupL0Count = 0;
        hitGroupL1Count = 0;
        outNullCount = 0;
        outCount = 0;
        inCount = 0;
        startTime = 0;
    }

    /**
     * Gives the next frame to consume, or null while buffering or when nothing in the live range
     * can be released yet. Every path counts one statistic.
     */
    public final VideoFrameInfo poll() {
        lock.lock();
        try {
            if (buffering) {
                Trace.logDebug("VideoBuffer_J", userId, "poll#is buffering -> null");
                ++outNullCount;
                return null;
            }

            // An empty live range switches back to buffering, so two new frames must arrive before
            // output resumes.
            if (writeIndex <= readIndex) {
                buffering = true;
                Trace.logDebug("VideoBuffer_J", userId, "poll#buffer size is 0, buffering -> null");
                ++outNullCount;
                return null;
            }

            //未找到第一个关键帧
            if (!keyFrameFound) {
                // With no colorSpace 1 frame queued, nothing is dropped; the frames wait for one.
                if (keyFrameCount != 0) {
                    //找第一关键帧
                    for (int i = readIndex; i < writeIndex; i++) {
                        // Each frame passed over before the first colorSpace 1 frame is counted as
                        // dropped and handed back through rejectedFrames.
                        VideoFrameInfo frameInfo = frames[i];
                        if (frameInfo != null && frameInfo.colorSpace == 1) {
                            // 找到第一个关键帧
                            keyFrameFound = true;
                            nextFrameId = frameInfo.timestamp + 1;
                            lastTimestamp = frameInfo.timestampNs;

                            keyFrameCount--;

                            // The released key frame and everything before it leave the live
                            // range.
                            readIndex = i + 1;

                            Trace.logDebug("VideoBuffer_J", userId, "poll#key not pop, has key pop. next -> " + nextFrameId);

                            ++outKeyCount;
                            ++outCount;

                            return frameInfo;
                        }

                        ++outDropCount;
                        rejectedFrames.add(frameInfo);
                    }
                    // No key frame is left: the frames handed back leave the live range.
                    readIndex = writeIndex;
                }
            } else {
                //如果关键帧已经拿到
                VideoFrameInfo frameInfo = frames[readIndex];
                // This is the in-order path. After timestamp 100, nextFrameId is 101; if the head
                // is 102, this misses.
                if (frameInfo != null && frameInfo.timestamp == nextFrameId) {
                    //弹出帧
                    nextFrameId = frameInfo.timestamp + 1;
                    lastTimestamp = frameInfo.timestampNs;

                    if (frameInfo.colorSpace == 1) {
                        keyFrameCount--;
                        ++outKeyCount;
                    }
                    readIndex++;

                    Trace.logDebug("VideoBuffer_J", userId, "poll#hit frame " + frameInfo.timestamp + ", next  -> " + nextFrameId);

                    ++hitNextCount;
                    ++outCount;

                    return frameInfo;
                }

                // Jumps to the first queued colorSpace 1 frame. For example, live 102, 103 and
                // 105(key) reject 102 and 103 and release 105, leaving nextFrameId at 106.
                if (keyFrameCount > 0) {
                    //有关键帧
                    boolean bKeyFound = false;
                    int index = readIndex;
                    for (; index < writeIndex; index++) {
                        frameInfo = frames[index];
                        if (frameInfo.colorSpace == 1) {
                            bKeyFound = true;
                            break;
                        }
                    }
                    if (bKeyFound) {
                        nextFrameId = frameInfo.timestamp + 1;
                        lastTimestamp = frameInfo.timestampNs;
                        keyFrameCount--;
                        // The skipped frames are exactly the slots between readIndex and the key
                        // frame.
                        outDropCount += (index - readIndex);
                        for (int i = readIndex; i < index; ++i) {
                            rejectedFrames.add(frames[i]);
                        }
                        ++hitNextKeyCount;
                        ++outKeyCount;
                        ++outCount;

                        readIndex = index + 1;

                        Trace.logDebug("VideoBuffer_J", userId, "poll#miss next frame, but has key frame pop. next-> " + nextFrameId);

                        return frameInfo;
                    }
                } else {
                    //没有关键帧,尝试申请关键帧
                    if (((writeIndex - readIndex > 3)
                            || ((frames[writeIndex - 1].timestampNs - lastTimestamp) > 300))
                            && keyFrameListener != null) {
                        // Requested when more than 3 frames wait, or when the newest timestampNs
                        // is more than 300 past lastTimestamp. The frames stay queued, so the
                        // request repeats on each poll until a key frame arrives.
                        keyFrameListener.onKeyFrameNeeded(userId);
                        Trace.logDebug("VideoBuffer_J", userId, "poll#request key frame. next-> " + nextFrameId);
                    }
                    Trace.logDebug("VideoBuffer_J", userId, "poll#nothing. next-> " + nextFrameId);
                }
            }

            // Any path that falls through without a frame counts as an empty poll.
            ++outNullCount;

        } finally {
            lock.unlock();
        }

        return null;
    }

    /*PTS 策略；
     * 1 如果在buffer中没找到关键帧，需要继续寻找第一关键帧**
     * 2 如果时间戳相同，pop第一个
     * 3 如果没有pts暂时只能以超时来解决；
     * 3.1pts相同但已经有表示停滞解码，及时i帧到来也不可以解码,重置buffer； 这里不考虑这种可能性
     * 3.2第一关键帧已经取出，由于跨帧参考目前只能PTS 相等继续取出；
     */
    public final VideoFrameInfo pollWithRecovery() {
        // Works like poll but also records lastPopGroup. When no colorSpace 1 frame is queued, it
        // can skip a gap inside the current format group instead of waiting.
        lock.lock();
        try {
            //缓冲中
            if (buffering) {
                Trace.logDebug("VideoBuffer_J", userId, "poll2#is buffering -> null");
                ++outNullCount;
                return null;
            }

            if (writeIndex <= readIndex) {
                buffering = true;
                Trace.logDebug("VideoBuffer_J", userId, "poll2#buffer size is 0, buffering -> null");
                ++outNullCount;
                return null;
            }

            //未找到第一个关键帧
            if (!keyFrameFound) {
                if (keyFrameCount != 0) {
                    //找第一关键帧
                    for (int i = readIndex; i < writeIndex; i++) {
                        VideoFrameInfo frame = frames[i];
                        if (frame != null && frame.colorSpace == 1) {
                            // 找到第一个关键帧
                            keyFrameFound = true;
                            nextFrameId = frame.timestamp + 1;
                            lastTimestamp = frame.timestampNs;

                            keyFrameCount--;
                            // Records the format group of the released key frame. The group-skip
                            // paths below compare against it.
                            lastPopGroup = frame.format;

                            //更新readIndex
                            readIndex = i + 1;

                            Trace.logDebug("VideoBuffer_J", userId, "poll2#key not pop, has key pop. next -> " + nextFrameId);
                            ++outKeyCount;
                            ++outCount;

                            return frame;
                        }
                        ++outDropCount;
                        rejectedFrames.add(frame);
                    }
                    // No key frame is left: the frames handed back leave the live range.
                    readIndex = writeIndex;
                }
            } else {
                //如果关键帧已经拿到
                VideoFrameInfo frame = frames[readIndex];
                if (frame != null && frame.timestamp == nextFrameId) {
                    //弹出帧
                    nextFrameId = frame.timestamp + 1;
                    lastTimestamp = frame.timestampNs;

                    if (frame.colorSpace == 1) {
                        keyFrameCount--;
                        lastPopGroup = frame.format;
                        ++outKeyCount;
                    }
                    readIndex++;

                    Trace.logDebug("VideoBuffer_J", userId, "poll2#hit frame " + frame.timestamp + ", next -> " + nextFrameId);
                    ++hitNextCount;
                    ++outCount;

                    return frame;
                }

                if (keyFrameCount > 0) {
                    //有关键帧
                    boolean bKeyFound = false;
                    int index = readIndex;
                    for (; index < writeIndex; index++) {
                        frame = frames[index];
                        if (frame.colorSpace == 1) {
                            bKeyFound = true;
                            break;
                        }
                    }

                    if (bKeyFound) {
                        nextFrameId = frame.timestamp + 1;
                        lastTimestamp = frame.timestampNs;
                        keyFrameCount--;
                        outDropCount += (index - readIndex);
                        for (int i = readIndex; i < index; ++i) {
                            rejectedFrames.add(frames[i]);
                        }

                        ++hitNextKeyCount;
                        ++outKeyCount;
                        ++outCount;

                        lastPopGroup = frame.format;
                        readIndex = index + 1;

                        Trace.logDebug("VideoBuffer_J", userId, "poll2#miss next frame, but has key frame pop. next -> " + nextFrameId);
                        return frame;
                    }
                } else {
                    // This branch runs with keyFrameCount at 0 or less, so only a key-frame
                    // request or a same-group skip can help.
                    VideoFrameInfo firstFrame = frames[readIndex];
                    long deltTime = (frames[writeIndex - 1].timestampNs - lastTimestamp);
                    //no key frame
                    //no key frame buffer full or has long time no update; request key frame
                    //缓存帧超时或者超过缓存大小,判断为网络问题
                    if (frames[writeIndex - 1].format != lastPopGroup) {
                        // The newest frame belongs to another format group than the last key
                        // frame, so frames are never skipped. A key frame is requested when more
                        // than 3 wait or the gap reaches 300.
                        if (writeIndex - readIndex > 3 || deltTime >= 300) {
                            if (keyFrameListener != null) {
                                keyFrameListener.onKeyFrameNeeded(userId);
                            }
                        }
                    } else {
                        //策略算法
                        if ((writeIndex - readIndex >= 5)) {
                            //直接取dds顺序
                            nextFrameId = firstFrame.timestamp + 1;
                            // With five or more waiting in the same group, the oldest is released
                            // despite the gap. For example, nextFrameId 101 and live 102 to 106
                            // release 102 and set nextFrameId to 103, so 103 then takes the
                            // in-order path.
                            lastTimestamp = firstFrame.timestampNs;
                            readIndex++;
                            ++hitGroupCount;
                            ++outCount;

                            Trace.logDebug("VideoBuffer_J", userId, "poll2#miss next frame, but hit group（size >= 5). next -> " + nextFrameId);
                            return firstFrame;
                        }

                        // Same group with 3 or 4 waiting: release the first frame whose flags is 0
                        // and hand back those before it.
                        if ((writeIndex - readIndex >= 3)) {
                            int index = readIndex;
                            VideoFrameInfo matchFrame = null;
                            //查找L0 DDS取值
                            for (; index < writeIndex; index++) {
                                VideoFrameInfo tempFrame = frames[index];
                                if (tempFrame.flags == 0) {
                                    matchFrame = tempFrame;
                                    break;
                                }
                            }
                            // For example, live 102(flags 2), 103(flags 0) and 104 reject 102 and
                            // release 103, leaving nextFrameId at 104. With no flags 0 frame,
                            // nothing is released.
                            if (null != matchFrame) {
                                outDropCount += index - readIndex;
                                for (int i = readIndex; i < index; ++i) {
                                    rejectedFrames.add(frames[i]);
                                }
                                ++hitGroupL0Count;
                                ++outCount;

                                readIndex = index + 1;

                                nextFrameId = matchFrame.timestamp + 1;
                                lastTimestamp = matchFrame.timestampNs;

                                Trace.logDebug("VideoBuffer_J", userId, "poll2#miss next frame, but hit group（hit t0). next -> " + nextFrameId);
                                return matchFrame;
                            }
                        }
                    }
                }
            }

            // A miss with none of the skips applicable counts as an empty poll.
            ++outNullCount;

        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * offerFrame calls this while already holding lock; ReentrantLock lets the same thread acquire
     * it again. lastTimestamp and rejectedFrames are left as they are.
     */
    public final void reset() {
        lock.lock();
        try {
            if (lastOfferGroup >= 0) {
                StringBuilder rBuilder = new StringBuilder();

                rBuilder.append("Statistic {");
                rBuilder.append(" OutNull:").append(outNullCount);
                rBuilder.append(" OutKey:").append(outKeyCount);
                rBuilder.append(" OutDrop:").append(outDropCount);
                rBuilder.append(" InDrop:").append(inDropCount);
                rBuilder.append(" HitNext:").append(hitNextCount);
                rBuilder.append(" HitNextKey:").append(hitNextKeyCount);
                rBuilder.append(" HitGroup:").append(hitGroupCount);
                rBuilder.append(" HitGroupL0:").append(hitGroupL0Count);
                rBuilder.append(" HitGroupL1:").append(hitGroupL1Count);
                rBuilder.append(" Out:").append(outCount);
                rBuilder.append(" In:").append(inCount);
                rBuilder.append(" Duration:").append(SystemClock.elapsedRealtime() - startTime);
                rBuilder.append(" }");

                Trace.logInfo("VideoBuffer_J", rBuilder.toString());
            }

            // Live frames are discarded here without being added to rejectedFrames.
            Arrays.fill(frames, null);

            readIndex = 0;
            writeIndex = 0;

            keyFrameFound = false;
            lastPopGroup = -1;
            nextFrameId = -1;
            keyFrameCount = 0;

            buffering = true;

            lastOfferGroup = -1;
            oddGroup = 0;

            inDropCount = 0;
            outDropCount = 0;
            outKeyCount = 0;
            hitNextCount = 0;
            hitNextKeyCount = 0;
            hitGroupCount = 0;
            hitGroupL0Count = 0;
            hitGroupL1Count = 0;
            outNullCount = 0;
            outCount = 0;
            inCount = 0;
            // Restarts the Duration clock for the next statistics report.
            startTime = SystemClock.elapsedRealtime();
        } finally {
            lock.unlock();
        }
    }

    public final boolean hasRejectedFrames() {
        try {
            lock.lock();
            return rejectedFrames.size() > 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Copies and clears the list under the lock, so a frame rejected concurrently lands in either
     * this drain or the next one, never both.
     */
    public final List<VideoFrameInfo> drainRejectedFrames() {
        try {
            lock.lock();
            List<VideoFrameInfo> frames = new ArrayList<>(rejectedFrames);
            rejectedFrames.clear();
            return frames;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns 0 when the frame is stored. It returns -1 for null, for a stale frame, or for a new
     * frame refused by a full buffer; refused frames go to rejectedFrames.
     */
    public final int offerFrame(VideoFrameInfo frame) {
        if (null != frame) {
            lock.lock();
            // A different length value starts a new group and resets the buffer. After
            // construction lastOfferGroup is -1, so the first frame normally triggers this.
            if (frame.length != lastOfferGroup) {
                reset();

                lastOfferGroup = frame.length;
                oddGroup = (lastOfferGroup & 1) != 0 ? 1 : 0;
            }
            // The counter is raised after a possible reset, which zeroes it, so the first frame
            // of a group counts as 1.
            ++inCount;

            try {
                //一般来说开始不满了应该可以加入一个请求关键帧
                if (inCount == 1) {
                    if (frame.colorSpace != 1) {
                        if (null != keyFrameListener) {
                            keyFrameListener.onKeyFrameNeeded(userId);
                        }
                    }
                }

                // Frames older than the next expected id cannot be released in order. For example,
                // with nextFrameId 101, frame 99 returns -1.
                if (frame.timestamp < nextFrameId) {
                    Trace.logDebug("VideoBuffer_J", userId, "offer# current < next  " + frame.timestamp + ". next->" + nextFrameId);
                    ++inDropCount;
                    rejectedFrames.add(frame);
                    return -1;
                }

                // 重置读写位置
                if (writeIndex == readIndex) {
                    // An empty live range rewinds both indices so writing restarts at slot 0.
                    readIndex = 0;
                    writeIndex = 0;
                }

                //如果buffer满了直接踢掉一帧第一帧
                if (writeIndex - readIndex >= capacity) {
                    // At 45 live frames, either the oldest is evicted or, when the oldest has
                    // keyFrame set and the new frame does not, the new frame is refused. Both
                    // cases count as an input drop.
                    ++inDropCount;
                    VideoFrameInfo oldFrame = frames[readIndex];
                    //如果关键帧已经观察到即使丢帧也可以不丢关键帧
                    if (oldFrame.keyFrame && !frame.keyFrame) {
                        rejectedFrames.add(frame);
                        Trace.logDebug("VideoBuffer_J", userId, "offer# full drop  " + frame.timestamp + ". next->" + nextFrameId);
                        return -1;
                    }

                    // keyFrameCount counts colorSpace 1 frames, so evicting one must lower it.
                    if (oldFrame.colorSpace == 1) {
                        keyFrameCount--;
                    }
                    rejectedFrames.add(oldFrame);
                    readIndex++;
                    Trace.logDebug("VideoBuffer_J", userId, "offer# full drop  " + oldFrame.timestamp + ". next->" + nextFrameId);
                }

                //如果写满移动buffer
                if (writeIndex >= capacity) {
                    // Reaching the array end with stale slots in front compacts the live range.
                    // For example, readIndex 40 and writeIndex 45 move 5 frames to slots 0 to 4.
                    int aliveSize = writeIndex - readIndex;
                    System.arraycopy(frames, readIndex, frames, 0, aliveSize);
                    readIndex = 0;
                    writeIndex = aliveSize;
                }

                frames[writeIndex++] = frame;

                // Arrays.sort on objects is stable, so a frame with a duplicate timestamp stays
                // behind the one already queued.
                Arrays.sort(frames, readIndex, writeIndex, timestampComparator);

                //如果大于读缓存大小，直接更新
                if ((writeIndex - readIndex) >= 2) {
                    // Two live frames are enough to end buffering.
                    buffering = false;
                }

                if (frame.colorSpace == 1) // 关键帧计数
                {
                    // The count is raised only after the frame is stored, so refused frames never
                    // raise it.
                    keyFrameCount++;
                }
            } finally {
                lock.unlock();
            }

            // The frame is stored, though a later reset or eviction can still drop it.
            return 0;
        }

        return -1;
    }

    /**
     * Orders frames by their frame id, the timestamp field.
     */
    private final Comparator<VideoFrameInfo> timestampComparator = new Comparator<VideoFrameInfo>() {
        // Equal timestamps compare as 0, and o1 == o2 short-circuits the same frame.
        @Override
        public final int compare(VideoFrameInfo o1, VideoFrameInfo o2) {
            if (o1 == o2)
                return 0;
            if (o1.timestamp < o2.timestamp)
                return -1;
            else if (o1.timestamp == o2.timestamp)
                return 0;
            else
                return 1;
        }
    };
}
