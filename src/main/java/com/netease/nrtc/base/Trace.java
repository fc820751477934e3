/*
 * Reference-counted wrapper over a native tracer, where acquire and release calls pair up. The
 * first acquire creates the native side, and the release that brings the count to zero disposes
 * it. Each log method sends to the native side while the count is positive and falls back to
 * android.util.Log otherwise.
 */
package com.netease.nrtc.base;

import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

public class Trace {
    static native void create();

    static native void dispose();

    /**
     * Volatile so the log methods can read the count without taking lock.
     */
    private static volatile int refCount = 0;
    private static ReentrantLock lock = new ReentrantLock();

    public static void acquire() {
        try {
            lock.lock();
            refCount++;
            // Only the step from 0 to 1 calls create, so nested acquire calls share one native
            // instance.
            if (refCount == 1) {
                create();
            }
        } finally {
            lock.unlock();
        }
    }

    public static void release() {
        try {
            lock.lock();
            refCount--;
            if (refCount == 0) {
                dispose();
            } else if (refCount < 0) {
                refCount = 0;
            }
        } finally {
            lock.unlock();
        }
    }

    /*----------------------tag 封装Start----------------------*/
    public static void logInfo(String tag, long time, String msn) {
        // The Log fallback drops time; only the native call receives it.
        if (refCount > 0) info(tag, time, msn);
        else Log.i(tag, msn);
    }

    public static void logError(String tag, long time, String msn) {
        if (refCount > 0) error(tag, time, msn);
        else Log.e(tag, msn);
    }

    public static void logDebug(String tag, long time, String msn) {
        if (refCount > 0) debug(tag, time, msn);
        else Log.d(tag, msn);
    }

    public static void logInfo(String tag, String msn) {
        // -1 is passed as the time when the caller gives none.
        logInfo(tag, -1, msn);
    }

    public static void logError(String tag, String msn) {
        logError(tag, -1, msn);
    }

    public static void logDebug(String tag, String msn) {
        logDebug(tag, -1, msn);
    }

    public static void logWarn(String tag, String msn) {
        if (refCount > 0) warn(tag, -1, msn);
        else Log.w(tag, msn);
    }

    static native void info(String tag, long time, String msn);

    static native void error(String tag, long time, String msn);

    static native void debug(String tag, long time, String msn);

    static native void warn(String tag, long time, String msn);

    public static native void setTraceFile(String path, boolean append);

    public static native void setTraceFilter(int filter);
    /*----------------------tag 封装End-----------------------*/
}
