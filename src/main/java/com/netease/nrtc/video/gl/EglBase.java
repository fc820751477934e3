package com.netease.nrtc.video.gl;

import android.view.Surface;

import javax.microedition.khronos.egl.EGL10;

/**
 * An EGL display, config and OpenGL ES 2.0 context, with at most one surface to draw on.
 */
public abstract class EglBase {
    /**
     * Held around context creation, makeCurrent, swapBuffers and texture updates, which some
     * drivers do not allow to run at the same time.
     */
    public static final Object LOCK = new Object();

    /**
     * The EGL_RENDERABLE_TYPE bit for OpenGL ES 2.0, which EGL10 does not define.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /** A context that another EglBase can share textures with. */
    public static class Context {
    }

    /**
     * RGB at 8 bits each for ES 2.0; no alpha or depth is requested, and any surface type may
     * match.
     */
    public static final int[] CONFIG_DEFAULT = {
            EGL10.EGL_RED_SIZE, 8,
            EGL10.EGL_GREEN_SIZE, 8,
            EGL10.EGL_BLUE_SIZE, 8,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
    };

    /**
     * As CONFIG_DEFAULT, but the config must also support pbuffers, which
     * createDummyPbufferSurface needs for drawing without a window.
     */
    public static final int[] CONFIG_PIXEL_BUFFER = {
            EGL10.EGL_RED_SIZE, 8,
            EGL10.EGL_GREEN_SIZE, 8,
            EGL10.EGL_BLUE_SIZE, 8,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
            EGL10.EGL_NONE
    };

    /** A context sharing with sharedContext, which may be null. */
    public static EglBase create(Context sharedContext, int[] configAttributes) {
        // The cast throws ClassCastException for a Context that Egl10Base did not make; null
        // passes through.
        return new Egl10Base((Egl10Base.SharedContext) sharedContext, configAttributes);
    }

    public static EglBase create(int[] configAttributes) {
        return create(null, configAttributes);
    }

    public static EglBase create(Context sharedContext) {
        return create(sharedContext, CONFIG_DEFAULT);
    }

    public abstract void createSurface(Surface surface);

    public abstract void createDummyPbufferSurface();

    public abstract Context getEglBaseContext();

    public abstract boolean hasSurface();

    public abstract int surfaceWidth();

    public abstract int surfaceHeight();

    public abstract void releaseSurface();

    public abstract void release();

    public abstract void makeCurrent();

    public abstract void detachCurrent();

    public abstract void swapBuffers();
}
