package com.netease.nrtc.video.gl;

/**
 * Task which clears the listener and the pending listener of a SurfaceTextureHelper.
 */
public final class ClearListenerTask implements Runnable {
    final SurfaceTextureHelper helper;

    public ClearListenerTask(SurfaceTextureHelper helper) {
        this.helper = helper;
    }

    /**
     * These writes are unsynchronized, so post this task to the helper's handler thread, where the
     * listener fields are read.
     */
    @Override
    public void run() {
        helper.listener = null;
        helper.pendingListener = null;
    }
}
