/*
 * Wraps one EGL10 display, config and context, plus at most one window or 1x1 pixel-buffer
 * surface, behind the EglBase operations. The constructor initializes the display, picks a config
 * from the given attributes and creates an OpenGL ES 2 context, which can share objects with
 * another context. A surface must exist before makeCurrent or swapBuffers can run. After release,
 * the validity check makes most methods throw. Context creation, make-current and swap calls are
 * serialized on the shared EglBase.LOCK.
 */
package com.netease.nrtc.video.gl;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.netease.nrtc.base.Trace;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Holds all of the state and functionality related to EGL10.
 */
final class Egl10Base extends EglBase {
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLConfig eglConfig;
    /**
     * EGL_NO_SURFACE marks that no surface exists. Both surface-creating methods refuse to run
     * unless the field holds this value.
     */
    private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;

    private final EGL10 egl;

    /**
     * Wraps the EGLContext. The specialized version of Context for this EGL version.
     */
    public static final class SharedContext extends EglBase.Context {
        /**
         * Context handle passed to another Egl10Base so that the two contexts share GL objects.
         */
        private final EGLContext eglContext;

        public SharedContext(EGLContext eglContext) {
            this.eglContext = eglContext;
        }
    }

    /**
     * Create a new context with the specified config type, sharing data with sharedContext.
     * `sharedContext` may be null.
     */
    public Egl10Base(Egl10Base.SharedContext sharedContext, int[] configAttributes) {
        this.egl = (EGL10) EGLContext.getEGL();

        // Order matters: a config can only be chosen on an initialized display, and creating the
        // context needs both.
        eglDisplay = getEglDisplay();
        eglConfig = getEglConfig(eglDisplay, configAttributes);
        eglContext = createContext(sharedContext, eglDisplay, eglConfig);
    }

