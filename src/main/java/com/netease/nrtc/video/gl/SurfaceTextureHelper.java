/*
 * Owns a SurfaceTexture backed by an external OES texture on a dedicated handler thread with its
 * own pixel-buffer EGL context. Each new frame goes to a FrameListener as a texture ID plus a
 * transform matrix. Two flags drive delivery: frameAvailable records that the producer posted a
 * frame, and frameInProgress blocks further delivery until returnTextureFrame clears it and
 * delivers any waiting frame. dispose marks the helper disposed and tears down the GL objects,
 * SurfaceTexture, EGL and looper. If a frame is still out, that teardown is deferred to
 * returnTextureFrame.
 */
package com.netease.nrtc.video.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.Annotated;
import com.netease.nrtc.base.thread.HandlerUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Helper class that owns a SurfaceTexture on its own handler thread and delivers its frames to a
 * listener. Only one texture frame can be in flight at once, so the frame must be returned with
 * returnTextureFrame() in order to receive a new frame. Call dispose() to release all resources.
 */
@Annotated
public class SurfaceTextureHelper {
    /**
     * Callback for receiving frames from the SurfaceTexture.
     */
    public interface FrameListener {
        /**
         * Called on the handler thread with the helper's EGL context current. The texture's
         * contents can be replaced once the frame is returned.
         */
        void onTextureFrame(int textureId, float[] transformMatrix);
    }

    /**
     * Creates a new SurfaceTextureHelper, or returns null if creation fails. The caller is
     * responsible to call dispose() to ensure that the texture gets deleted.
     */
    @Annotated
    public static SurfaceTextureHelper create(final String threadName, final EglBase.Context context) {
        // Each helper gets its own new thread, which ends when the helper's teardown quits the
        // looper.
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        final Handler handler = new Handler(thread.getLooper());

        // The helper is created on the |handler| thread so that the SurfaceTexture callbacks arrive there.
        return HandlerUtils.postAndWaitResult(handler, new Callable<SurfaceTextureHelper>() {
            @Override
            public SurfaceTextureHelper call() {
                try {
                    // A RuntimeException from the constructor is logged and turned into a null
                    // result for the caller.
                    return new SurfaceTextureHelper(context, handler);
                } catch (RuntimeException e) {
                    Trace.logError("SurfaceTextureHelper", threadName + " create failure, exception:" + e);
                    return null;
                }
            }
        });
    }

    @Annotated
    public final Handler handler;
    /**
     * Private EGL context whose 1x1 pbuffer is made current on the handler thread at construction
     * and stays so until release.
     */
    private final EglBase eglBase;
    public final SurfaceTexture surfaceTexture;
    private final int textureId;
    public FrameListener listener;
    /**
     * These are plain, unsynchronized fields read on the handler thread. They are public so that
     * tasks such as ClearListenerTask and listenerSwapTask can change them.
     */
    public FrameListener pendingListener;
    /**
     * Moves the pending listener into place. A frame flagged before the swap is latched into the
     * texture and dropped, not delivered, so the new listener waits for the next frame.
     */
    public final Runnable listenerSwapTask = new Runnable() {
        @Override
        public void run() {
            Trace.logInfo("SurfaceTextureHelper", "Setting listener to " + pendingListener);
            listener = pendingListener;
            pendingListener = null;
            // Consume a frame that arrived while no frame could be delivered.
            if (frameAvailable) {
                updateTexImage();
                frameAvailable = false;
            }
        }
    };
    /**
     * Set when the SurfaceTexture reports a frame that has not yet been latched with
     * updateTexImage.
     */
    private boolean frameAvailable = false;

    // True while a delivered texture frame has not been returned yet.
    private volatile boolean frameInProgress = false;

    private SurfaceTextureHelper(EglBase.Context sharedContext, Handler handler) {
        // Must run on the handler thread: the EGL context made current below is bound to the
        // calling thread, and the GL calls here need it.
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("SurfaceTextureHelper must be created on the handler thread");
        }
        this.handler = handler;

        eglBase = EglBase.create(sharedContext, EglBase.CONFIG_PIXEL_BUFFER);
        try {
            eglBase.createDummyPbufferSurface();
            eglBase.makeCurrent();
        } catch (RuntimeException e) {
            // Clean up before rethrowing the exception.
            eglBase.release();
            // The thread was started just for this helper, so quitting its looper ends the thread
            // when construction fails.
            handler.getLooper().quit();
            throw e;
        }

        // Create a new surface and texture ID.
        textureId = GlTextureUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(textureId);
        // frameAvailable is set before the thread check. A frame reported while another is in
        // flight, or with no listener set, therefore stays pending for returnTextureFrame to
        // deliver.
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                frameAvailable = true;
                if (handler.getLooper().getThread()!=Thread.currentThread()){
                    throw new IllegalStateException("Wrong thread.");
                }

