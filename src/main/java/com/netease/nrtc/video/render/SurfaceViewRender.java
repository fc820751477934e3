package com.netease.nrtc.video.render;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.HandlerUtils;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.GlCommon;
import com.netease.nrtc.video.gl.GlDrawer;
import com.netease.nrtc.video.gl.GlRectDrawer;
import com.netease.nrtc.video.gl.GlTextureUtils;
import com.netease.nrtc.video.gl.YuvUploader;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SurfaceView that renders the video frames of a session with OpenGL on its own render thread.
 */
public class SurfaceViewRender extends SurfaceView implements SurfaceHolder.Callback, IVideoRender {
    private static final String TAG = "SurfaceViewRender";

    // Session Id that report to render from user.
    private long sessionId = 0;
    private final Object sessionLock = new Object();

    /**
     * Shared across instances so every render thread gets a distinct name suffix.
     */
    private static AtomicInteger threadId = new AtomicInteger(0);

    // |renderThreadHandler| is a handler for communicating with |renderThread|, and is synchronized
    // on |handlerLock|.
    private final Object handlerLock = new Object();
    private HandlerThread renderThread;
    private Handler renderThreadHandler;

    private EglBase eglBase;
    private GlDrawer drawer;

    // Texture ids for YUV frames. Allocated on first arrival of a YUV frame.
    // texture[0] for Y, texture[1] for U, texture[2] for V.
    private final YuvUploader yuvUploader = new YuvUploader();
    /**
     * Created lazily on the render thread and deleted there in release(); null means no GL
     * textures exist yet.
     */
    private int[] yuvTextures = null;

    // Pending frame to render. Serves as a queue with size 1. Synchronized on |frameLock|.
    private final Object frameLock = new Object();
    /**
     * Replaced, not queued: a new frame releases the one still pending and counts it as dropped.
     */
    private I420Buffer pendingFrame;

    // These variables are synchronized on |layoutLock|.
    private final Object layoutLock = new Object();
    // These dimension values are used to keep track of the state in these functions: onMeasure(),
    // onLayout(), and surfaceChanged().
    private Point desiredLayoutSize = new Point();
    private final Point layoutSize = new Point();
    private final Point surfaceSize = new Point();
    /**
     * Read on the render thread to decide whether an EGL surface may be created.
     */
    private boolean isSurfaceCreated; // true between surfaceCreated() and surfaceDestroyed()
    // Dimensions of the last frame taken for rendering, or 0 if there was none yet.
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    // |scalingType| determines how the video will fill the allowed layout area in onMeasure().
    private GlCommon.ScalingType scalingType = GlCommon.ScalingType.SCALE_ASPECT_BALANCED;
    // If true, mirrors the video stream horizontally.
    private boolean mirror;
    // Events for reporting render status.
    private RendererEvents rendererEvents;

    // These variables are synchronized on |statisticsLock|.
    private final Object statisticsLock = new Object();
    // Total number of video frames received in renderFrame() call.
    private int framesReceived;
    // Number of video frames dropped by renderFrame() because previous frame has not been rendered
    // yet.
    private int framesDropped;
    // Number of rendered video frames.
    private int framesRendered;
    // Start time of the first rendered video frame.
    private long firstFrameTimeNs;
    // Sum of time for rendering all frames, to calculate average render time later
    private long renderTimeNs;

    // FPS reporting.
    private static final int FPS_PERIOD_MS = 4000;
    /**
     * Touched only on the render thread apart from being set in init() and cleared in release().
     */
    private FpsCounter fpsStatistics;

    // 统计FPS
    private final Runnable fpsRunnable = new Runnable() {
        @Override
        public final void run() {
            // Rounds to the nearest whole fps over the period, e.g. 38 frames: (38000 + 2000) /
            // 4000 = 10.
            final int fps = (fpsStatistics.frameCount * 1000 + (FPS_PERIOD_MS >> 1)) / FPS_PERIOD_MS;
            fpsStatistics.frameCount = 0;
            if (rendererEvents != null) {
                rendererEvents.onFpsReported(fps);
            }
            // Reschedules itself; the chain stops once release() clears the handler, since
            // runOnRenderThread then drops the post.
            runOnRenderThread(this, FPS_PERIOD_MS);
        }
    };

    // Render frame.
    private final Runnable renderFrameRunnable = new Runnable() {
        @Override
        public final void run() {
            renderFrameOnRenderThread();
        }
    };

