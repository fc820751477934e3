/*
 * Implements Recorder on top of a native engine whose handle comes from create() and is released
 * by dispose() in stopAll(). Each public call takes lock and returns early unless initialized.
 * recordingUids and audioRecording track what RecordingControl was given: engineHandle to start,
 * 0L to stop, followed by flush() for that stream. Once initialized, storageChecker polls free
 * external storage every second on the constructing thread's Looper. Call init before any start or
 * stop; after stopAll, init may run again.
 */
package com.netease.nrtc.rec.impl;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.Annotated;
import com.netease.nrtc.rec.Recorder;
import com.netease.nrtc.utility.device.ApiLevelChecker;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@Annotated
public class RecEngine implements Recorder {
    // Thread related.
    private Handler handler;
    // Status related.
    private boolean initialized;
    /**
     * Held by every public method and by storageChecker when it invokes the callback.
     */
    final private Object lock;

    /**
     * Native engine handle; init treats 0 as a failed create().
     */
    private long engineHandle;
    private Recorder.RecordingControl recordingControl;
    private Recorder.RecorderCallback callback;
    /**
     * Ids whose recording RecordingControl accepted; only these are detached and flushed on stop.
     */
    private Set<Long> recordingUids;
    private boolean audioRecording;

    public RecEngine() {
        handler = new Handler(Looper.myLooper());
        initialized = false;
        lock = new Object();
        Trace.logDebug("RecordEngine", "ctor");
        recordingUids = new HashSet<>();
        audioRecording = false;
    }

    @Override
    public final boolean init(final RecordingControl recordingControl, final RecorderCallback callback, final String filePath) {
        // Lock-free fast path. The check is repeated inside the lock so that two racing init calls
        // create only one native engine.
        if (initialized) {
            Trace.logWarn("RecordEngine", "local record is already initialized");
            return true;
        }
        Trace.logInfo("RecordEngine", "init local recorder, file path:" + filePath);
        // Arguments are checked only when not already initialized. callback may be null, in which
        // case low-storage and completion events are dropped.
        Preconditions.checkArgument(recordingControl != null);
        Preconditions.checkArgument(StringUtils.isNotEmpty(filePath));
        boolean result;
        synchronized (lock) {
            if (initialized) {
                Trace.logWarn("RecordEngine", "local record is already initialized");
            } else {
                this.recordingControl = recordingControl;
                this.callback = callback;
                this.engineHandle = create(filePath);
                // A zero handle leaves initialized false, so every other method returns early and
                // the next init retries create().
                initialized = (engineHandle != 0);
                if (initialized) {
                    // Paired with Trace.release() in stopAll(). It runs only on success, so the
                    // counts stay balanced.
                    Trace.acquire();
                    handler.postDelayed(storageChecker,
                            1000);
                }
            }
            result = initialized;
        }
        return result;
    }

    @Override
    public final void stopAll() {
        Trace.logInfo("RecordEngine", "dispose local recorder");
        synchronized (lock) {
            if (!initialized) {
                Trace.logWarn("RecordEngine", "local record is not initialized");
            } else {
                // Unqueued first, so no storage check runs after the engine is disposed.
                handler.removeCallbacks(storageChecker);
                if (recordingUids != null && recordingUids.size() > 0) {
                    // Copies the ids to an array because stopAVRecording removes each one from
                    // recordingUids. Removing during direct iteration would throw
                    // ConcurrentModificationException. The nested lock is reentrant.
                    Long[] uidsTemp = new Long[recordingUids.size()];
                    recordingUids.toArray(uidsTemp);
                    for (long uid : uidsTemp) {
                        stopAVRecording(uid);
                    }
                    recordingUids.clear();
                }
                // Per-user and audio streams are flushed before dispose(), while engineHandle is
                // still valid.
                stopAudioRecording();
                dispose(engineHandle);
                recordingControl = null;
                callback = null;
                initialized = false;
                Trace.release();
            }
        }
    }

    @Override
    public final boolean startAVRecording(long userId) {
        Trace.logInfo("RecordEngine", "start av local recording, uid:" + userId);
        synchronized (lock) {
            if (!initialized) {
                Trace.logWarn("RecordEngine", "local record is not initialized");
                return false;
            }
            // Starting the same user twice returns true without calling RecordingControl again.
            if (recordingUids.contains(userId)) {
                Trace.logWarn("RecordEngine", " user " + userId + " is already start av recoding!");
                return true;
            }
            // The id is tracked only if RecordingControl accepts the handle. A refusal returns
            // false, and a retry asks again.
            if (recordingControl.setUserRecording(userId, engineHandle)) {
                recordingUids.add(userId);
                return true;
            }

            return false;
        }
    }