                if (!disposed && frameAvailable && !frameInProgress && listener != null) {
                    frameInProgress = true;
                    frameAvailable = false;
                    // Latches the newest image into the OES texture before the transform matrix is
                    // read, because the matrix describes the latched image.
                    updateTexImage();
                    float[] transformMatrix = new float[16];
                    surfaceTexture.getTransformMatrix(transformMatrix);
                    long timestampNs;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        timestampNs = surfaceTexture.getTimestamp();
                    } else {
                        timestampNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
                    }

                    listener.onTextureFrame(textureId, transformMatrix);
                }
            }
        });
    }

    @Annotated
    public void returnTextureFrame() {
        // The work is posted so that it runs on the handler thread, letting callers return the
        // frame from any thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing this first lets a deferred dispose finish below, or lets a waiting
                // frame be delivered right away.
                frameInProgress = false;
                if (disposed) {
                    if (handler.getLooper().getThread()!=Thread.currentThread()){
                        throw new IllegalStateException("Wrong thread.");
                    }

                    if (!frameInProgress && disposed) {
                        if (textureResources != null) {
                            textureResources.shader.release();
                            textureResources.released = true;
                            textureResources.drawer.release();
                            GLES20.glDeleteTextures(1, new int[]{textureResources.textureId}, 0);
                            GLES20.glDeleteFramebuffers(1, new int[]{textureResources.frameBufferId}, 0);
                            textureResources.width = 0;
                            textureResources.height = 0;
                        }
                        // GL objects are deleted while the EGL context is still current, before
                        // eglBase.release destroys it. Quitting the looper last ends the handler
                        // thread.
                        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                        surfaceTexture.release();
                        eglBase.release();
                        handler.getLooper().quit();
                        return;
                    }
                    throw new IllegalStateException("Unexpected release.");
                }
                if (handler.getLooper().getThread()!=Thread.currentThread()){
                    throw new IllegalStateException("Wrong thread.");
                }
                if (disposed || !frameAvailable || frameInProgress || listener == null) {
                    // Either a new frame is not available yet, or an old frame is in flight.
                    return;
                }

                // Delivers the frame that arrived while the previous one was out, so at most one
                // frame is in flight and only the newest image is latched.
                frameInProgress = true;
                frameAvailable = false;
                updateTexImage();
                final float[] transformMatrix = new float[16];
                surfaceTexture.getTransformMatrix(transformMatrix);

                long timestampNs;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    timestampNs = surfaceTexture.getTimestamp();
                } else {
                    timestampNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
                }

                listener.onTextureFrame(textureId, transformMatrix);
            }
        });
    }

    @Annotated
    public void dispose() {
        Trace.logInfo("SurfaceTextureHelper", "dispose()");
        // disposed is set on the handler thread. If a frame is still out, teardown waits for
        // returnTextureFrame, which sees disposed and runs the same cleanup.
        HandlerUtils.postAndWait(handler, new Runnable() {
            @Override
            public void run() {
                disposed = true;
                if (!frameInProgress) {
                    if (handler.getLooper().getThread()!=Thread.currentThread()){
                        throw new IllegalStateException("Wrong thread.");
                    }
                    if (!frameInProgress && disposed) {
                        if (textureResources != null) {
                            textureResources.shader.release();
                            textureResources.released = true;
                            textureResources.drawer.release();
                            GLES20.glDeleteTextures(1, new int[]{textureResources.textureId}, 0);
                            GLES20.glDeleteFramebuffers(1, new int[]{textureResources.frameBufferId}, 0);
                            textureResources.width = 0;
                            textureResources.height = 0;
                        }
                        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                        surfaceTexture.release();
                        eglBase.release();
                        handler.getLooper().quit();
                        return;
                    }
                    throw new IllegalStateException("Unexpected release.");
                }
            }
        });
    }

    /**
     * EglBase.LOCK is the same lock Egl10Base holds for context creation, make-current and buffer
     * swaps.
     */
    private void updateTexImage() {
        // Synchronized with the EGL calls that use the same lock.
        synchronized (EglBase.LOCK) {
            surfaceTexture.updateTexImage();
        }
    }

    /**
     * Once true, no new frames are delivered, and the next returnTextureFrame performs the
     * teardown.
     */
    private boolean disposed = false;
    private TextureResources textureResources;

    /**
     * GL objects of an offscreen copy of the texture; none is made yet, so this stays null.
     */
    private static final class TextureResources {
        GlDrawer shader;
        GlDrawer drawer;
        boolean released;
        int textureId;
        int frameBufferId;
        int width;
        int height;
    }
}