    private void makeBlack() {
        // GL calls are valid only on the thread that made the EGL context current.
        if (Thread.currentThread() != renderThread) {
            throw new IllegalStateException("SurfaceViewRender(" + sessionId + ") Wrong thread.");
        }
        Trace.logDebug(TAG, getAttachedSession(), "make black!!!");
        if (eglBase != null && eglBase.hasSurface()) {
            // Without a surface there is nothing to clear, so the call is a no-op then.
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            eglBase.swapBuffers();
        }
    }

    private final Runnable makeBlackRunnable = new Runnable() {
        @Override
        public final void run() {
            makeBlack();
        }
    };

    private static final class FpsCounter {
        int frameCount = 0;

        FpsCounter() {
        }
    }

    /**
     * Standard View constructor. In order to render something, you
     * must first call init().
     */
    public SurfaceViewRender(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        getHolder().addCallback(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SurfaceViewRender(Context context, AttributeSet attrs, int defaultStyle, int defaultRes) {
        super(context, attrs, defaultStyle, defaultRes);
        getHolder().addCallback(this);
    }

    /**
     * Standard View constructor. In order to render something, you
     * must first call init().
     */
    public SurfaceViewRender(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public SurfaceViewRender(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * Uses the default EGL config and a GlRectDrawer.
     */
    public void init(EglBase.Context eglContext, RendererEvents rendererEvents) {
        init(eglContext, rendererEvents, EglBase.CONFIG_DEFAULT, new GlRectDrawer());
    }

    /**
     * Initialize this class, sharing resources with |sharedContext|. The custom |drawer| will be
     * used for drawing frames on the EGLSurface. This class is responsible for calling release() on
     * |drawer|. It is allowed to call init() to reinitialize the renderer after a previous
     * init()/release() cycle.
     */
    private void init(final EglBase.Context sharedContext, RendererEvents rendererEvents, final int[] configAttributes, GlDrawer drawer) {
        synchronized (handlerLock) {
            // A second init() without release() would leak the previous render thread.
            if (renderThreadHandler != null) {
                throw new IllegalStateException("SurfaceViewRender(" + sessionId + ") Already initialized");
            }

            this.rendererEvents = rendererEvents;
            this.drawer = drawer;

            // 新建渲染线程
            renderThread = new HandlerThread("nrtc_video_render_" + threadId.getAndAdd(1), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            renderThread.start();
            renderThreadHandler = new Handler(renderThread.getLooper());

            fpsStatistics = new FpsCounter();
            // The first FPS report fires one period after init.
            runOnRenderThread(fpsRunnable, FPS_PERIOD_MS);

            // 在渲染线程上创建 egl context
            runOnRenderThread(new Runnable() {
                @Override
                public final void run() {
                    Trace.logInfo(TAG, getAttachedSession(), "create egl context," + (sharedContext == null ? " no shared context." : " has shared context."));
                    if (sharedContext == null) {
                        eglBase = EglBase.create(configAttributes);
                    } else {
                        eglBase = EglBase.create(sharedContext, configAttributes);
                    }
                }
            });
        }

        // Covers the case where the surface already exists when init() runs; surfaceCreated()
        // covers the opposite order.
        tryCreateEglSurface();
    }

    private void tryCreateEglSurface() {
        // Create EGL surface on the render thread.
        runOnRenderThread(new Runnable() {
            @Override
            public final void run() {
                // Create EGL surface if we haven't done it already.
                synchronized (layoutLock) {
                    // Runs after the context-creation task because the handler is FIFO; both an
                    // EGL context and a live surface are required.
                    if (eglBase != null && isSurfaceCreated && !eglBase.hasSurface()) {
                        eglBase.createSurface(getHolder().getSurface());
                        eglBase.makeCurrent();
                        // Tightly packed pixel rows for texture uploads.
                        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                    }
                }
            }
        });
    }

    /**
     * The video stream will be mirrored horizontally to the screen.
     */
    public void setMirror(boolean enable) {
        synchronized (layoutLock) {
            mirror = enable;
        }
    }

    /**
     * Specify a scaling type.
     */
    public void setScalingType(GlCommon.ScalingType scaleType) {
        synchronized (layoutLock) {
            this.scalingType = scaleType;
        }
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Trace.logInfo(TAG, getAttachedSession(), "surfaceCreated");
        synchronized (layoutLock) {
            isSurfaceCreated = true;
        }
        // Any of init() and surfaceCreated() may come first, so both try to create the EGL
        // surface.
        tryCreateEglSurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Trace.logInfo(TAG, getAttachedSession(), "surfaceChanged: " + width + "x" + height);
        synchronized (layoutLock) {
            surfaceSize.x = width;
            surfaceSize.y = height;
        }
        // Might have a pending frame waiting for a surface of correct size.
        runOnRenderThread(renderFrameRunnable);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Trace.logInfo(TAG, getAttachedSession(), "surfaceDestroyed");
        synchronized (layoutLock) {
            isSurfaceCreated = false;
            surfaceSize.x = 0;
            surfaceSize.y = 0;
        }
        // The EGL surface is released before surfaceDestroyed returns only if the render thread
        // gets to it; this post does not wait.
        runOnRenderThread(new Runnable() {
            @Override
            public final void run() {
                if (eglBase != null) {
                    eglBase.detachCurrent();
                    eglBase.releaseSurface();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        boolean changed = false;
        synchronized (layoutLock) {
            // With no frame size known yet, measurement falls back to the default View behaviour.
            if (frameWidth == 0 || frameHeight == 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            desiredLayoutSize = getDesiredLayoutSize(widthMeasureSpec, heightMeasureSpec);

            if (desiredLayoutSize.x != getMeasuredWidth() || desiredLayoutSize.y != getMeasuredHeight()) {
                changed = true;
            }
            setMeasuredDimension(desiredLayoutSize.x, desiredLayoutSize.y);
        }

        if (changed) {
            // 尺寸变化时先清屏
            synchronized (handlerLock) {
                if (renderThreadHandler != null) {
                    // Clear ahead of any frames already queued.
                    renderThreadHandler.postAtFrontOfQueue(makeBlackRunnable);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Trace.logInfo(TAG, getAttachedSession(), "onLayout: " + left + "," + top + "," + right + "," + bottom);
        synchronized (layoutLock) {
            layoutSize.x = right - left;
            layoutSize.y = bottom - top;
        }
        // Might have a pending frame waiting for a layout of correct size.
        runOnRenderThread(renderFrameRunnable);
    }

    /**
     * Compute desired dimensions given measure specs and the frame aspect ratio.
     */
    private Point getDesiredLayoutSize(int widthMeasureSpec, int heightMeasureSpec) {
        synchronized (layoutLock) {
            // Integer.MAX_VALUE as default means an UNSPECIFIED spec imposes no limit.
            final int maxWidth = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
            final int maxHeight = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
            final Point size = GlCommon.getDisplayLayout(scalingType, frameAspectRatio(), maxWidth, maxHeight);
            // An EXACTLY spec overrides the aspect-fitted size on that axis.
            if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY) {
                size.x = maxWidth;
            }
            if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
                size.y = maxHeight;
            }
            return size;
        }
    }

    // Returns the frame aspect ratio after rotation, or 0 if no frame size is known.
    private float frameAspectRatio() {
        synchronized (layoutLock) {
            if (frameWidth == 0 || frameHeight == 0) {
                return 0.0f;
            }
            // At 90 or 270 degrees the displayed ratio is height / width, e.g. 640x480 rotated 90
            // gives 0.75.
            return (frameRotation % 180 == 0) ? (float) frameWidth / frameHeight : (float) frameHeight / frameWidth;
        }
    }

    private void runOnRenderThread(Runnable runnable) {
        synchronized (handlerLock) {
            if (renderThreadHandler != null) {
                // Posts are silently dropped once release() has cleared the handler.
                renderThreadHandler.post(runnable);
            }
        }
    }

    private void runOnRenderThread(Runnable runnable, long delayMillis) {
        synchronized (handlerLock) {
            if (renderThreadHandler != null) {
                renderThreadHandler.postDelayed(runnable, delayMillis);
            }
        }
    }

    /**
     * Release all resources. A frame still pending is dropped.
     */
    @Override
    public void release() {
        Trace.logInfo(TAG, getAttachedSession(), "release");
        final CountDownLatch eglCleanupBarrier = new CountDownLatch(1);
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                return;
            }
            // Release EGL and GL resources on render thread.
            renderThreadHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public final void run() {
                    drawer.release();
                    drawer = null;
                    if (yuvTextures != null) {
                        GLES20.glDeleteTextures(3, yuvTextures, 0);
                        yuvTextures = null;
                    }

                    // 退出前显示黑色
                    makeBlack();

                    // Release the EGL context.
                    eglBase.release();
                    eglBase = null;
                    eglCleanupBarrier.countDown();
                }
            });
            // Don't accept any more frames or messages to the render thread.
            renderThreadHandler = null;
        }

        // Make sure the EGL/GL cleanup posted above is executed.
        HandlerUtils.awaitUninterruptibly(eglCleanupBarrier);

        // quit() discards remaining messages, so a pending frame must be released here rather than
        // on the render thread.
        renderThread.quit();

        synchronized (frameLock) {
            if (pendingFrame != null) {
                NativeVideoRenderer.releaseFrame(pendingFrame);
                pendingFrame = null;
            }
        }
        // Joined only after quit(), otherwise the join would never return.
        HandlerUtils.joinThread(renderThread);
        renderThread = null;

        // Reset statistics and event reporting.
        synchronized (layoutLock) {
            frameWidth = 0;
            frameHeight = 0;
            frameRotation = 0;
            rendererEvents = null;
        }
        fpsStatistics = null;
        resetStatistics();
        Trace.logInfo(TAG, getAttachedSession(), "release done");
        // Detaches last so the log lines above still carry the session id.
        detachFromSession();
    }

    /**
     * Reset the statistics logged in logStatistics().
     */
    private void resetStatistics() {
        synchronized (statisticsLock) {
            framesReceived = 0;
            framesDropped = 0;
            framesRendered = 0;
            firstFrameTimeNs = 0L;
            renderTimeNs = 0L;
        }
    }

    // Log the accumulated statistics.
    private void logStatistics() {
        synchronized (statisticsLock) {
            Trace.logInfo(TAG, getAttachedSession(),
                "Frames received: " + framesReceived + ". Dropped: " + framesDropped + ". Rendered: " + framesRendered);
            // Guards the division by framesRendered below.
            if (framesReceived > 0 && framesRendered > 0) {
                final long timeSinceFirstFrameNs = System.nanoTime() - firstFrameTimeNs;
                Trace.logInfo(TAG, getAttachedSession(), "Duration: " + (int) (timeSinceFirstFrameNs / 1e6) +
                    " ms. FPS: " + framesRendered * 1e9 / timeSinceFirstFrameNs);
                Trace.logInfo(TAG, getAttachedSession(),
                    "Average render time: " + (int) (renderTimeNs / (1000 * framesRendered)) + " us.");
            }
        }
    }

    // Detect frame dimension change and trigger layout. Should be called on the render
    // thread.
    private void updateFrameDimensionsAndReportEvents(I420Buffer frame) {
        synchronized (layoutLock) {
            // Rotation alone changing also counts as a change and is reported.
            if (frameWidth != frame.frameWidth || frameHeight != frame.frameHeight || frameRotation != frame.rotation) {
                Trace.logDebug(TAG, getAttachedSession(), "Reporting frame resolution changed to " + frame.frameWidth + "x" + frame.frameHeight
                    + " with rotation " + frame.rotation);
                if (rendererEvents != null) {
                    rendererEvents.onFrameResolutionChanged(frame.frameWidth, frame.frameHeight, frame.rotation);
                }

                int oldFrameWidth, oldFrameHeight;
                // Compares displayed sizes, so swapping width and height while also changing
                // rotation by 90 triggers no relayout.
                final boolean rotated = (frameRotation == 90 || frameRotation == 270);
                oldFrameWidth = rotated ? frameHeight : frameWidth;
                oldFrameHeight = rotated ? frameWidth : frameHeight;

                // Check if frame size has changed
                final boolean newRotated = (frame.rotation == 90 || frame.rotation == 270);
                final int newFrameWidth = newRotated ? frame.frameHeight : frame.frameWidth;
                final int newFrameHeight = newRotated ? frame.frameWidth : frame.frameHeight;
                final boolean sizeChanged = (oldFrameWidth != newFrameWidth || oldFrameHeight != newFrameHeight);

                // Update frame dimensions.
                frameWidth = frame.frameWidth;
                frameHeight = frame.frameHeight;
                frameRotation = frame.rotation;

                if (sizeChanged) {
                    // requestLayout() must run on the UI thread, so it is posted to the View.
                    post(new Runnable() {
                        @Override
                        public final void run() {
                            requestLayout();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void renderFrame(I420Buffer frame) {
        // Counted before the handler check, so frames arriving after release() still count as
        // received.
        synchronized (statisticsLock) {
            ++framesReceived;
        }
        // Holding handlerLock keeps release() from clearing the handler between the null check and
        // the post.
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                NativeVideoRenderer.releaseFrame(frame);
                return;
            }

            synchronized (frameLock) {
                if (pendingFrame != null) {
                    synchronized (statisticsLock) {
                        ++framesDropped;
                    }
                    NativeVideoRenderer.releaseFrame(pendingFrame);
                }
                pendingFrame = frame;
                renderThreadHandler.post(renderFrameRunnable);
            }
        }
    }

    @Override
    public final boolean initialize() {
        return true;
    }

    @Override
    public final boolean attachToSession(long sid) {
        synchronized (sessionLock) {
            // Once attached, only the same non-zero id succeeds; attaching 0 leaves the view
            // unattached and returns false.
            if (sessionId != 0) {
                return sid == sessionId;
            }
            sessionId = sid;
            return (sessionId != 0);
        }
    }

    @Override
    public final boolean isAttachedToSession() {
        synchronized (sessionLock) {
            return sessionId != 0L;
        }
    }

    public final void detachFromSession() {
        synchronized (sessionLock) {
            sessionId = 0L;
        }
    }

    @Override
    public final long getAttachedSession() {
        synchronized (sessionLock) {
            return sessionId;
        }
    }

    @Override
    public final boolean isExternalRender() {
        return false;
    }

    /**
     * Draws a frame on the currently configured SurfaceViewRender. Called on the render
     * thread.
     */
    private void renderFrameOnRenderThread() {
        if (Thread.currentThread() != renderThread) {
            throw new IllegalStateException("SurfaceViewRender(" + sessionId + ") Wrong thread.");
        }

        // Fetch and render |pendingFrame|.
        final I420Buffer frame;
        synchronized (frameLock) {
            if (pendingFrame == null) {
                return;
            }
            frame = pendingFrame;
            pendingFrame = null;
        }

        // Runs before the surface check so size events and relayout happen even while no surface
        // exists.
        updateFrameDimensionsAndReportEvents(frame);

        if (eglBase == null || !eglBase.hasSurface()) {
            NativeVideoRenderer.releaseFrame(frame);
            return;
        }

        // Layout, measured size and surface size disagree during a resize; drawing then would
        // stretch the frame, so the screen is blackened and the frame dropped.
        if (!checkConsistentLayout()) {
            makeBlack();
            NativeVideoRenderer.releaseFrame(frame);
            return;
        }

        synchronized (layoutLock) {
            // Clears stale content when the EGL surface size lags behind the reported surface
            // size.
            if (eglBase.surfaceWidth() != surfaceSize.x || eglBase.surfaceHeight() != surfaceSize.y) {
                makeBlack();
            }
        }

        final long startTimeNs = System.nanoTime();

        final float[] texMatrix;
        synchronized (layoutLock) {
            final float[] rotatedSamplingMatrix = GlCommon.getRotatedMatrix(frame.transformMatrix, frame.rotation);

            // Assumes a non-zero layout height; checkConsistentLayout() only guarantees the sizes
            // match.
            final float[] layoutMatrix = GlCommon.createLayoutMatrix(mirror, frameAspectRatio(), (float) layoutSize.x / layoutSize.y);
            texMatrix = GlCommon.multiplyMatrices(rotatedSamplingMatrix, layoutMatrix);
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // 设置显示 OpenGL 数据
        if (frame.isYuv) {
            // Textures are allocated once and reused for all later YUV frames.
            if (yuvTextures == null) {
                yuvTextures = new int[3];
                for (int i = 0; i < 3; i++) {
                    yuvTextures[i] = GlTextureUtils.createTexture(GLES20.GL_TEXTURE_2D);
                }
            }
            yuvUploader.uploadFrame(yuvTextures, frame.frameWidth, frame.frameHeight, frame.strides, frame.planes);
            drawer.drawYuv(yuvTextures, texMatrix, surfaceSize.x, surfaceSize.y);
        } else {
            drawer.drawTexture(frame.textureId, texMatrix, surfaceSize.x, surfaceSize.y);
        }

        eglBase.swapBuffers();
        // The frame is released only after swapBuffers, once its planes or texture have been used.
        NativeVideoRenderer.releaseFrame(frame);

        // 更新统计数据
        fpsStatistics.frameCount++;
        synchronized (statisticsLock) {
            // The first-frame time and event come from the first frame that actually reaches the
            // screen.
            if (framesRendered == 0) {
                firstFrameTimeNs = startTimeNs;
                synchronized (layoutLock) {
                    if (rendererEvents != null) {
                        rendererEvents.onFirstFrameRendered();
                    }
                }
            }
            ++framesRendered;
            renderTimeNs += (System.nanoTime() - startTimeNs);
            // Every 1500 rendered frames the running statistics are logged.
            if (framesRendered % 1500 == 0) {
                logStatistics();
            }
        }
    }

    /**
     * 检查保证渲染期间窗口尺寸不变，布局一致
     */
    private boolean checkConsistentLayout() {
        if (Thread.currentThread() != renderThread) {
            throw new IllegalStateException("SurfaceViewRender(" + sessionId + ") Wrong thread.");
        }
        synchronized (layoutLock) {
            // Rendering only proceeds when measure, layout and surface all agree on the same size.
            return layoutSize.equals(desiredLayoutSize) && surfaceSize.equals(layoutSize);
        }
    }

    @Override
    public String toString() {
        return Integer.toHexString(hashCode());
    }
}
