/*
 * Turns camera frames into encoded, packetized video for a FrameSink and also drives the local
 * preview of the same frames. Public setters run on caller threads and keep their state under
 * small dedicated locks, while a private HandlerThread owns the native sender: encodeFrame,
 * onEncoded, registerCodec and updateFramerate must run there, which the ThreadChecker bound in
 * the constructor verifies. A frame moves from a two-slot buffer pool through fps dropping, native
 * crop and rotation, an optional filter callback, codec registration, encoding and preview. The
 * encoded result returns through onEncoded, which wraps it in a header chosen by the protocol
 * version and hands it to the sink. Setup runs create, setupCapturer, then startCapture;
 * enableSending and enableRendering gate the encode and preview steps, and dispose stops the
 * thread before releasing renderers and the capturer.
 */
package com.netease.nrtc.video.receiver;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.netease.camera.CameraController;
import com.netease.camera.PreviewCallback;
import com.netease.camera.CameraUtils;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.HandlerUtils;
import com.netease.nrtc.base.thread.ThreadChecker;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.engine.impl.FrameSink;
import com.netease.nrtc.sdk.common.IVideoCapturer;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.utility.PerformanceLevel;
import com.netease.nrtc.utility.display.DisplayUtils;
import com.netease.nrtc.utility.bitrate.BitrateRange;
import com.netease.nrtc.utility.bitrate.BitrateController;
import com.netease.nrtc.video.FpsController;
import com.netease.nrtc.video.FrameEncodedCallback;
import com.netease.nrtc.video.SnapshotSaver;
import com.netease.nrtc.video.VideoFrameInfo;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.capture.BaseCameraCapturer;
import com.netease.nrtc.video.codec2.EncoderParams;
import com.netease.nrtc.video.codec2.PacketUnpacker;
import com.netease.nrtc.video.config.EncodingPolicy;
import com.netease.nrtc.video.config.EngineCallback;
import com.netease.nrtc.video.config.VideoFormat;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.NativeVideoRenderer;
import com.netease.nrtc.video.render.RendererEvents;
import com.netease.nrtc.video.render.SurfaceViewRender;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class VideoSender extends VideoEngine
        implements BitrateController.ChangeListener,
                   SnapshotSaver.SnapshotCallback,
                   FrameEncodedCallback,
                   RendererEvents {
    /**
     * Counts onEncoded calls made while latency tracking is active; every 25th of them writes a
     * latency log line.
     */
    private int frameCounter = 0;
    /**
     * Number of latency lines logged so far; logging stops at 10 until setResolution or resetCodec
     * sets it back to 0.
     */
    private AtomicInteger trackedFrames = new AtomicInteger(0);
    Context context;
    private FrameSink transport;
    private BaseCameraCapturer capturer;
    /**
     * Guards the capturer reference and the calls made on it; setResolution takes it inside
     * captureSizeLock, so that nesting order must be kept wherever both are held.
     */
    private final Object captureLock = new Object();
    FpsController fpsController;
    /**
     * Filtering is off by default; 13 is one of the only two formats that setFrameFilterFormat
     * accepts.
     */
    AtomicBoolean frameFilterEnabled = new AtomicBoolean(false);
    AtomicInteger frameFilterFormat = new AtomicInteger(13);
    VideoNative nativeSender;
    /**
     * Sequence byte written into each packet; it advances only on frames with colorSpace 1 and
     * stays in the range 0..126.
     */
    private byte packetIndex = 0;
    /**
     * Reused output buffer that grows to dataLen + 24 bytes, enough for every header layout
     * onEncoded writes.
     */
    private byte[] packetBuffer;
    private long sentCount = 0L;
    EngineCallback senderCallback = null;
    /**
     * Index of the camera last reported by onCameraOpening, or -1 before that; once set,
     * startCapture uses that camera's facing instead of the requested one.
     */
    private int cameraIndex = -1;
    private final Object cameraStateLock = new Object();
    /**
     * Two capture slots; bufferFree[i] true means slot i may be filled. acquireBuffer and
     * releaseBuffer flip these flags under bufferLock.
     */
    byte[][] frameBuffers = new byte[2][];
    private boolean[] bufferFree = new boolean[2];
    private final Object bufferLock = new Object();
    private NativeVideoRenderer nativeRenderer = null;
    private IVideoRender renderer = null;
    private final Object rendererLock = new Object();
    /**
     * Bound to the sender thread by the constructor's first posted task.
     */
    ThreadChecker threadChecker;
    private HandlerThread senderThread;
    private final Object handlerLock = new Object();
    private Handler senderHandler;
    /**
     * Requested capture size and fps, written by startCapture and setResolution under
     * captureSizeLock.
     */
    private int captureWidth;
    private int captureHeight;
    int captureFps;
    final Object captureSizeLock = new Object();
    /**
     * Size, rotation and fps of the frames that actually arrive, updated by encodeFrame; inputFps
     * starts at 0 until the first frame is seen.
     */
    int inputWidth;
    int inputHeight;
    int inputRotation;
    int inputFps;
    final Object inputLock = new Object();
    /**
     * Encoder size after rotation; a change sets codecDirty and reports the new size to
     * BitrateController.
     */
    int encodeWidth;
    int encodeHeight;
    /**
     * 0 keeps the full frame, and 1 to 5 select a fixed aspect ratio in encodeFrame; cropChanged
     * starts true so the first frame computes a crop size.
     */
    int cropRatio = 0;
    boolean cropChanged = true;
    /**
     * Selects the packet header layout in onEncoded: versions 0, 1 and 2 are written, and any
     * other value yields a length of -1.
     */
    private int protocolVersion = 2;
    /**
     * True when the next frame sent must go through registerCodec first; it starts true so the
     * first sent frame registers the codec.
     */
    boolean codecDirty = true;
    private int videoFormat = 5;
    /**
     * registerCodec sets bit 1 when it builds layered encoder parameters; with that bit set,
     * onEncoded marks frames whose flags are 0 or 1 as key frames.
     */
    private int frameFlags = 0;
    /**
     * Encode level chosen by EncodingPolicy; level 1 is the one that gets layered parameters and
     * has framerate changes applied by re-registration.
     */
    private int codecType = 1;
    /**
     * 0 means unset, in which case registerCodec takes the controller's initial bitrate.
     */
    private int bitrate = 0;
    private boolean frameSkip = false;
    final Object codecLock = new Object();
    /**
     * Crop size from the last crop computation; it is always even when a crop ratio applies.
     */
    int cropWidth;
    int cropHeight;
    /**
     * Output of the native capture step and input of the filter, sized for a square of the longer
     * crop side; cropBufferMirror is allocated alongside it at the same size.
     */
    byte[] cropBuffer;
    byte[] cropBufferMirror;
    VideoFrame frame = new VideoFrame();
    boolean firstFrameReported = false;
    boolean firstFilterReported = false;
    /**
     * Frames still to skip before encoding begins; it is decremented only while sending is on and
     * set nowhere else in this class.
     */
    int skipFrames = 2;
    /**
     * Reused description of the latest encoded frame; onEncoded overwrites its fields before
     * packing.
     */
    private VideoFrameInfo encodedFrame = new VideoFrameInfo();
    private byte[] encodedBuffer;
    private boolean sendEnabled = false;
    private final Object sendLock = new Object();
    private boolean renderEnabled = false;
    private final Object renderLock = new Object();
    long channelId;
    private final Object channelLock = new Object();
    private int deviceOrientation = 0;
    private final Object orientationLock = new Object();
    private int captureOrientation = 0;
    private PacketUnpacker.PacketBuffer packer;
    /**
     * startCapture checks this flag to refuse a second start while capture runs; isCapturing
     * returns it.
     */
    AtomicBoolean capturing = new AtomicBoolean(false);
    private EglBase.Context eglContext;
    /**
     * Multiplier on the 20-second statistics period; it starts at 1 and grows by 1 on every second
     * report.
     */
    int reportInterval = 1;
    int reportCount = 0;
    long lastStatTime = 0L;
    /**
     * Per-period counters, cleared after each statistics report.
     */
    long cameraInputCount = 0L;
    long dropByBufferCount = 0L;
    long dropByFpsCount = 0L;
    final Object statsLock = new Object();
    /**
     * Volatile so encodeFrame sees the latest values without locking; both flags affect
     * front-camera frames only.
     */
    volatile boolean localPreviewMirror = true;
    volatile boolean transportMirror = false;

    // Copies each camera frame into a free slot and hands it to the sender thread.
    private PreviewCallback cameraListener = new CapturerCallback(this);

    /**
     * Forwards camera lifecycle events to senderCallback with a fixed event code per kind and the
     * current channel id; each method skips the call when no callback is set.
     */
    private CameraController.Listener cameraEventListener = new CameraController.Listener() {
        @Override
        public final void onCameraError(String msg) {
            Trace.logInfo("VideoSender", "onCamera Error :" + msg);
            if (VideoSender.this.senderCallback != null) {
                VideoSender.this.senderCallback.onVideoDeviceEvent(VideoSender.this.getChannelId(), 2, msg);
            }
        }

        @Override
        public final void onCameraFreezed(String msg) {
            Trace.logInfo("VideoSender", "onCameraFreezed :" + msg);
            if (VideoSender.this.senderCallback != null) {
                VideoSender.this.senderCallback.onVideoDeviceEvent(VideoSender.this.getChannelId(), 3, msg);
            }
        }

        @Override
        public final void onCameraOpening(int index) {
            // Stored under cameraStateLock before the callback fires, so a later startCapture
            // picks up this camera's facing.
            synchronized (VideoSender.this.cameraStateLock) {
                VideoSender.this.cameraIndex = index;
            }
            Trace.logInfo("VideoSender", "onCameraOpening :" + index);
            if (VideoSender.this.senderCallback != null) {
                VideoSender.this.senderCallback.onVideoDeviceEvent(VideoSender.this.getChannelId(), 1, String.valueOf(index));
            }
        }

        @Override
        public final void onCameraOpened() {
            if (VideoSender.this.senderCallback != null) {
                VideoSender.this.senderCallback.onVideoDeviceEvent(VideoSender.this.getChannelId(), 5, "open success");
            }
        }

        @Override
        public final void onCameraClosed() {
            Trace.logInfo("VideoSender", "onCameraClosed");
            if (VideoSender.this.senderCallback != null) {
                VideoSender.this.senderCallback.onVideoDeviceEvent(VideoSender.this.getChannelId(), 4, "");
            }
        }
    };

    /**
     * Reports camera switch results through the same device-event path as the lifecycle events,
     * using their own codes.
     */
    private CameraController.Callback switchEventListener = new CameraController.Callback() {
        @Override
        public final void onCameraSwitchDone(boolean front) {
            Trace.logInfo("VideoSender", "onCameraSwitchDone :front=" + front);
            if (VideoSender.this.senderCallback != null) {
                VideoSender.this.senderCallback.onVideoDeviceEvent(VideoSender.this.getChannelId(), 10, Boolean.toString(front));
            }
        }

        @Override
        public final void onCameraSwitchError(String msg) {
            Trace.logInfo("VideoSender", "onCameraSwitchError :" + msg);
            if (VideoSender.this.senderCallback != null) {
                VideoSender.this.senderCallback.onVideoDeviceEvent(VideoSender.this.getChannelId(), 11, msg);
            }
        }
    };

    /**
     * The constructor is private, so this factory is the only way to build a sender.
     */
    public static VideoSender create(Context context, FrameSink frameSink, EngineCallback senderCallback) {
        return new VideoSender(context, frameSink, senderCallback);
    }

    private VideoSender(Context context, FrameSink transport, EngineCallback senderCallback) {
        // All setup runs under handlerLock so nothing can post before the handler exists;
        // postAndWait takes the same lock again, which reentrant Java monitors allow.
        synchronized (this.handlerLock) {
            this.context = context;
            this.transport = transport;
            this.senderCallback = senderCallback;
            this.fpsController = new FpsController();
            this.packer = new PacketUnpacker.PacketBuffer();
            this.eglContext = null;
            // Priority -8 is higher than Android's default of 0; the thread is started before its
            // Looper is read.
            this.senderThread = new HandlerThread("nrtc_video_sender", -8);
            this.senderThread.start();
            this.senderHandler = new Handler(this.senderThread.getLooper());
            this.threadChecker = new ThreadChecker();
            // Both capture slots start free.
            Arrays.fill(this.bufferFree, true);
            this.nativeSender = new VideoNative();
            // The native engine is created and registered on the sender thread, and the checker is
            // bound to that thread there, so every later checkIsOnValidThread passes only on it.
            // The constructor returns only after this task has run.
            this.postAndWait(new Runnable() {
                @Override
                public final void run() {
                    VideoSender.this.nativeSender.createEngine(0L);
                    // Registers this object for native callbacks such as onEncoded.
                    VideoSender.this.nativeSender.registerSender(VideoSender.this.nativeSender.nativeHandle, VideoSender.this);
                    VideoSender.this.nativeSender.setSnapshooter(new SnapshotSaver(VideoSender.this.context, 0L, VideoSender.this));
                    VideoSender.this.threadChecker.thread = Thread.currentThread();
                }
            });
        }
    }

    @Override
    public final void dispose() {
        Trace.logInfo("VideoSender", "dispose");
        synchronized (this.handlerLock) {
            // A second dispose returns here because the handler is already null.
            if (this.senderHandler == null) {
                return;
            }

            // The native renderer is detached before the native sender is disposed, and both steps
            // run on the sender thread while it still runs.
            this.postAndWait(new Runnable() {
                @Override
                public final void run() {
                    VideoSender.this.nativeSender.setRender(0L);
                    VideoSender.this.nativeSender.dispose();
                }
            });
            // From here on, postToSender returns false, postAndWait returns without running its
            // task, and callAndWait returns false.
            this.senderHandler = null;
        }

        // The thread is quit only after its last task has finished, because postAndWait waited for
        // that task.
        this.senderThread.quit();
        // Java-side renderers and the capturer are released after the native sender no longer
        // refers to them.
        synchronized (this.rendererLock) {
            if (this.nativeRenderer != null) {
                this.nativeRenderer.dispose();
                this.nativeRenderer = null;
            }

            if (this.renderer != null) {
                this.renderer.release();
                this.renderer = null;
            }
        }

        synchronized (this.captureLock) {
            if (this.capturer != null) {
                // An interrupted stop is only printed; the capturer is still disposed and cleared
                // afterwards.
                try {
                    this.capturer.stopCapture();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                this.capturer.dispose();
                this.capturer = null;
            }
        }

        // sentCount counts the packets that onEncoded handed to the transport.
        Trace.logInfo("VideoSender", "statistics -> (send:" + this.sentCount + ")");
    }

    /**
     * Only net or video changes push the controller's default bitrate. An audio change alone is
     * ignored here.
     */
    @Override
    public final void onBitrateChanged(boolean netChanged, boolean audioChanged, boolean videoChanged) {
        if (netChanged || videoChanged) {
            this.setBitrate(BitrateController.getInstance().getVideoBitrateRange().init);
        }
    }

    /**
     * Accepts only a camera capturer and only when none is installed; it returns 0 on success and
     * -1 for null, a second capturer or any other type.
     */
    @Override
    public final int setupCapturer(IVideoCapturer capturer) {
        if (this.capturer == null && capturer != null) {
            switch (capturer.getType()) {
                case CAMERA:
                    this.capturer = (BaseCameraCapturer) capturer;
                    return 0;
                default:
                    break;
            }
        }

        return -1;
    }

    @Override
    public final void startCapture(boolean front, int width, int height, int fps) {
        synchronized (this.captureLock) {
            // A running capturer turns the call into a no-op, and no callback is sent.
            if (this.capturer != null && this.capturing.get()) {
                Trace.logError("VideoSender", "startSend : Capturer is running!");
                return;
            }
        }

        // Once a camera has been opened, its facing overrides the requested one, so a restart
        // keeps the camera that was last opened.
        if (this.cameraIndex >= 0) {
            front = CameraUtils.isFrontFacing(this.cameraIndex);
        }

        // For a front request, front is used only when camera 1 has a name; for a back request,
        // front is used only when camera 0 has none. In both cases a camera without a name falls
        // back to the other.
        boolean useFront = front ? StringUtils.isNotEmpty(CameraUtils.getCameraName(1)) : !StringUtils.isNotEmpty(CameraUtils.getCameraName(0));
        Trace.logInfo("VideoSender", "start : " + (useFront ? "front" : "back") + width + "x" + height + "@" + fps);
        synchronized (this.captureSizeLock) {
            this.captureWidth = width;
            this.captureHeight = height;
            this.captureFps = fps;
        }

        // On any exception the capturer is disposed and dropped, so setupCapturer must run again
        // before the next start.
        synchronized (this.captureLock) {
            if (this.capturer != null) {
                try {
                    this.capturer.initialize(this.context, this.cameraEventListener, this.switchEventListener, this.cameraListener, useFront);
                    this.capturer.startCapture(width, height, fps);
                } catch (Exception e) {
                    this.capturer.dispose();
                    this.capturer = null;
                    Trace.logError("VideoSender", e.getMessage());
                }
            }

            // Covers both a failed start and a call with no capturer installed; both report false
            // and skip the steps below.
            if (this.capturer == null) {
                if (this.senderCallback != null) {
                    this.senderCallback.onVideoCapturerStarted(false);
                }

                return;
            }
        }

        // Applied only after a successful start: the fps target, the bitrate listener and the
        // statistics clock.
        this.fpsController.setTargetFps(fps);
        BitrateController.getInstance().registerListener(this, true);
        synchronized (this.statsLock) {
            this.lastStatTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public final void stopCapture() {
        Trace.logInfo("VideoSender", "stop");
        // The listener is removed even when there is no capturer.
        BitrateController.getInstance().registerListener(this, false);
        synchronized (this.captureLock) {
            if (this.capturer == null) {
                Trace.logError("VideoSender", "stopSend : capturer is null");
            } else {
                try {
                    this.capturer.stopCapture();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final boolean setRecorder(final long recorder) {
        // Runs on the sender thread and blocks the caller; it returns false after dispose or when
        // the native call throws.
        return this.callAndWait(new Callable<Boolean>() {
            @Override
            public final Boolean call() {
                return VideoSender.this.nativeSender.registerRecording(recorder);
            }
        });
    }

    @Override
    public final boolean isCapturing() {
        return this.capturing.get();
    }

    @Override
    public final void setBitrate(final int bitrate) {
        // Stored under codecLock so the next registerCodec uses it; the native update is posted
        // and is skipped after dispose.
        synchronized (this.codecLock) {
            this.bitrate = bitrate;
            Trace.logInfo("VideoSender", "set bitrate -> " + bitrate);
        }

        this.postToSender(new Runnable() {
            @Override
            public final void run() {
                VideoSender.this.nativeSender.setBitrate(VideoSender.this.nativeSender.nativeHandle, bitrate);
            }
        });
    }

    @Override
    public final void setLocalPreviewMirror(boolean mirrored) {
        this.localPreviewMirror = mirrored;
    }

    @Override
    public final void setTransportMirror(boolean mirrored) {
        this.transportMirror = mirrored;
    }

    @Override
    public final void enableSending(boolean enable) {
        // isCameraOn returns this flag, so encoding and packet output follow enableSending rather
        // than the capturer state.
        synchronized (this.sendLock) {
            Trace.logInfo("VideoSender", " enable sending -> " + enable);
            this.sendEnabled = enable;
        }
    }

    @Override
    public final boolean isCameraOn() {
        synchronized (this.sendLock) {
            return this.sendEnabled;
        }
    }

    @Override
    public final void enableRendering(boolean enable) {
        synchronized (this.renderLock) {
            Trace.logInfo("VideoSender", " enable rending -> " + enable);
            this.renderEnabled = enable;
        }
    }

    /**
     * Gates the preview step of encodeFrame and the snapshot request in takeSnapshot.
     */
    final boolean isRenderEnabled() {
        synchronized (this.renderLock) {
            return this.renderEnabled;
        }
    }

    @Override
    public final void setCaptureOrientation(int orientation) {
        // encodeFrame adds this to the device orientation to get the rotation sent with each
        // frame.
        synchronized (this.codecLock) {
            this.captureOrientation = orientation;
            Trace.logInfo("VideoSender", "set capture orientation->" + orientation);
        }
    }

    @Override
    public final void setLocalUid(long channelId) {
        Trace.logInfo("VideoSender", "setChannelId->" + channelId);
        // Besides storing the id, this binds a renderer that setupRenderer left unbound because
        // the channel id was 0 at that time.
        synchronized (this.channelLock) {
            this.channelId = channelId;
        }

        synchronized (this.rendererLock) {
            if (this.renderer != null && !this.renderer.isAttachedToSession()) {
                this.renderer.attachToSession(channelId);
            }
        }
    }

    private long getChannelId() {
        synchronized (this.channelLock) {
            return this.channelId;
        }
    }

    @Override
    public final void setOrientation(int orientation) {
        synchronized (this.orientationLock) {
            this.deviceOrientation = orientation;
            Trace.logInfo("VideoSender", "device orientation->" + orientation);
        }
    }

    final int getDeviceOrientation() {
        synchronized (this.orientationLock) {
            return this.deviceOrientation;
        }
    }

    final int getCaptureOrientation() {
        synchronized (this.codecLock) {
            return this.captureOrientation;
        }
    }

    /**
     * Blocks the caller until the task has run on the sender thread, so it must not be called from
     * that thread or it would wait on its own queue; with the handler gone it returns at once
     * without running the task.
     */
    private void postAndWait(final Runnable runnable) {
        final CountDownLatch latch = new CountDownLatch(1);
        synchronized (this.handlerLock) {
            if (this.senderHandler == null) {
                return;
            }

            this.senderHandler.post(new Runnable() {
                @Override
                public final void run() {
                    runnable.run();
                    latch.countDown();
                }
            });
        }

        HandlerUtils.awaitUninterruptibly(latch);
    }

    /**
     * Same pattern as postAndWait, but with a result; the local holder lets the posted task write
     * it. An exception from the callable leaves the default false, and a disposed sender also
     * gives false.
     */
    private boolean callAndWait(final Callable<Boolean> callable) {
        final class BooleanContainer {
            public boolean value;
        }

        final BooleanContainer result = new BooleanContainer();
        final CountDownLatch latch = new CountDownLatch(1);
        synchronized (this.handlerLock) {
            if (this.senderHandler == null) {
                return false;
            }

            this.senderHandler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        result.value = callable.call();
                    } catch (Exception ignored) {
                    }

                    latch.countDown();
                }
            });
        }

        HandlerUtils.awaitUninterruptibly(latch);
        return result.value;
    }

    /**
     * Does not wait; returns false after dispose or when Handler.post fails.
     */
    final boolean postToSender(Runnable runnable) {
        synchronized (this.handlerLock) {
            return this.senderHandler != null && this.senderHandler.post(runnable);
        }
    }

    final void updateFramerate() {
        // Sender thread only. For codec type 1 the new framerate is applied by re-registering on
        // the next sent frame, while other types update the running encoder directly.
        this.threadChecker.checkIsOnValidThread();
        int targetFps = this.getTargetFps();
        synchronized (this.codecLock) {
            if (this.codecType == 1) {
                this.codecDirty = true;
            } else {
                this.nativeSender.setFramerate(this.nativeSender.nativeHandle, targetFps);
            }
        }
    }

    /**
     * The lower of the requested fps and the fps seen in the input; for example, 30 requested with
     * the camera delivering 24 gives 24.
     */
    final int getTargetFps() {
        int targetFps;
        synchronized (this.captureSizeLock) {
            targetFps = this.captureFps;
        }

        synchronized (this.inputLock) {
            return Math.min(this.inputFps, targetFps);
        }
    }

    final int registerCodec() {
        // Sender thread only, called from encodeFrame while codecDirty is set. It picks the encode
        // level for the current encode size and passes it to BitrateController before registering.
        this.threadChecker.checkIsOnValidThread();
        int targetFps = this.getTargetFps();
        synchronized (this.codecLock) {
            this.codecType = EncodingPolicy.chooseEncodeLevel(this.context, this.encodeWidth, this.encodeHeight);
            BitrateController.getInstance().setVideoQualityLevel(this.codecType);
            int maxParallelismHint;
            // Performance levels 1 and 2 map to hint 0, levels 3 and 4 to 1, and any other level
            // to 2.
            switch (PerformanceLevel.getLevel()) {
                case 1:
                case 2:
                    maxParallelismHint = 0;
                    break;
                case 3:
                case 4:
                    maxParallelismHint = 1;
                    break;
                default:
                    maxParallelismHint = 2;
                    break;
            }

            // Layered parameters are built only for codec type 1 with a protocol version above 0;
            // otherwise the parameter string stays empty and frameFlags keeps its previous value.
            String codecParams = "";
            if (this.protocolVersion > 0 && this.codecType == 1) {
                this.frameFlags = 1;
                EncoderParams config = new EncoderParams();
                config.temporalLayerNum = 4;
                config.intraPeriod = 16;
                config.numRefFrame = -1;
                // Frame skipping needs live mode and a resolution level of 4 or higher.
                config.frameSkip = this.frameSkip && EncodingPolicy.getResolutionLevel(this.encodeWidth, this.encodeHeight) >= 4;
                codecParams = config.toJson();
            }

            BitrateRange qualityConfig = BitrateController.getInstance().getVideoBitrateRange();
            // An unset bitrate takes the initial value, and any value below the minimum is raised
            // to it; with init 600 and min 200, 0 becomes 600 and 150 becomes 200. The field keeps
            // the adjusted value.
            this.bitrate = this.bitrate == 0 ? qualityConfig.init : this.bitrate;
            if (this.bitrate < qualityConfig.min) {
                this.bitrate = qualityConfig.min;
            }

            // Returns the native result; encodeFrame treats 0 as success.
            return this.nativeSender.registerSendCodec(this.nativeSender.nativeHandle, this.codecType, this.encodeWidth, this.encodeHeight, targetFps, this.bitrate, 5242880, maxParallelismHint, codecParams);
        }
    }

    final int acquireBuffer() {
        // Hands out the first free slot of the two, or -1 when both are taken; the slot stays
        // taken until releaseBuffer.
        synchronized (this.bufferLock) {
            int index = -1;
            for (int i = 0; i < 2; i++) {
                if (this.bufferFree[i]) {
                    this.bufferFree[i] = false;
                    index = i;
                    break;
                }
            }

            return index;
        }
    }

    final void releaseBuffer(int index) {
        synchronized (this.bufferLock) {
            // Out-of-range indexes, -1 included, are ignored.
            if (index >= 0 && index < 2) {
                this.bufferFree[index] = true;
            }
        }
    }

    @Override
    public final int onEncoded(ByteBuffer data, int size, int width, int height, byte colorSpace, byte flags, long timestampNs, long encodeTime, int rotation) {
        // Called by the native sender on the sender thread; the encoded bytes are copied out of
        // the ByteBuffer before anything else uses them.
        this.threadChecker.checkIsOnValidThread();
        // The buffer only grows, so frames of equal or smaller size reuse it.
        if (this.encodedBuffer == null || this.encodedBuffer.length < size) {
            this.encodedBuffer = new byte[size];
        }

        // Reads bytes 0 to size - 1 whatever the buffer's previous position and limit were.
        data.rewind();
        data.limit(size);
        data.get(this.encodedBuffer, 0, size);
        this.encodedFrame.width = width;
        this.encodedFrame.height = height;
        this.encodedFrame.dataLen = size;
        this.encodedFrame.data = this.encodedBuffer;
        this.encodedFrame.colorSpace = colorSpace;
        this.encodedFrame.flags = flags;
        this.encodedFrame.timestampNs = timestampNs;
        this.encodedFrame.rotation = rotation;
        long now = SystemClock.elapsedRealtime();
        // With sending off, the frame is not packed or sent, but it still counts toward latency
        // tracking below.
        if (this.isCameraOn()) {
            this.threadChecker.checkIsOnValidThread();
            if (this.encodedFrame.colorSpace == 1) {
                // The byte wraps from 127 back to 0, so successive values run 1 to 126, then 0, 1
                // and so on.
                ++this.packetIndex;
                if (this.packetIndex == 127) {
                    this.packetIndex = 0;
                }
            }

            this.encodedFrame.format = this.packetIndex;
            // The header's trailing int carries the flags set by registerCodec.
            this.encodedFrame.length = this.frameFlags;
            this.encodedFrame.keyFrame = false;
            // A frame is a key frame when colorSpace is 1, or when the protocol version is above
            // 0, frameFlags bit 1 is set and the frame's flags are 0 or 1.
            if (this.encodedFrame.colorSpace == 1 || this.protocolVersion > 0 && (this.frameFlags & 1) != 0 && (this.encodedFrame.flags == 0 || this.encodedFrame.flags == 1)) {
                this.encodedFrame.keyFrame = true;
            }

            // 24 bytes covers the largest header written below; version 0 needs only 20.
            if (this.packetBuffer == null || this.packetBuffer.length < this.encodedFrame.dataLen + 24) {
                this.packetBuffer = new byte[this.encodedFrame.dataLen + 24];
            }

            PacketUnpacker.PacketBuffer framePacker = this.packer;
            VideoFrameInfo frameInfo = this.encodedFrame;
            byte[] out = this.packetBuffer;
            int result;
            switch (this.protocolVersion) {
                // Version 0 header, 20 bytes: data length, timestamp, then width and height as
                // ints, followed by the payload.
                case 0: {
                    int required = 20 + frameInfo.dataLen;
                    if (framePacker.buffer.length < required) {
                        framePacker.buffer = new byte[required];
                    }

                    framePacker.writer.wrap(framePacker.buffer);
                    framePacker.writer.putInt(frameInfo.dataLen).putLong(frameInfo.timestampNs);
                    framePacker.writer.putInt(frameInfo.width).putInt(frameInfo.height);
                    framePacker.writer.putBytes(frameInfo.data, frameInfo.dataLen);
                    result = framePacker.writer.copyTo(out);
                    break;
                }
                // Version 1 header, 24 bytes: header length 24, timestamp, 16-bit width and
                // height, sequence byte, colorSpace, flags, a zero byte and the frameFlags int,
                // followed by the payload.
                case 1: {
                    int required = frameInfo.dataLen + 24;
                    if (framePacker.buffer.length < required) {
                        framePacker.buffer = new byte[required];
                    }

                    framePacker.writer.wrap(framePacker.buffer);
                    framePacker.writer.putInt(24).putLong(frameInfo.timestampNs);
                    framePacker.writer.putShort((short) frameInfo.width).putShort((short) frameInfo.height);
                    framePacker.writer.putByte(frameInfo.format).putByte(frameInfo.colorSpace);
                    framePacker.writer.putByte(frameInfo.flags).putByte((byte) 0);
                    framePacker.writer.putInt(frameInfo.length);
                    framePacker.writer.putBytes(frameInfo.data, frameInfo.dataLen);
                    result = framePacker.writer.copyTo(out);
                    break;
                }
                // Version 2 matches version 1 except that the zero byte carries the rotation as a
                // quarter-turn index.
                case 2: {
                    int required = frameInfo.dataLen + 24;
                    if (framePacker.buffer.length < required) {
                        framePacker.buffer = new byte[required];
                    }

                    framePacker.writer.wrap(framePacker.buffer);
                    framePacker.writer.putInt(24).putLong(frameInfo.timestampNs);
                    framePacker.writer.putShort((short) frameInfo.width).putShort((short) frameInfo.height);
                    framePacker.writer.putByte(frameInfo.format).putByte(frameInfo.colorSpace);
                    framePacker.writer.putByte(frameInfo.flags);
                    int rotationIndex;
                    // 0 and 360 map to 0, 90 to 1, 180 to 2 and 270 to 3; any other angle is sent
                    // as 0.
                    switch (frameInfo.rotation) {
                        case 0:
                        case 360:
                            rotationIndex = 0;
                            break;
                        case 90:
                            rotationIndex = 1;
                            break;
                        case 180:
                            rotationIndex = 2;
                            break;
                        case 270:
                            rotationIndex = 3;
                            break;
                        default:
                            rotationIndex = 0;
                            break;
                    }

                    framePacker.writer.putByte((byte) rotationIndex);
                    framePacker.writer.putInt(frameInfo.length);
                    framePacker.writer.putBytes(frameInfo.data, frameInfo.dataLen);
                    result = framePacker.writer.copyTo(out);
                    break;
                }
                default:
                    // Any other version gives -1 as the packet length.
                    result = -1;
                    break;
            }

            int packetLength = result;
            if (this.transport != null) {
                // Key frames go to the sink with priority value 2 and others with 0; sentCount
                // counts only frames that reached a sink.
                this.transport.onRemoteFrame(this.packetBuffer, packetLength, this.encodedFrame.keyFrame ? 2 : 0);
                ++this.sentCount;
            }
        }

        // The short-circuit means frameCounter advances only while fewer than 10 lines have been
        // logged, so the logged calls are the 1st, 26th, 51st and so on of those made during
        // tracking.
        if (this.trackedFrames.get() < 10 && this.frameCounter++ % 25 == 0) {
            long sendDone = SystemClock.elapsedRealtime();
            // The timestamp is relative to EngineGlobals.startTime, so subtracting both from the
            // clock gives the time from capture to send.
            long delay = sendDone - timestampNs - EngineGlobals.startTime;
            Trace.logInfo("VideoSender", "tracking frame to send:" + delay + " encTime:" + encodeTime + " sendTime:" + (sendDone - now) + " keyFrame:" + (colorSpace == 1));
            this.trackedFrames.incrementAndGet();
        }

        return 0;
    }

    @Override
    public final void onFpsReported(int fps) {
        // Renderer events are forwarded with the channel id when a callback is set.
        if (this.senderCallback != null) {
            this.senderCallback.onVideoFpsReported(this.getChannelId(), fps);
        }
    }

    @Override
    public final void onFirstFrameRendered() {
        if (this.senderCallback != null) {
            this.senderCallback.onFirstVideoFrameRendered(this.getChannelId());
        }
    }

    @Override
    public final void onFrameResolutionChanged(int width, int height, int rotation) {
        if (this.senderCallback != null) {
            this.senderCallback.onVideoFrameResolutionChanged(this.getChannelId(), width, height, rotation);
        }
    }

    @Override
    public final void onSnapshotResult(long timestamp, boolean success, String msg) {
        // Result of a snapshot requested by takeSnapshot, delivered by the SnapshotSaver set up in
        // the constructor.
        if (this.senderCallback != null) {
            this.senderCallback.onTakeSnapshotResult(this.getChannelId(), success, msg);
        }
    }

    @Override
    public final void setResolution(int width, int height, int fps) {
        boolean fpsChanged;
        Trace.logInfo("VideoSender", "setVideoProfile " + width + "x" + height + "@" + fps);
        // Both locks are held while the capturer changes format, which fixes the order:
        // captureSizeLock first, then captureLock.
        synchronized (this.captureSizeLock) {
            synchronized (this.captureLock) {
                if (this.capturer == null) {
                    Trace.logError("VideoSender", "changeCaptureFormat : Capturer is null!");
                } else {
                    this.capturer.changeCaptureFormat(width, height, fps);
                }
            }

            // Compared before the fields are overwritten.
            fpsChanged = fps != this.captureFps;
            this.captureWidth = width;
            this.captureHeight = height;
            this.captureFps = fps;
        }

        this.fpsController.setTargetFps(fps);
        // updateFramerate must run on the sender thread, so it is posted rather than called here.
        if (fpsChanged) {
            this.postToSender(new Runnable() {
                @Override
                public final void run() {
                    VideoSender.this.updateFramerate();
                }
            });
        }

        // Restarting the statistics schedule and the latency tracking makes the new format show up
        // in the logs at the shortest interval.
        synchronized (this.statsLock) {
            this.reportInterval = 1;
        }

        this.resetTrackedFrames();
    }

    @Override
    public final void requestKeyFrame() {
        // Posted to the sender thread and skipped after dispose.
        this.postToSender(new Runnable() {
            @Override
            public final void run() {
                VideoSender.this.nativeSender.requestKeyFrame(VideoSender.this.nativeSender.nativeHandle);
            }
        });
    }

    @Override
    public final void setProtocolVersion(int ver) {
        // Takes effect at the next registerCodec and the next encoded packet.
        synchronized (this.codecLock) {
            Trace.logInfo("VideoSender", "set protocol ver -> " + ver);
            this.protocolVersion = ver;
        }
    }

    @Override
    public final void setLiveMode(boolean skip) {
        // Read only by registerCodec, so it applies at the next codec registration.
        synchronized (this.codecLock) {
            Trace.logInfo("VideoSender", "set codec frame skip -> " + skip);
            this.frameSkip = skip;
        }
    }

    @Override
    public final void setVideoFormat(int format) {
        synchronized (this.codecLock) {
            // Only a real change marks the codec for re-registration; the log line is written
            // either way.
            if (this.videoFormat != format) {
                this.videoFormat = format;
                this.codecDirty = true;
            }
            Trace.logInfo("VideoSender", "set format -> " + format);
        }
    }

    @Override
    public final void setFixedCropRatio(int ratio) {
        synchronized (this.codecLock) {
            // An unchanged ratio returns early, so the crop is not recomputed.
            if (this.cropRatio == ratio) {
                return;
            }
            this.cropRatio = ratio;
            this.cropChanged = true;
            Trace.logInfo("VideoSender", "set fixed crop ratio : " + this.cropRatio);
        }
    }

    @Override
    public final boolean setupRenderer(final IVideoRender newRenderer, boolean mirrored, int scalingType) {
        Trace.logInfo("VideoSender", "setup renderer");
        // Returns false once the sender has been disposed.
        synchronized (this.handlerLock) {
            if (this.senderHandler == null) {
                Trace.logInfo("VideoSender", "setup renderer error, sender thread is null");
                return false;
            }
        }

        synchronized (this.rendererLock) {
            if (newRenderer != null) {
                // An already-attached renderer is accepted only when a renderer is already set and
                // the new one is attached to this channel; then only its display settings are
                // refreshed and the native wiring is left as it is.
                if (newRenderer.isAttachedToSession()) {
                    if (this.renderer == null) {
                        Trace.logInfo("VideoSender", "setup renderer error: the renderer already attached a user");
                        throw new RuntimeException("the renderer already attached a user");
                    }

                    if (newRenderer.getAttachedSession() != this.getChannelId()) {
                        Trace.logInfo("VideoSender", "setup renderer error: a renderer already exists");
                        throw new RuntimeException("A renderer already exists");
                    }

                    if (!newRenderer.isExternalRender()) {
                        SurfaceViewRender render = (SurfaceViewRender) newRenderer;
                        render.setMirror(mirrored);
                        render.setScalingType(DisplayUtils.getScalingType(scalingType));
                        render.requestLayout();
                    }

                    Trace.logInfo("VideoSender", "setup renderer done");
                    return true;
                }

                // With no channel set yet (0), binding is skipped. setLocalUid binds the renderer
                // later.
                if (this.getChannelId() != 0L && !newRenderer.attachToSession(this.getChannelId())) {
                    Trace.logError("VideoSender", this.getChannelId(), "try attachToSession id error");
                    return false;
                }

                // A different renderer replaces the current one. An external renderer must
                // initialize first, and the old one is released only after that succeeds; a
                // surface renderer releases the old one first and is then bound to eglContext with
                // this object receiving its events.
                if (newRenderer != this.renderer) {
                    if (newRenderer.isExternalRender()) {
                        if (!newRenderer.initialize()) {
                            Trace.logError("VideoSender", this.getChannelId(), "renderer init error");
                            return false;
                        }

                        if (this.renderer != null) {
                            this.renderer.release();
                            this.renderer = null;
                        }
                    } else {
                        if (this.renderer != null) {
                            this.renderer.release();
                            this.renderer = null;
                        }

                        ((SurfaceViewRender) newRenderer).init(this.eglContext, this);
                        ((SurfaceViewRender) newRenderer).setMirror(mirrored);
                        ((SurfaceViewRender) newRenderer).setScalingType(DisplayUtils.getScalingType(scalingType));
                        ((SurfaceViewRender) newRenderer).requestLayout();
                    }

                    this.renderer = newRenderer;
                } else {
                    // The same renderer again: an external one needs nothing, and a surface one
                    // only gets the new mirror and scaling settings.
                    if (newRenderer.isExternalRender()) {
                        Trace.logInfo("VideoSender", "setup renderer done");
                        return true;
                    }

                    ((SurfaceViewRender) this.renderer).setMirror(mirrored);
                    ((SurfaceViewRender) this.renderer).setScalingType(DisplayUtils.getScalingType(scalingType));
                    ((SurfaceViewRender) this.renderer).requestLayout();
                }
            }
        }

        // The native wiring runs on the sender thread while holding rendererLock, so it cannot
        // interleave with the renderer release in dispose.
        this.postAndWait(new Runnable() {
            @Override
            public final void run() {
                synchronized (VideoSender.this.rendererLock) {
                    // A null renderer detaches the native renderer and releases both the Java and
                    // the native renderer objects.
                    if (newRenderer == null) {
                        VideoSender.this.nativeSender.setRender(0L);
                        if (VideoSender.this.renderer != null) {
                            VideoSender.this.renderer.release();
                            VideoSender.this.renderer = null;
                        }

                        if (VideoSender.this.nativeRenderer != null) {
                            VideoSender.this.nativeRenderer.dispose();
                            VideoSender.this.nativeRenderer = null;
                        }
                    }

                    // A new native wrapper is made on every call while a renderer exists; the old
                    // one is freed first.
                    if (VideoSender.this.renderer != null) {
                        if (VideoSender.this.nativeRenderer != null) {
                            VideoSender.this.nativeRenderer.dispose();
                        }
                        VideoSender.this.nativeRenderer = new NativeVideoRenderer(VideoSender.this.renderer);
                        VideoSender.this.nativeSender.setRender(VideoSender.this.nativeRenderer.nativeRenderer);
                    }

                    Trace.logError("VideoSender", VideoSender.this.getChannelId(), "setup renderer on sender thread done");
                }
            }
        });
        return true;
    }

    @Override
    public final boolean isLocalPreviewMirror() {
        return this.localPreviewMirror;
    }

    @Override
    public final boolean isTransportMirror() {
        return this.transportMirror;
    }

    @Override
    public final VideoFormat getCaptureFormat() {
        // Returns the requested capture values, not the size of the frames actually arriving.
        synchronized (this.captureSizeLock) {
            return new VideoFormat(this.captureWidth, this.captureHeight, this.captureFps);
        }
    }

    @Override
    public final VideoFormat getEncodeFormat() {
        int width = 0;
        int height = 0;
        synchronized (this.codecLock) {
            // Prefers the encode size once both sides are non-zero and otherwise falls back to the
            // requested capture size; the fps comes from the controller's output rate.
            if (this.encodeWidth * this.encodeHeight > 0) {
                width = this.encodeWidth;
                height = this.encodeHeight;
            }
        }

        if (width * height == 0) {
            synchronized (this.captureSizeLock) {
                width = this.captureWidth;
                height = this.captureHeight;
            }
        }

        int fps = this.fpsController.getOutputFps();
        return new VideoFormat(width, height, fps);
    }

    @Override
    public final void setFrameFilterEnabled(boolean enable) {
        Trace.logInfo("VideoSender", "set frame filter " + enable);
        this.frameFilterEnabled.set(enable);
    }

    @Override
    public final int setFrameFilterFormat(int format) {
        Trace.logInfo("VideoSender", "set frame filter format " + format);
        // Only formats 1 and 13 are accepted; any other value returns -1 and leaves the setting
        // unchanged.
        if (format != 1 && format != 13) {
            return -1;
        }
        this.frameFilterFormat.set(format);
        return 0;
    }

    @Override
    public final int getFrameFilterFormat() {
        return this.frameFilterFormat.get();
    }

    @Override
    public final boolean isFrameFilterEnabled() {
        return this.frameFilterEnabled.get();
    }

    private void resetTrackedFrames() {
        this.trackedFrames.set(0);
    }

    @Override
    public final void resetCodec() {
        synchronized (this.codecLock) {
            // Marks the codec dirty only when the level EncodingPolicy would pick now differs from
            // the registered one, so an unchanged level avoids a re-registration.
            if (this.codecType != EncodingPolicy.chooseEncodeLevel(this.context, this.encodeWidth, this.encodeHeight)) {
                this.codecDirty = true;
                Trace.logInfo("VideoSender", "reset video codec");
            }
        }

        this.resetTrackedFrames();
    }

    @Override
    public final boolean takeSnapshot() {
        // True only means the request was posted; the outcome arrives later through
        // onSnapshotResult. It returns false with rendering off or after dispose.
        return this.isRenderEnabled() && this.postToSender(new Runnable() {
            @Override
            public final void run() {
                VideoSender.this.nativeSender.takeSnapshot();
            }
        });
    }

    @Override
    public final boolean isHardwareEncoding() {
        synchronized (this.codecLock) {
            // Reflects the level chosen by the most recent registerCodec.
            return EncodingPolicy.isHardwareLevel(this.codecType);
        }
    }

    // Runs on the sender thread: crops, filters, encodes and renders one captured frame.
    final void encodeFrame(int index, int dataLen, int width, int height, int format, int fps, int rotation, boolean front, long timestamp) {
        // Sender thread only. The slot index comes from acquireBuffer, and every path out of this
        // method frees it.
        this.threadChecker.checkIsOnValidThread();
        // captureTime uses the engine start as its base, the same base onEncoded subtracts for its
        // latency logs.
        long captureTime = timestamp - EngineGlobals.startTime;
        byte[] data = this.frameBuffers[index];
        FpsController controller = this.fpsController;
        long now = SystemClock.elapsedRealtime();
        // Shifts the 90-entry history one place so that index 0 holds the newest arrival; the
        // first frame writes slot 0 without a shift.
        if (controller.timestamps[0] != 0L) {
            System.arraycopy(controller.timestamps, 0, controller.timestamps, 1, 89);
        }
        controller.timestamps[0] = now;
        controller.update(now);
        // A frame dropped for fps still frees its slot at the end of the method.
        if (this.fpsController.shouldDrop()) {
            synchronized (this.statsLock) {
                ++this.dropByFpsCount;
            }
        } else {
            int nativeFormat;
            // Maps the camera's format codes to native ones: 17 to 13, 20 to 9 and any other code
            // to 0.
            switch (format) {
                case 17:
                    nativeFormat = 13;
                    break;
                case 20:
                    nativeFormat = 9;
                    break;
                default:
                    nativeFormat = 0;
                    break;
            }

            int deviceRotation = this.getDeviceOrientation();
            int captureRotation = this.getCaptureOrientation();
            boolean inputChanged = false;
            boolean fpsChanged = false;
            // A change in input size or rotation forces a new crop, and a change in input fps may
            // update the encoder framerate further down.
            synchronized (this.inputLock) {
                if (this.inputWidth != width || this.inputHeight != height || this.inputRotation != rotation) {
                    this.inputWidth = width;
                    this.inputHeight = height;
                    this.inputRotation = rotation;
                    inputChanged = true;
                }
                if (this.inputFps != fps) {
                    this.inputFps = fps;
                    fpsChanged = true;
                }
            }

            // Front frames subtract the device orientation and back frames add it; a front frame
            // at 270 with the device at 90 gives 180, and a back frame at 90 with the device at 90
            // also gives 180.
            int frameRotation = front ? (rotation + 360 - deviceRotation) % 360 : (deviceRotation + rotation) % 360;
            // Mirroring applies to front frames only. mirrorBoth means preview and transport both
            // mirror, which is done once in the native capture step; mirrorDiffers means only one
            // of them does, which is handled later for each output.
            boolean renderMirror = front && this.localPreviewMirror;
            boolean encodeMirror = front && this.transportMirror;
            boolean mirrorBoth = renderMirror && encodeMirror;
            boolean mirrorDiffers = renderMirror != encodeMirror;
            boolean filterEnabled = this.frameFilterEnabled.get();
            int filterFormat = this.frameFilterFormat.get();
            synchronized (this.codecLock) {
                // A pending crop ratio change forces the crop to be recomputed even when the input
                // is unchanged.
                if (this.cropChanged) {
                    inputChanged = true;
                }
            }

            int extraRotation = 0;
            if (inputChanged) {
                this.cropWidth = this.inputWidth;
                this.cropHeight = this.inputHeight;
                int srcWidth = this.cropWidth;
                int srcHeight = this.cropHeight;
                int ratioWidth = 0;
                int ratioHeight = 0;
                if (this.cropRatio == 0) {
                    this.cropWidth = srcWidth;
                    this.cropHeight = srcHeight;
                } else {
                    // Works on half sizes so that doubling at the end keeps both sides even.
                    // Height at least equal to width selects the portrait form of the ratio, for
                    // example 9:16 instead of 16:9.
                    int halfWidth = srcWidth / 2;
                    int halfHeight = srcHeight / 2;
                    boolean portrait = halfHeight >= halfWidth;
                    switch (this.cropRatio) {
                        case 1:
                            ratioHeight = portrait ? 16 : 9;
                            ratioWidth = portrait ? 9 : 16;
                            break;
                        case 2:
                            ratioHeight = portrait ? 4 : 3;
                            ratioWidth = portrait ? 3 : 4;
                            break;
                        case 3:
                            ratioHeight = portrait ? 3 : 2;
                            ratioWidth = portrait ? 2 : 3;
                            break;
                        case 4:
                            ratioHeight = 1;
                            ratioWidth = 1;
                            break;
                        case 5:
                            ratioHeight = portrait ? 16 : 10;
                            ratioWidth = portrait ? 10 : 16;
                            break;
                        default:
                            ratioWidth = 0;
                            ratioHeight = 0;
                            break;
                    }

                    // Fits the largest whole multiple of the ratio inside the frame. For 1280x720
                    // at ratio 2 the halves are 640x360, landscape gives 4:3, the units are 640/4
                    // = 160 and 360/3 = 120, the minimum 120 gives halves of 480x360, and the crop
                    // is 960x720.
                    if (ratioHeight * ratioWidth != 0) {
                        int unitsWide = halfWidth / ratioWidth;
                        int unitsHigh = halfHeight / ratioHeight;
                        halfWidth = ratioWidth * Math.min(unitsHigh, unitsWide);
                        halfHeight = ratioHeight * Math.min(unitsHigh, unitsWide);
                    }

                    // With ratio 0 for an unknown value, the halves are doubled unchanged, which
                    // only rounds odd sides down to even.
                    this.cropWidth = halfWidth << 1;
                    this.cropHeight = halfHeight << 1;
                    // A frame too small for a single ratio unit falls back to the full source size
                    // and is logged as 1:1.
                    if (this.cropWidth * this.cropHeight == 0) {
                        this.cropWidth = srcWidth;
                        this.cropHeight = srcHeight;
                        ratioHeight = 1;
                        ratioWidth = 1;
                    }
                }

                Trace.logInfo("VideoSender", "video crop size (" + srcWidth + "x" + srcHeight + "->" + this.cropWidth + "x" + this.cropHeight + "@" + ratioWidth + ":" + ratioHeight + ")");
                // cropChanged is cleared here on the sender thread. A later setFixedCropRatio with a
                // new ratio sets it again and forces a recompute on the next frame.
                this.cropChanged = false;
            }

            // Quarter-turn frames get an extra turn: 90 when both outputs mirror, 270 otherwise.
            if (frameRotation == 90 || frameRotation == 270) {
                extraRotation = mirrorBoth ? 90 : 270;
            }

            int outWidth = this.cropWidth;
            int outHeight = this.cropHeight;
            // Sized for a square of the longer side so the buffer fits the crop in either
            // orientation.
            int maxSide = Math.max(outWidth, outHeight);
            int bufferSize = DisplayUtils.getYuvFrameSize(filterFormat, maxSide, maxSide);
            // The buffers only grow and are replaced together, so both always have the same size.
            if (this.cropBuffer == null || bufferSize > this.cropBuffer.length) {
                this.cropBuffer = new byte[bufferSize];
                this.cropBufferMirror = new byte[bufferSize];
            }

            VideoNative sender = this.nativeSender;
            // Rotation passed to the native step; the remaining frameRot below then comes to 90
            // for every quarter-turn frame and to 0 otherwise. For example, frameRotation 270
            // unmirrored gives extra 270, native rotation 180 and frameRot (360 - 270) % 360 = 90.
            int nativeRotation = (frameRotation + extraRotation) % 360;
            // The filter buffer is handed over only when filtering is on.
            byte[] filterBuffer = filterEnabled ? this.cropBuffer : null;
            // 0 means the native capture step succeeded; any other result skips filtering,
            // encoding and preview for this frame.
            if (sender.onFrameCaptured(sender.nativeHandle, data, dataLen, nativeFormat, width, height, nativeRotation, mirrorBoth, outWidth, outHeight, filterBuffer, filterFormat) == 0) {
                // Reported once for the life of this sender.
                if (!this.firstFrameReported && this.senderCallback != null) {
                    this.senderCallback.onFirstVideoFrameAvailable(this.channelId);
                    this.firstFrameReported = true;
                    Trace.logInfo("VideoSender", this.channelId, "report first frame available.");
                }

                // frameLen is the full buffer size, not the size of the crop.
                int frameLen = bufferSize;
                int frameWidth = outWidth;
                int frameHeight = outHeight;
                int frameRot = mirrorBoth ? extraRotation : (360 - extraRotation) % 360;
                boolean mirrorSingle = mirrorDiffers;
                boolean mirrorDual = false;
                int frameFormat = filterEnabled ? filterFormat : 1;
                if (filterEnabled) {
                    if (this.senderCallback != null) {
                        this.frame.data = this.cropBuffer;
                        this.frame.dataMirror = this.cropBufferMirror;
                        this.frame.dualInput = false;
                        this.frame.width = frameWidth;
                        this.frame.height = frameHeight;
                        this.frame.dataLen = frameLen;
                        this.frame.rotation = frameRot;
                        this.frame.format = frameFormat;
                        // The callback may change size, rotation, format and dualInput in place,
                        // and its return value says whether it filtered the frame. The second
                        // argument tells it whether one output needs a mirror the other lacks.
                        boolean filtered = this.senderCallback.onFrame(this.frame, mirrorDiffers);
                        if (!this.firstFilterReported) {
                            this.firstFilterReported = true;
                            Trace.logInfo("VideoSender", this.channelId, "report first frame filter[maybeDualInput: " + mirrorDiffers + ", dualInput:" + this.frame.dualInput + "]");
                        }

                        // When dualInput is set, the callback filled both buffers and the mirror
                        // buffer is passed along; otherwise it is left out and mirrorSingle is
                        // set.
                        if (filtered) {
                            int filteredLen = this.frame.dataLen;
                            frameWidth = this.frame.width;
                            frameHeight = this.frame.height;
                            frameRot = this.frame.rotation;
                            mirrorDual = this.frame.dualInput;
                            mirrorSingle = !this.frame.dualInput;
                            int filteredFormat = this.frame.format;
                            filtered = this.nativeSender.processFilteredFrame(this.cropBuffer, mirrorSingle ? null : this.cropBufferMirror, filteredFormat, filteredLen, frameWidth, frameHeight, false, frameRot) == 0;
                        }

                        // A frame the callback did not filter, or one the native step rejects, is
                        // dropped: its slot is freed and nothing is encoded or rendered.
                        if (!filtered) {
                            this.releaseBuffer(index);
                            return;
                        }
                    }
                } else if (this.nativeSender.processFilteredFrame(null, null, 0, 0, 0, 0, true, frameRot) != 0) {
                    this.releaseBuffer(index);
                    return;
                }

                boolean codecChanged = false;
                // sendRotation combines the settings from setCaptureOrientation and setOrientation.
                // encodeRotation is its inverse: for example, 90 + 180 = 270 to send, and 90 to
                // encode.
                int sendRotation = (captureRotation + deviceRotation) % 360;
                // With a capture orientation of 90 and a device orientation of 180, sendRotation
                // is 270 and encodeRotation is 90.
                int encodeRotation = (360 - sendRotation) % 360;
                int encWidth = frameWidth;
                int encHeight = frameHeight;
                // A quarter-turn total swaps the encode sides: a 1280x720 frame with frameRot 90
                // and sendRotation 0 is encoded as 720x1280.
                int totalRotation = (frameRot + sendRotation) % 360;
                if (totalRotation == 90 || totalRotation == 270) {
                    encWidth = frameHeight;
                    encHeight = frameWidth;
                }

                synchronized (this.codecLock) {
                    // Compared and updated under codecLock because getEncodeFormat and resetCodec
                    // read these fields from other threads.
                    if (this.encodeWidth != encWidth || this.encodeHeight != encHeight) {
                        this.codecDirty = true;
                        this.encodeWidth = encWidth;
                        this.encodeHeight = encHeight;
                        BitrateController.getInstance().setVideoSize(this.encodeWidth, this.encodeHeight);
                    }
                    if (this.codecDirty) {
                        codecChanged = true;
                    }
                }

                // Registration, framerate updates and encoding happen only while sending is on;
                // with sending off, codecDirty stays set for later.
                if (this.isCameraOn()) {
                    if (codecChanged) {
                        // A failed hardware registration switches EncodingPolicy to software for
                        // all later choices and retries once; codecDirty is cleared even when the
                        // retry also fails.
                        if (this.registerCodec() != 0 && this.isHardwareEncoding()) {
                            Trace.logError("VideoSender", "register codec failed, fallback to sw!");
                            EncodingPolicy.applyEncoderMode(false);
                            EncodingPolicy.forceHardwareCodec.set(false);
                            if (this.registerCodec() != 0) {
                                Trace.logError("VideoSender", "register codec failed again!");
                            }
                        }

                        synchronized (this.codecLock) {
                            this.codecDirty = false;
                        }
                    } else if (fpsChanged) {
                        // Reached only when the codec was not re-registered, since a registration
                        // already uses the current target fps.
                        this.updateFramerate();
                    }

                    // The first two frames handled while sending is on are not encoded, although
                    // the codec is still registered for them.
                    if (this.skipFrames <= 0) {
                        // A per-output mirror is applied only when the transport mirrors and the
                        // preview does not; mirrorSingle or mirrorDual, set by the filter or
                        // single by default, picks the one-buffer or two-buffer path.
                        boolean mirrorSingleEncode = encodeMirror && mirrorDiffers && mirrorSingle;
                        boolean mirrorDualEncode = encodeMirror && mirrorDiffers && mirrorDual;
                        VideoNative encoder = this.nativeSender;
                        encoder.encodeCaptureFrame(encoder.nativeHandle, mirrorDualEncode, captureTime, sendRotation, encodeRotation, mirrorSingleEncode);
                    } else {
                        --this.skipFrames;
                    }
                }

                if (this.isRenderEnabled()) {
                    // Reverses the display rotation plus the device orientation: a display at 90
                    // with the device at 0 gives 270.
                    int renderRotation = (360 - (DisplayUtils.getDisplayRotation(this.context) + deviceRotation) % 360) % 360;
                    // Mirrors the preview alone only when the preview mirrors and the transport
                    // does not.
                    boolean mirrorSingleRender = renderMirror && mirrorDiffers && mirrorSingle;
                    boolean mirrorDualRender = renderMirror && mirrorDiffers && mirrorDual;
                    VideoNative previewer = this.nativeSender;
                    previewer.renderCaptureFrame(previewer.nativeHandle, mirrorDualRender, renderRotation, mirrorSingleRender);
                }
            }
        }

        // Shared exit for dropped and fully handled frames; the early returns above free the slot
        // themselves.
        this.releaseBuffer(index);
    }

    // Logs camera and fps statistics; the interval doubles every second report.
    final void reportCaptureStats() {
        synchronized (this.statsLock) {
            long elapsed = SystemClock.elapsedRealtime() - this.lastStatTime;
            // The period is 20 s times reportInterval, so reports fall due after 20, 20, 40, 40,
            // 60, 60 s and so on; elapsed is at least 20000 ms here, so the division below is safe
            // from zero.
            if (elapsed >= 20000 * this.reportInterval) {
                int requestFps;
                synchronized (this.captureSizeLock) {
                    requestFps = this.captureFps;
                }

                // Rounded to the nearest whole fps: 590 frames over 20000 ms gives (590000 +
                // 10000) / 20000 = 30.
                int cameraFps = (int) ((this.cameraInputCount * 1000L + elapsed / 2L) / elapsed);
                FpsController controller = this.fpsController;
                // Refreshes the controller's rates before they are read; its input rate is rounded
                // by adding 0.5 before truncation.
                controller.update(SystemClock.elapsedRealtime());
                int controllerIn = (int) (controller.inputFps + 0.5F);
                int controllerOut = this.fpsController.getOutputFps();
                Trace.logInfo("VideoSender", "Camera input:" + this.cameraInputCount + ", dropByBuffer:" + this.dropByBufferCount + ", dropByFPS:" + this.dropByFpsCount);
                Trace.logInfo("VideoSender", "Camera Fps:" + cameraFps + ", Controller In:" + controllerIn + ", Controller Out:" + controllerOut);
                Trace.logInfo("VideoSender", "Request Fps:" + requestFps + ", Target Fps:" + this.getTargetFps());
                // reportCount is never reset, while setResolution sets reportInterval back to 1.
                if (++this.reportCount % 2 == 0) {
                    ++this.reportInterval;
                }

                // The counters restart at zero together with the clock, so each report covers one
                // period only.
                this.cameraInputCount = 0L;
                this.dropByFpsCount = 0L;
                this.dropByBufferCount = 0L;
                this.lastStatTime = SystemClock.elapsedRealtime();
            }
        }
    }
}