    @Override
    public final boolean stopAVRecording(long userId) {
        Trace.logInfo("RecordEngine", "stop av local recording, uid:" + userId);
        synchronized (lock) {
            if (!initialized) {
                Trace.logWarn("RecordEngine", "local record is not initialized");
                return false;
            }
            if (recordingUids.contains(userId)) {
                // Passing 0L detaches the user before flush() runs for that uid. Per-user flushes
                // pass type 1 and the audio flush passes type 2.
                recordingControl.setUserRecording(userId, 0L);
                recordingUids.remove(userId);
                flush(engineHandle, userId, 1);
                return true;
            }

            // Stopping a user who is not recording still returns true, so the loop in stopAll
            // never fails on it.
            Trace.logWarn("RecordEngine", "user " + userId + " is not start av recording!");
            return true;
        }
    }


    @Override
    public final boolean startAudioRecording() {
        Trace.logInfo("RecordEngine", "start audio local recording");
        synchronized (lock) {
            if (!initialized) {
                Trace.logWarn("RecordEngine", "local record is not initialized");
                return false;
            }

            if (!audioRecording) {
                // audioRecording takes RecordingControl's answer, so a refused start leaves it
                // false and returns false.
                audioRecording = recordingControl.setAudioRecording(engineHandle);
            } else {
                Trace.logWarn("RecordEngine", "local audio recording is already start!");
            }

            return audioRecording;
        }
    }

    @Override
    public final boolean stopAudioRecording() {
        Trace.logInfo("RecordEngine", "stop audio local recording");
        synchronized (lock) {
            if (!initialized) {
                Trace.logWarn("RecordEngine", "local record is not initialized");
                return false;
            }

            if (!audioRecording) {
                Trace.logWarn("RecordEngine", "local audio recording is already stop!");
            } else {
                recordingControl.setAudioRecording(0L);
                // The audio stream is flushed with uid 0 rather than a user id.
                flush(engineHandle, 0, 2);
                audioRecording = false;
            }
            // Returns true whether or not audio was recording.
            return true;
        }
    }

    // Storage state checker.
    private final Runnable storageChecker = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public final void run() {
            // Measures the external storage directory, not the volume holding filePath. If StatFs
            // rejects the path, the check returns without rescheduling, so polling stops.
            File dir = Environment.getExternalStorageDirectory();

            StatFs stat = null;
            try {
                stat = new StatFs(dir.getPath());
            } catch (IllegalArgumentException e) {
                Trace.logDebug("RecordEngine", "StatFs exception, " + e.getMessage());
            }
            if (stat == null) {
                return;
            }

            final long availSize;
            // API 18 (JELLY_BEAN_MR2) added the long-valued StatFs getters
            long blockSize = ApiLevelChecker.isAtLeast(18)
                    ? stat.getBlockSizeLong() : stat.getBlockSize();
            long availBlock = ApiLevelChecker.isAtLeast(18)
                    ? stat.getAvailableBlocksLong() : stat.getAvailableBlocks();
            availSize = availBlock * blockSize;
            // Example: 4096-byte blocks and 5,000 free blocks give 20,480,000 bytes. That is at or
            // below the 20 MiB limit of 20,971,520, so onLowStorage fires once and polling ends.
            // Above the limit, the check re-posts itself after 1000 ms.
            if (availSize <= 20 * 1024 * 1024) {
                synchronized (lock) {
                    // Re-checks the state under lock, because stopAll() may have run since this
                    // Runnable was posted.
                    if (initialized && callback != null) {
                        callback.onLowStorage(availSize);
                    }
                }
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Forwards a finished per-user file path to the callback, and does nothing once stopAll has
     * cleared callback.
     */
    @Annotated
    private void onAVRecordingCompletion(long uid, String recordFilePath) {
        if (callback != null) {
            callback.onAvRecordingCompleted(uid, recordFilePath);
        }
    }

    /**
     * Forwards a finished audio file path to the callback, and does nothing once stopAll has
     * cleared callback.
     */
    @Annotated
    private void onAudioRecordingCompletion(String recordFilePath) {
        if (callback != null) {
            callback.onAudioRecordingCompleted(recordFilePath);
        }
    }

    /**
     * init treats a 0 return as failure; the path is handed to the native engine unchanged.
     */
    native long create(String filePath);
    native void dispose(long handle);
    native void flush(long handle, long uid, int type);
}
