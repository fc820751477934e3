/*
 * Receives remote video packets for one session, decodes them on a dedicated worker thread and
 * feeds them to a native renderer. onPacket unpacks each packet according to the protocol version
 * into a pooled VideoFrameInfo and offers it to a FrameBuffer. The first accepted packet that
 * arrives while a render target is set starts a HandlerThread worker, which builds the native
 * engine, renderer and recorder binding. DecodeLoop then repeatedly polls the buffer on that
 * worker, registers a decoder on key frames, renders, and paces its next run. A watchdog stops the
 * worker after 30 s without packets. Each piece of cross-thread state has its own lock, and
 * workerHandler being non-null is the test for a live worker.
 */
package com.netease.nrtc.video.receiver;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.pool.ObjectPool;
import com.netease.nrtc.base.thread.HandlerUtils;
import com.netease.nrtc.base.thread.ThreadChecker;
import com.netease.nrtc.utility.LocalConfig;
import com.netease.nrtc.utility.MonsterCodecs;
import com.netease.nrtc.utility.PerformanceLevel;
import com.netease.nrtc.utility.display.DisplayUtils;
import com.netease.nrtc.video.FrameBuffer;
import com.netease.nrtc.video.SnapshotSaver;
import com.netease.nrtc.video.VideoFrameInfo;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.codec.VideoCodecHelper;
import com.netease.nrtc.video.codec2.CodecLevelResolver;
import com.netease.nrtc.video.codec2.PacketUnpacker;
import com.netease.nrtc.video.config.EncodingPolicy;
import com.netease.nrtc.video.config.EngineCallback;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.NativeVideoRenderer;
import com.netease.nrtc.video.render.RendererEvents;
import com.netease.nrtc.video.render.SurfaceViewRender;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class VideoReceiver extends VideoSession implements SnapshotSaver.SnapshotCallback,
        RendererEvents {
    String tag = "VideoReceiver_J";

    Context context;
    private EngineCallback listener;
    /**
     * Pool for frames; every frame obtained must be recycled, either directly or after the
     * FrameBuffer rejects it or DecodeLoop finishes with it.
     */
    private ObjectPool<VideoFrameInfo> frameCallback;
    private FrameBuffer frameBuffer;
    /**
     * Read and set only inside DecodeLoop on the worker thread; it becomes true only after a
     * listener was actually notified.
     */
    private boolean firstFrameNotified = false;

    // codec/format
    private int codecType = 1;
    /**
     * Only a changed value marks the codec dirty; setting the same format again does nothing.
     */
    private int format = 5;
    /**
     * True means the next key frame triggers registerReceiveCodec. It starts true so that the
     * first key frame registers a decoder, and stopWorker sets it again for the next worker.
     */
    private boolean codecDirty = true;
    /**
     * Set after a -2001 render error with codec type 1, so that later registrations pick codec
     * type 2 through forceBaseCodec.
     */
    private boolean swCodecForced = false;
    private final Object formatLock = new Object();

    // decoder worker
    private HandlerThread workerThread;

    /**
     * Static, so worker threads of all receivers get distinct name suffixes.
     */
    private static AtomicInteger threadCounter = new AtomicInteger(0);

    /**
     * Holds the worker thread while it exists; registerReceiveCodec and DecodeLoop check against
     * it, and stopWorker clears it.
     */
    ThreadChecker workerRef;
    /**
     * Replaced each time a worker starts; its stopped flag is how stopWorker ends the
     * self-reposting loop.
     */
    private DecodeLoop decodeWorker;
    /**
     * Elapsed-realtime ms of the last packet accepted while receiving; the watchdog compares
     * against it.
     */
    private AtomicLong lastActivity = new AtomicLong(0);

    /**
     * Created and disposed only inside runnables on the worker thread, under renderLock.
     */
    NativeVideoRenderer renderer = null;
    /**
     * Target set by setupRenderer; a worker is only started while this is non-null.
     */
    IVideoRender renderTarget = null;
    final Object renderLock = new Object();
    private final Object workerLock = new Object();
    /**
     * Null whenever no worker runs; every post to the worker checks it under workerLock first.
     */
    private Handler workerHandler;

    private boolean receiving = false;
    private final Object receivingLock = new Object();

    private boolean rendering = false;
    private final Object renderingLock = new Object();

    private long sessionId = 0;
    private final Object sessionLock = new Object();

    private int deviceOrientation = 0;
    private final Object orientationLock = new Object();

    private boolean autoRotate = true;
    private final Object rotateLock = new Object();

    private int protocolVersion;
    private final Object protocolLock = new Object();

    private PacketUnpacker.Unpacker decoder;

    EglBase.Context eglContext;
    EglBase eglBase;

    /**
     * Stored even without a worker, so worker startup can register it with the new native engine.
     */
    long recorder;
    final Object recorderLock = new Object();

    private int receivedFrames;
    private int renderedFrames;
    private final Object statsLock = new Object();

    VideoNative nativeVideo = new VideoNative();

    private boolean isWorkerAlive() {
        synchronized (workerLock) {
            return workerHandler != null;
        }
    }

    /**
     * Runs task on the worker and blocks the caller until it finishes. It returns false if there
     * is no worker or if the task throws, because the value then keeps its default. The caller
     * must not be the worker thread itself, since the worker is what releases the wait.
     */
    private boolean runOnWorker(final Callable<Boolean> task) {
        // Mutable holder, because the anonymous Runnable cannot assign a local variable.
        final class Result {
            public boolean value;
        }

        final Result result = new Result();
        final CountDownLatch latch = new CountDownLatch(1);

        synchronized (workerLock) {
            if (workerHandler == null) return false;
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        result.value = task.call();
                    } catch (Exception e) {
                    }
                    // Counted down even after an exception, so the waiting caller is always
                    // released.
                    latch.countDown();
                }
            });
        }

        HandlerUtils.awaitUninterruptibly(latch);
        return result.value;
    }

    final long getSessionId() {
        synchronized (sessionLock) {
            return sessionId;
        }
    }

    @Override
    public void enableReceiving(boolean enable) {
        Trace.logInfo(tag, getSessionId(), "enableReceiving ->" + enable);
        synchronized (receivingLock) {
            receiving = enable;
        }
        // Disabling tears the worker down at once; enabling does not start one, since onPacket
        // starts it on demand.
        if (!enable)
            stopWorker();
    }

    @Override
    public void enableRendering(boolean enable) {
        Trace.logInfo(tag, getSessionId(), "enableRending ->" + enable);
        synchronized (renderingLock) {
            rendering = enable;
        }
    }

    public boolean isRendering() {
        synchronized (renderingLock) {
            return rendering;
        }
    }

    @Override
    public boolean isActive() {
        synchronized (receivingLock) {
            return receiving;
        }
    }

    @Override
    public void setDeviceOrientation(int orientation) {
        Trace.logInfo(tag, getSessionId(), "setDeviceOrientation ->" + orientation);
        synchronized (orientationLock) {
            deviceOrientation = orientation;
        }
    }

    private int getDeviceOrientation() {
        synchronized (orientationLock) {
            return deviceOrientation;
        }
    }

    @Override
    public void setAutoRotate(boolean rotate) {
        Trace.logInfo(tag, getSessionId(), "set video auto rotate");
        synchronized (rotateLock) {
            autoRotate = rotate;
        }
    }

    private boolean isAutoRotate() {
        synchronized (rotateLock) {
            return autoRotate;
        }
    }

    @Override
    public boolean takeSnapshot() {
        // Snapshots are only posted while both receiving and rendering are on, with a 10 ms delay
        // on the worker. The return value only says whether the post was queued; the outcome
        // arrives later through onSnapshotResult.
        if (isActive() && isRendering()) {
            synchronized (workerLock) {
                if (workerHandler == null) return false;
                return workerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nativeVideo.takeSnapshot();
                    }
                }, 10);
            }
        }
        return false;
    }

    /**
     * Order matters. The decode loop is flagged first, so its pending run exits without reposting.
     * The watchdog is removed, and native teardown is posted before the handler is nulled, so no
     * later caller posts to a dying thread. The codec is marked dirty so the next worker
     * re-registers. The wait is capped at 200 ms before the thread's looper quits.
     */
    private void stopWorker() {
        Trace.logInfo(tag, getSessionId(), "try stop worker");
        final CountDownLatch latch = new CountDownLatch(1);

        synchronized (workerLock) {
            if (workerHandler == null)  {
                Trace.logInfo(tag, sessionId, "worker is already stopped");
                return;
            }

            // DecodeLoop checks this flag both in its loop and before reposting, so any run
            // already queued becomes a no-op.
            decodeWorker.stopped.set(true);
            workerHandler.removeCallbacks(watchdog);
            HandlerUtils.runOnHandler(workerHandler, new Runnable() {
                @Override
                public void run() {
                    nativeVideo.setRender(0);
                    nativeVideo.dispose();
                    if (renderer != null) {
                        renderer.dispose();
                        renderer = null;
                    }
                    workerRef.thread = null;
                    latch.countDown();
                }
            });

            // Nulled inside the lock right after queuing teardown; from here on, isWorkerAlive and
            // every post guard see no worker.
            workerHandler = null;
        }

        synchronized (formatLock) {
            codecDirty = true;
        }
        HandlerUtils.awaitWithTimeout(latch, 200);
        // Quitting the looper discards any messages still queued behind the teardown, such as
        // listener callbacks posted by the render events.
        workerThread.quit();

        Trace.logInfo(tag,getSessionId(), "stop worker done");
    }

    @Override
    public void setProtocolVersion(int version) {
        Trace.logInfo(tag, getSessionId(), "set protocol ver -> " + version);
        synchronized (protocolLock) {
            protocolVersion = version;
        }
    }

    private int getProtocolVersion() {
        synchronized (protocolLock) {
            return protocolVersion;
        }
    }

    @Override
    public void setVideoFormat(int format) {
        Trace.logInfo(tag, getSessionId(), "set format -> " + format);
        synchronized (formatLock) {
            if (this.format != format) {
                this.format = format;
                codecDirty = true;
            }
        }
    }

    @Override
    public void resetCodec() {
        // The decoder is re-registered on the next key frame that DecodeLoop sees.
        Trace.logInfo(tag, getSessionId(), "refresh video codec");
        synchronized (formatLock) {
            codecDirty = true;
        }
    }

    public VideoReceiver(Context context,
                         EglBase.Context eglContext,
                         ObjectPool<VideoFrameInfo> frameCallback,
                         EngineCallback listener,
                         long sessionId,
                         int protocolVersion) {
        synchronized (workerLock) {
            this.context = context;
            this.listener = listener;
            this.sessionId = sessionId;
            this.protocolVersion = protocolVersion;
            this.frameCallback = frameCallback;
            // Key-frame requests from the buffer are forwarded to the engine listener with the
            // peer id, when a listener exists.
            frameBuffer = new FrameBuffer(sessionId, new FrameBuffer.KeyFrameListener() {
                @Override
                public void onKeyFrameNeeded(long peerId) {
                    if (VideoReceiver.this.listener != null) {
                        VideoReceiver.this.listener.onRemoteKeyFrameNeeded(peerId);
                    }
                }
            });
            workerRef = new ThreadChecker();
            decoder = new PacketUnpacker.Unpacker();
            this.eglContext = eglContext;

            Trace.logInfo(tag, this.sessionId, "create receiver");
        }
    }

    /**
     * Stops the worker first, so native rendering ends before the render target and EGL objects it
     * may use are released.
     */
    @Override
    public void dispose() {
        stopWorker();
        enableReceiving(false);
        enableRendering(false);
        synchronized (renderLock) {
            if (renderTarget != null) {
                renderTarget.release();
                renderTarget = null;
            }
        }
        frameBuffer.reset();
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        Trace.logInfo(tag, getSessionId(), "dispose receiver");
    }

    @Override
    public void onPacket(int ts, byte[] data, int length) {
        // Packets are ignored before lastActivity is touched, so a receiver that is not receiving
        // looks idle to the watchdog.
        if (!isActive()) return;

        // The same timestamp is stored as frame.sequence; DecodeLoop uses it as the arrival time
        // that anchors its pacing timeline.
        long nowMs = SystemClock.elapsedRealtime();
        lastActivity.set(nowMs);

        VideoFrameInfo frame = frameCallback.obtain(length);
        // the packet layout depends on the protocol version
        int unpacked;
        switch (getProtocolVersion()) {
            case 0:
                unpacked = decoder.unpackV0(data, length, frame);
                break;
            case 1:
                unpacked = decoder.unpackV1(data, length, frame);
                break;
            case 2:
                unpacked = decoder.unpackV2(data, length, frame);
                break;
            default:
                unpacked = -1;
                break;
        }
        // A non-positive result, including an unknown protocol version, drops the packet and
        // recycles the obtained frame.
        if (unpacked > 0) {
            frame.timestamp = ts;
            frame.sequence = nowMs;
            // For protocol 0 the color space comes from the low 5 bits of byte 24 and is inverted
            // to 0 or 1. For example, 0x21 & 0x1f = 1 gives colorSpace 0, so the frame is not a
            // key frame. Other versions keep the value set by the unpacker.
            if (getProtocolVersion() <= 0) {
                int colorSpace = data[24] & 0x1f;
                frame.colorSpace = (byte) ((colorSpace == 1) ? 0 : 1);
            }
            frame.keyFrame = (1 == frame.colorSpace);

            // renderLock is taken before workerLock here, so the worker only starts once a render
            // target exists.
            synchronized (renderLock) {
                if (renderTarget != null) {
                    boolean workerStarted = false;
                    synchronized (workerLock) {
                        if (workerHandler == null) {
                            // Names look like nrtc_video_receiver_0, nrtc_video_receiver_1 and so
                            // on; the thread uses display-urgent priority because it drives
                            // rendering.
                            workerThread = new HandlerThread("nrtc_video_receiver_" + threadCounter.getAndAdd(1), android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

                            workerThread.start();
                            workerHandler = new Handler(workerThread.getLooper());
                            decodeWorker = new DecodeLoop();

                            // Worker-side setup in this order: record the thread for
                            // ThreadChecker, create the native engine, attach the snapshot saver,
                            // enable EGL hardware acceleration when the codec check passes, bind
                            // the current render target, then reapply the stored recorder.
                            HandlerUtils.runOnHandler(workerHandler, new Runnable() {
                                @Override
                                public void run() {
                                    workerRef.thread = Thread.currentThread();
                                    nativeVideo.createEngine(getSessionId());
                                    nativeVideo.setSnapshooter(new SnapshotSaver(context,
                                            getSessionId(),
                                            VideoReceiver.this));

                                    if (MonsterCodecs.supportsCodec(8L)) {
                                        // Any EglBase left from an earlier worker is released
                                        // before a new one sharing eglContext is created.
                                        if (eglBase != null) {
                                            Trace.logError(tag, "Egl context already set.");
                                            eglBase.release();
                                        }
                                        eglBase = EglBase.create(eglContext);
                                        EglBase.Context ec = eglBase.getEglBaseContext();
                                        nativeVideo.setVideoHwAcceleration(nativeVideo.nativeHandle, ec);
                                    }
                                    synchronized (renderLock) {
                                        if (renderTarget != null) {
                                            renderer = new NativeVideoRenderer(renderTarget);
                                            nativeVideo.setRender(renderer.nativeRenderer);
                                        } else {
                                            nativeVideo.setRender(0);
                                            if (renderer != null) {
                                                renderer.dispose();
                                                renderer = null;
                                            }
                                        }
                                    }
                                    synchronized (recorderLock) {
                                        // Reapplies the recorder set by setRecorder() before
                                        // this worker existed.
                                        nativeVideo.registerRecording(recorder);
                                    }
                                }
                            });
                            workerStarted = true;
                        }
                    }
                    // Scheduled outside the first workerLock block. The handler is checked again
                    // because the worker can be stopped in between. Stale buffered frames are
                    // reset before the decode loop starts 10 ms later and the watchdog 30 s later.
                    if (workerStarted) {
                        frameBuffer.reset();
                        synchronized (workerLock) {
                            if (workerHandler != null) {
                                workerHandler.postDelayed(decodeWorker, 10);
                                workerHandler.postDelayed(watchdog, 30000);
                            }
                        }
                        Trace.logInfo(tag, getSessionId(), "start worker");
                    }
                }
            }

            // Frames the buffer rejects are collected and returned to the pool right away, so the
            // pool does not leak.
            frameBuffer.offerFrame(frame);
            synchronized (statsLock) {
                receivedFrames++;
            }
            if (frameBuffer.hasRejectedFrames()) {
                frameCallback.recycleAll(frameBuffer.drainRejectedFrames());
            }
        } else {
            frameCallback.recycle(frame);
        }
    }

    @Override
    public boolean isHardwareDecoding() {
        synchronized (formatLock) {
            return EncodingPolicy.isHardwareLevel(codecType);
        }
    }

    // Picks the decoder for the incoming stream and registers it with the native engine.
    private int registerReceiveCodec(int width, int height) {
        // Must run on the worker thread. Choice order: a non-empty local config decoder wins, then
        // codec type 4 when hardware decoding is enabled and the codec check passes, then base
        // codec 2 when forced, and otherwise a size-based choice between 4 and 1.
        workerRef.checkIsOnValidThread();
        boolean forceBaseCodec = getProtocolVersion() <= 0 || swCodecForced;
        LocalConfig config = LocalConfig.getInstance();
        if (config.ready && StringUtils.isNotEmpty(config.videoDecoder)) {
            codecType = CodecLevelResolver.resolve(LocalConfig.getInstance().videoDecoder);
        } else if (VideoCodecHelper.isDecoderEnabled() && MonsterCodecs.supportsCodec(5L)) {
            codecType = 4;
        } else if (forceBaseCodec) {
            codecType = 2;
        } else {
            boolean useHardware;
            if (!EncodingPolicy.forceHardwareDecoder.get()) {
                // For example, 640x360 = 230400 stays on software (1). 720x480 = 345600 stays on
                // software at performance level 7 or above, otherwise it uses hardware if enabled.
                // 1280x720 = 921600 uses hardware whenever it is enabled.
                long pixels = width * height;
                if (pixels <= 230400L) {
                    useHardware = false;
                } else if (PerformanceLevel.getLevel() >= 7 && pixels <= 409920L) {
                    useHardware = false;
                } else {
                    useHardware = VideoCodecHelper.isDecoderEnabled();
                }
            } else {
                // When hardware is forced, the decoders are detected again before asking whether
                // hardware decoding is enabled.
                VideoCodecHelper.enableHwDecoder();
                useHardware = VideoCodecHelper.isDecoderEnabled();
            }
            codecType = useHardware ? 4 : 1;
        }
        // The native result is returned as is; DecodeLoop treats anything other than 0 as failure.
        return nativeVideo.registerReceiveCodec(nativeVideo.nativeHandle, codecType, width, height);
    }

    @Override
    public boolean setupRenderer(IVideoRender videoRender, boolean shouldMirror, int scaleType) {
        Trace.logInfo(tag, getSessionId(), "setup renderer");
        if (videoRender != null) {
            if (videoRender.isAttachedToSession()) {
                if (videoRender.getAttachedSession() != getSessionId()) {
                    throw new RuntimeException("render session conflict!");
                }
                // already attached to this session: only refresh the view settings
                if (!videoRender.isExternalRender()) {
                    SurfaceViewRender render = (SurfaceViewRender)videoRender;
                    render.setMirror(shouldMirror);
                    render.setScalingType(DisplayUtils.getScalingType(scaleType));
                    render.requestLayout();
                }
                Trace.logInfo(tag, getSessionId(), "setup renderer done");
                return true;
            } else if (!videoRender.attachToSession(getSessionId())) {
                Trace.logError(tag, getSessionId(), "try attachToSession session error");
                return false;
            }

            if (!videoRender.isExternalRender()) {
                SurfaceViewRender render = (SurfaceViewRender)videoRender;
                render.init(eglContext, this);
                render.setMirror(shouldMirror);
                render.setScalingType(DisplayUtils.getScalingType(scaleType));
                render.requestLayout();
            } else {
                if (!videoRender.initialize()) {
                    Trace.logError(tag, getSessionId(), "render init error");
                    return false;
                }
            }
        }


        // The previous target is released before the new one is stored; any worker renderer built
        // on it is swapped out below.
        synchronized (renderLock) {
            if (renderTarget != null) {
                renderTarget.release();
                renderTarget = null;
            }
            renderTarget = videoRender;
        }
        final CountDownLatch latch = new CountDownLatch(1);

        synchronized (workerLock) {
            // Without a worker, the native renderer is built from renderTarget when the worker
            // next starts.
            if (workerHandler == null) return true;
            // Queued at the front, so the renderer is swapped before any queued decode run; the
            // caller waits until the swap is done.
            workerHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    synchronized (renderLock) {
                        if (renderer != null) {
                            renderer.dispose();
                            renderer = null;
                        }
                        if (renderTarget != null) {
                            renderer = new NativeVideoRenderer(renderTarget);
                            nativeVideo.setRender(renderer.nativeRenderer);
                        } else {
                            nativeVideo.setRender(0);
                        }
                    }
                    latch.countDown();
                }
            });
        }

        HandlerUtils.awaitUninterruptibly(latch);
        return true;
    }

    @Override
    public boolean setRecorder(final long recorder) {
        synchronized (recorderLock) {
            this.recorder = recorder;
        }

        // The recorder is stored first so a worker started later can apply it. The call fails only if
        // a running worker's native registration fails.
        if (isWorkerAlive() && !runOnWorker(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nativeVideo.registerRecording(recorder);
            }
        })) {
            return false;
        }
        return true;
    }

    @Override
    public void onSnapshotResult(final long sessionId, final boolean succ, final String path) {
        synchronized (workerLock) {
            if (workerHandler != null) {
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onTakeSnapshotResult(sessionId, succ, path);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onFpsReported(int fps) {
        synchronized (workerLock) {
            if (workerHandler != null) {
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onVideoFpsReported(getSessionId(), fps);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onFirstFrameRendered() {
        synchronized (workerLock) {
            if (workerHandler != null) {
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFirstVideoFrameRendered(getSessionId());
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onFrameResolutionChanged(final int frameWidth, final int frameHeight, final int rotationDegree) {
        synchronized (workerLock) {
            if (workerHandler != null) {
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onVideoFrameResolutionChanged(getSessionId(), frameWidth, frameHeight, rotationDegree);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int[] getStatistics() {
        int[] frameCounts = new int[2];
        synchronized (statsLock) {
            frameCounts[0] = receivedFrames;
            frameCounts[1] = renderedFrames;
        }
        return frameCounts;
    }

    /**
     * Checks every 30 s while packets keep arriving. For example, with the last packet at 10000 ms
     * and now at 40001 ms, 30001 > 30000, so the worker stops; otherwise the check reschedules
     * itself.
     */
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            long nowMs = SystemClock.elapsedRealtime();
            if (nowMs - lastActivity.get() > 30000) {
                Trace.logInfo(tag, getSessionId(), "worker died!");
                stopWorker();
            } else {
                synchronized (workerLock) {
                    if (workerHandler != null) {
                        workerHandler.postDelayed(this, 30000);
                    }
                }
            }
        }
    };

    /**
     * Handles at most one rendered frame per run, then reposts itself after waitMs, so decoding
     * and pacing share the worker's queue with the other posted tasks. All fields are touched only
     * on the worker thread, except stopped.
     */
    private final class DecodeLoop implements Runnable {
        private int renderResult = -1;

        /**
         * Delay before the next run: 20 ms after an empty poll, otherwise computed by pacing and
         * clamped to 10–200 ms.
         */
        private long waitMs = 0;
        /**
         * Timestamp of the last frame taken; older frames are discarded to keep output monotonic.
         */
        private long lastFrameTs = -1;

        /**
         * Arrival time and frame timestamp of the first rendered frame; together they anchor the
         * pacing timeline.
         */
        private long baseElapsed = 0;
        private long baseTs = 0;

        private int stableCount = 0;
        private int idleCount = 0;
        /**
         * Extra smoothing delay in ms, raised by starvation and lowered by stable runs, always
         * kept within 0–300.
         */
        private int renderDelay = 0;

        AtomicBoolean stopped = new AtomicBoolean(false);

        @Override
        public void run() {
            workerRef.checkIsOnValidThread();

            while (!stopped.get()) {
                VideoFrameInfo frame = null;
                // A buffer with oddGroup equal to 1 is read through pollWithRecovery instead of
                // poll.
                if (frameBuffer.oddGroup == 1) {
                    frame = frameBuffer.pollWithRecovery();
                } else {
                    frame = frameBuffer.poll();
                }

                if (frameBuffer.hasRejectedFrames()) {
                    frameCallback.recycleAll(frameBuffer.drainRejectedFrames());
                }
                if (frame == null) {
                    // starving: after repeated empty polls, raise the smoothing delay
                    waitMs = 20;
                    idleCount++;
                    stableCount = 0;
                    // After 8 empty polls in a row the delay grows by 60 ms, capped at 300, so
                    // five such bursts reach the cap.
                    if (idleCount > 7) {
                        renderDelay += 60;
                        idleCount = 0;
                        renderDelay = (renderDelay > 300) ? 300 : renderDelay;
                        Trace.logDebug(tag, "smooth render delay increase : " + renderDelay);
                    }
                    break;
                }

                // Frames older than the last one are recycled, and the loop continues within the
                // same run to the next frame.
                if (frame.timestamp < lastFrameTs) {
                    frameCallback.recycle(frame);
                    continue;
                }

                lastFrameTs = frame.timestamp;
                int rotation = 0;
                if (isAutoRotate()) {
                    // The % applies only to the display term. For example, orientation 90, frame
                    // rotation 0 and display rotation 90 give 360 - 90 + 0 + 270 = 540, and 540 %
                    // 360 = 180.
                    int angle = 360 - getDeviceOrientation() + frame.rotation + (360 - DisplayUtils.getDisplayRotation(context)) % 360;
                    rotation = angle % 360;
                }

                int resolution = frame.width * frame.height;
                // A frame with no size is skipped and recycled.
                if (resolution <= 0) {
                    frameCallback.recycle(frame);
                    continue;
                }

                // With a null listener the flag stays false, so no notification is ever sent.
                if (!firstFrameNotified)
                    if (listener != null) {
                        listener.onFirstVideoFrameAvailable(getSessionId());
                        firstFrameNotified = true;
                    }

                synchronized (formatLock) {
                    // A decoder is registered only on a key frame while dirty. If a hardware
                    // registration fails, the decoder mode is switched to software, the hardware
                    // forcing is cleared, and registration is tried once more. The dirty flag is
                    // cleared whatever that second result is.
                    if (codecDirty) {
                        if (frame.keyFrame) {
                            if (registerReceiveCodec(frame.width, frame.height) != 0) {
                                Trace.logError(tag, getSessionId(), "register codec failed!");
                                if (EncodingPolicy.isHardwareLevel(codecType)) {
                                    Trace.logError(tag, getSessionId(), "codec fallback to sw!");
                                    EncodingPolicy.applyDecoderMode(false);
                                    EncodingPolicy.forceHardwareDecoder.set(false);
                                    registerReceiveCodec(frame.width, frame.height);
                                }
                            }
                            codecDirty = false;
                        }
                    }
                }

                // With rendering off the result is 0, so the frame still counts as rendered and
                // still drives pacing.
                renderResult = isRendering() ?
                        nativeVideo.onRemoteFrameRending(nativeVideo.nativeHandle, frame.data, frame.dataLen,
                                frame.keyFrame, frame.width, frame.height,
                                rotation, frame.timestampNs) : 0;
                // A -2000 error while decoding in hardware turns hardware decoding off and
                // re-registers. A -2001 error on codec type 1 forces base codec 2. Every failed
                // frame is recycled, and the loop moves on to the next frame.
                if (renderResult < 0) {
                    if (isHardwareDecoding()) {
                        if (renderResult == -2000) {
                            EncodingPolicy.applyDecoderMode(false);
                            synchronized (formatLock) {
                                codecDirty = true;
                            }
                        }
                    } else {
                        if (renderResult == -2001) {
                            synchronized (formatLock) {
                                if (codecType == 1) {
                                    swCodecForced = true;
                                    codecDirty = true;
                                }
                            }
                        }
                    }
                    frameCallback.recycle(frame);
                    continue;
                }

                synchronized (statsLock) {
                    renderedFrames++;
                }

                // pace the next decode against the first rendered frame's timeline
                long renderedTs;
                // For example, baseElapsed 1000, renderDelay 60 and now 1500 give renderedTs 440;
                // a frame timestamp 500 past baseTs gives waitMs 60, which then lies within the
                // 10–200 range.
                if (baseElapsed > 0 && baseTs > 0) {
                    long elapsed = SystemClock.elapsedRealtime();
                    renderedTs = elapsed - (baseElapsed + renderDelay);
                    waitMs = (frame.timestampNs - baseTs) - renderedTs;
                    if (waitMs > 200)
                        waitMs = 200;
                    if (waitMs < 10)
                        waitMs = 10;
                } else {
                    baseElapsed = frame.sequence;
                    baseTs = frame.timestampNs;
                }

                frameCallback.recycle(frame);
                stableCount++;
                idleCount = 0;
                // After more than 60 consecutive rendered frames the delay drops by 10 ms, with a
                // floor of 0.
                if (stableCount > 60) {
                    renderDelay -= 10;
                    stableCount = 0;
                    renderDelay = (renderDelay <= 0) ? 0 : renderDelay;
                    Trace.logDebug(tag, "smooth render delay decrease : " + renderDelay);
                }
                break;
            }
            Trace.logDebug(tag, getSessionId(), "video decoder wait " + waitMs);
            // The loop reposts itself only while not stopped and while a handler still exists, so
            // stopWorker ends the cycle.
            if (!this.stopped.get()) {
                synchronized (workerLock) {
                    if (workerHandler != null) {
                        workerHandler.postDelayed(this, waitMs);
                    }
                }
            }
        }
    }
}