    private EGLDisplay getEglDisplay() {
        EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException(
                    "Unable to get EGL10 display: 0x" + Integer.toHexString(egl.eglGetError()));
        }
        // eglInitialize fills this with the EGL major and minor version.
        int[] version = new int[2];
        if (!egl.eglInitialize(eglDisplay, version)) {
            throw new RuntimeException(
                    "Unable to initialize EGL10: 0x" + Integer.toHexString(egl.eglGetError()));
        }
        return eglDisplay;
    }

    private EGLConfig getEglConfig(EGLDisplay eglDisplay, int[] configAttributes) {
        // Only one config is requested, so the first match from eglChooseConfig is used. Finding
        // no match is an error, not a fallback.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!egl.eglChooseConfig(eglDisplay, configAttributes, configs, 1, numConfigs)) {
            throw new RuntimeException(
                    "eglChooseConfig failed: 0x" + Integer.toHexString(egl.eglGetError()));
        }
        if (numConfigs[0] <= 0) {
            throw new RuntimeException("Unable to find any matching EGL config");
        }
        final EGLConfig eglConfig = configs[0];
        if (eglConfig == null) {
            throw new RuntimeException("eglChooseConfig returned null");
        }
        return eglConfig;
    }

    private EGLContext createContext(SharedContext sharedContext, EGLDisplay eglDisplay,
                                     EGLConfig eglConfig) {
        // A null sharedContext means no sharing. A wrapper around EGL_NO_CONTEXT is rejected
        // rather than quietly producing an unshared context.
        if (sharedContext != null && sharedContext.eglContext == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException("Invalid sharedContext");
        }
        // Requests an OpenGL ES 2 context. The EGL10 interface has no client-version constant, so
        // the attribute list uses EGL14's names.
        final int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        final EGLContext rootContext =
                sharedContext == null ? EGL10.EGL_NO_CONTEXT : sharedContext.eglContext;
        final EGLContext eglContext;
        // Keeps context creation from overlapping other EGL work that takes the same lock, such as
        // makeCurrent, swapBuffers and SurfaceTextureHelper's texture update.
        synchronized (LOCK) {
            eglContext = egl.eglCreateContext(eglDisplay, eglConfig, rootContext, contextAttributes);
        }
        if (eglContext == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException(
                    "Failed to create EGL context: 0x" + Integer.toHexString(egl.eglGetError()));
        }
        return eglContext;
    }

    @Override
    public void createSurface(Surface surface) {
        // Adapter that exposes the given Surface through the SurfaceHolder type handed to
        // eglCreateWindowSurface. Only getSurface returns a real value; every other method does
        // nothing or returns null or false.
        class FakeSurfaceHolder implements SurfaceHolder {
            private final Surface surface;

            FakeSurfaceHolder(Surface surface) {
                this.surface = surface;
            }

            @Override
            public void addCallback(Callback callback) {}
            @Override
            public void removeCallback(Callback callback) {}

            @Override
            public boolean isCreating() {
                return false;
            }

            @Override
            @Deprecated
            public void setType(int i) {}

            @Override
            public void setFixedSize(int i, int i2) {}

            @Override
            public void setSizeFromLayout() {}

            @Override
            public void setFormat(int format) {}
            @Override
            public void setKeepScreenOn(boolean screenOn) {}
            @Override
            public Canvas lockCanvas() {
                return null;
            }

            @Override
            public Canvas lockCanvas(Rect dirty) {
                return null;
            }
            @Override
            public void unlockCanvasAndPost(Canvas canvas) {}
            @Override
            public Rect getSurfaceFrame() {
                return null;
            }
            @Override
            public Surface getSurface() {
                return surface;
            }
        }
        final FakeSurfaceHolder fakeSurfaceHolder = new FakeSurfaceHolder(surface);
        checkIsValid();
        // Each object has one surface at a time, so releaseSurface must be called before creating
        // another.
        if (eglSurface != EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("Already has an EGLSurface");
        }
        final int[] surfaceAttributes = {EGL10.EGL_NONE};
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, fakeSurfaceHolder, surfaceAttributes);
        if (eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException(
                    "Failed to create window surface: 0x" + Integer.toHexString(egl.eglGetError()));
        }
    }

    @Override
    public void createDummyPbufferSurface() {
        checkIsValid();
        if (eglSurface != EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("Already has an EGLSurface");
        }
        // A 1x1 offscreen surface lets the context be made current with no window, for example for
        // texture work done off screen.
        int[] surfaceAttributes =
                {EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE};
        eglSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttributes);
        if (eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("Failed to create pixel buffer surface with size 1x1: 0x"
                    + Integer.toHexString(egl.eglGetError()));
        }
    }

    @Override
    public com.netease.nrtc.video.gl.EglBase.Context getEglBaseContext() {
        // Each call returns a new wrapper around the same context handle.
        return new SharedContext(eglContext);
    }

    @Override
    public boolean hasSurface() {
        return eglSurface != EGL10.EGL_NO_SURFACE;
    }

    @Override
    public int surfaceWidth() {
        final int[] value = new int[1];
        egl.eglQuerySurface(eglDisplay, eglSurface, EGL10.EGL_WIDTH, value);
        return value[0];
    }

    @Override
    public int surfaceHeight() {
        final int[] value = new int[1];
        egl.eglQuerySurface(eglDisplay, eglSurface, EGL10.EGL_HEIGHT, value);
        return value[0];
    }

    @Override
    public void releaseSurface() {
        // Does nothing when no surface exists, so repeated calls are harmless.
        if (eglSurface != EGL10.EGL_NO_SURFACE) {
            egl.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL10.EGL_NO_SURFACE;
        }
    }

    /**
     * release leaves all three fields at their sentinel values. After that, every method that runs
     * this check throws, including a second release.
     */
    private void checkIsValid() {
        if (eglDisplay == EGL10.EGL_NO_DISPLAY || eglContext == EGL10.EGL_NO_CONTEXT
                || eglConfig == null) {
            throw new RuntimeException("This object has been released");
        }
    }

    @Override
    public void release() {
        Trace.logInfo("Egl10", "release");
        checkIsValid();
        // Teardown order: destroy the surface, unbind the context from this thread, destroy the
        // context, then terminate the display. The fields are reset last, so later calls fail the
        // validity check.
        releaseSurface();
        detachCurrent();
        egl.eglDestroyContext(eglDisplay, eglContext);
        egl.eglTerminate(eglDisplay);
        eglContext = EGL10.EGL_NO_CONTEXT;
        eglDisplay = EGL10.EGL_NO_DISPLAY;
        eglConfig = null;
    }

    @Override
    public void makeCurrent() {
        checkIsValid();
        // The one surface is bound for both drawing and reading, so createSurface or
        // createDummyPbufferSurface must have been called first.
        if (eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("No EGLSurface - can't make current");
        }
        synchronized (LOCK) {
            if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw new RuntimeException(
                        "eglMakeCurrent failed: 0x" + Integer.toHexString(egl.eglGetError()));
            }
        }
    }

    @Override
    public void detachCurrent() {
        synchronized (LOCK) {
            // Unbinds whatever context and surfaces are current on the calling thread. Unlike the
            // other operations, it does not run the validity check.
            if (!egl.eglMakeCurrent(
                    eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)) {
                throw new RuntimeException(
                        "eglDetachCurrent failed: 0x" + Integer.toHexString(egl.eglGetError()));
            }
        }
    }

    @Override
    public void swapBuffers() {
        checkIsValid();
        if (eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("No EGLSurface - can't swap buffers");
        }
        synchronized (LOCK) {
            egl.eglSwapBuffers(eglDisplay, eglSurface);
        }
    }
}
