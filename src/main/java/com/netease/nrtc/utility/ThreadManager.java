package com.netease.nrtc.utility;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread for work that must stay off the caller's and the main thread. Its looper
 * is quit when the engine is disposed, and the next getInstance creates a new one.
 */
public final class ThreadManager {
    public static ThreadManager instance;

    public Handler handler;

    private ThreadManager() {
        HandlerThread thread = new HandlerThread("nrtc_background");
        thread.start();
        // getLooper waits until the new thread has prepared its looper, so the handler is ready at
        // once.
        handler = new Handler(thread.getLooper());
    }

    /**
     * Synchronized so that two first callers cannot start two background threads.
     */
    public static synchronized ThreadManager getInstance() {
        if (instance == null) {
            instance = new ThreadManager();
        }
        return instance;
    }
}
