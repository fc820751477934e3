package com.netease.nrtc.base.thread;

public final class ThreadChecker {
    public Thread owner;

    public ThreadChecker() {
        owner = Thread.currentThread();
    }

    /**
     * Bound to the constructing thread. If owner is set to null, the next caller becomes the
     * owner. Any other thread throws.
     */
    public final void checkAccess() {
        if (owner == null) {
            owner = Thread.currentThread();
        }
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("Wrong thread");
        }
    }
}
