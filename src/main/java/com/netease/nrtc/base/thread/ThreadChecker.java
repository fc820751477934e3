package com.netease.nrtc.base.thread;

public final class ThreadChecker {
    public Thread thread;

    public ThreadChecker() {
        thread = Thread.currentThread();
    }

    /**
     * Bound to the constructing thread. If thread is set to null, the next caller becomes the
     * owner. Any other thread throws.
     */
    public final void checkIsOnValidThread() {
        if (thread == null) {
            thread = Thread.currentThread();
        }
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Wrong thread");
        }
    }
}
