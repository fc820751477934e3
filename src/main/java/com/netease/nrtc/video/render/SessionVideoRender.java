/*
 * Binds a renderer to at most one non-zero session id under a private lock and hands each rendered
 * buffer, with its rotation, to the subclass's deliverFrame. Zero means unattached, and release or
 * detachFromSession sets it back to zero so the renderer can be attached again.
 */
package com.netease.nrtc.video.render;

import com.netease.nrtc.sdk.common.I420Frame;

public abstract class SessionVideoRender implements IVideoRender {
    private long sessionId = 0;

    private final Object sessionLock = new Object();

    @Override
    public final boolean attachToSession(long sessionId) {
        synchronized (sessionLock) {
            if (this.sessionId != 0) {
                return sessionId == this.sessionId;
            }
            this.sessionId = sessionId;
            return true;
        }
    }

    @Override
    public final boolean isAttachedToSession() {
        synchronized (sessionLock) {
            return sessionId != 0;
        }
    }

    public final void detachFromSession() {
        synchronized (sessionLock) {
            this.sessionId = 0;
        }
    }

    @Override
    public final long getAttachedSession() {
        synchronized (sessionLock) {
            return sessionId;
        }
    }

    @Override
    public String toString() {
        return Integer.toHexString(hashCode());
    }

    @Override
    public final boolean isExternalRender() {
        return true;
    }

    @Override
    public final void renderFrame(I420Buffer buffer) {
        deliverFrame(buffer, buffer.rotation);
    }

    @Override
    public void release() {
        detachFromSession();
    }

    @Override
    public abstract boolean initialize();

    public abstract void deliverFrame(I420Frame frame, int rotation);
}
