/*
 * Stand-in for the native video engine (libnrtc_engine): the native methods of VideoNative, run
 * as a Robolectric shadow. Captured frames are cropped, converted to I420, mirrored and rotated
 * as asked; the "codec" passes the I420 frame through as the payload, with a key frame first, on
 * request and every KEY_FRAME_INTERVAL frames, at the frame rate it is set to; the receiving side
 * "decodes" the payload back into an I420Buffer for the attached renderer. Snapshots convert the
 * last frame to RGB 565. Frames of a user being recorded go to the recorder stand-in.
 */
package nrtc.stubs;

import com.netease.nrtc.video.FrameEncodedCallback;
import com.netease.nrtc.video.ISnapshooter;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.render.I420Buffer;
import com.netease.nrtc.video.render.IVideoRender;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(VideoNative.class)
public class ShadowVideoNative {
    static final int KEY_FRAME_INTERVAL = 30;
    static final int FORMAT_I420 = 1;
    static final int FORMAT_NV21 = 13;

    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Engine> engines = new ConcurrentHashMap<>();
    /** Renderers by their native handle, and the frames handed to them by frame handle. */
    static final Map<Long, IVideoRender> renderers = new ConcurrentHashMap<>();
    static final Map<Long, Frame> frames = new ConcurrentHashMap<>();

    /** One sender (id 0) or receiver (id = the remote uid). */
    static final class Engine {
        final long id;
        FrameEncodedCallback sender;
        ISnapshooter snapshooter;
        long renderer;
        long recorder;
        Frame captured;
        Frame cached;
        Frame last;
        int frameRate;
        long lastEncodeNanos;
        int framesSinceKey;
        boolean keyFrameRequested = true;

        Engine(long id) {
            this.id = id;
        }
    }

    /** An I420 frame in three tightly packed planes. */
    static final class Frame {
        final int width;
        final int height;
        final byte[] y;
        final byte[] u;
        final byte[] v;

        Frame(int width, int height) {
            this.width = width;
            this.height = height;
            this.y = new byte[width * height];
            this.u = new byte[chroma(width) * chroma(height)];
            this.v = new byte[u.length];
        }

        static int chroma(int size) {
            return (size + 1) / 2;
        }

        /** The centre cropW x cropH of an NV21 or I420 image. */
        static Frame crop(byte[] data, int format, int width, int height, int cropW, int cropH) {
            Frame frame = new Frame(cropW, cropH);
            int left = (width - cropW) / 2 & ~1;
            int top = (height - cropH) / 2 & ~1;
            for (int row = 0; row < cropH; row++) {
                System.arraycopy(data, (top + row) * width + left, frame.y, row * cropW, cropW);
            }
            int cw = chroma(width);
            int ch = chroma(height);
            for (int row = 0; row < chroma(cropH); row++) {
                for (int col = 0; col < chroma(cropW); col++) {
                    int at = row * chroma(cropW) + col;
                    int src = (top / 2 + row) * cw + left / 2 + col;
                    if (format == FORMAT_NV21) {
                        int vu = width * height + 2 * ((top / 2 + row) * cw + left / 2 + col);
                        frame.v[at] = data[vu];
                        frame.u[at] = data[vu + 1];
                    } else {
                        frame.u[at] = data[width * height + src];
                        frame.v[at] = data[width * height + cw * ch + src];
                    }
                }
            }
            return frame;
        }

        static Frame fromI420(byte[] data, int width, int height) {
            Frame frame = new Frame(width, height);
            System.arraycopy(data, 0, frame.y, 0, frame.y.length);
            System.arraycopy(data, frame.y.length, frame.u, 0, frame.u.length);
            System.arraycopy(data, frame.y.length + frame.u.length, frame.v, 0, frame.v.length);
            return frame;
        }

        int size() {
            return y.length + u.length + v.length;
        }

        byte[] toI420() {
            byte[] out = new byte[size()];
            System.arraycopy(y, 0, out, 0, y.length);
            System.arraycopy(u, 0, out, y.length, u.length);
            System.arraycopy(v, 0, out, y.length + u.length, v.length);
            return out;
        }

        /** Writes the frame as I420 or NV21 into out; false for another format. */
        boolean writeTo(int format, byte[] out) {
            if (format == FORMAT_I420) {
                System.arraycopy(toI420(), 0, out, 0, size());
                return true;
            }
            if (format != FORMAT_NV21) {
                return false;
            }
            System.arraycopy(y, 0, out, 0, y.length);
            for (int i = 0; i < u.length; i++) {
                out[y.length + 2 * i] = v[i];
                out[y.length + 2 * i + 1] = u[i];
            }
            return true;
        }

        private static byte[] turn(byte[] plane, int w, int h, int degrees, boolean mirror) {
            byte[] out = new byte[plane.length];
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int c = mirror ? w - 1 - col : col;
                    int at;
                    switch (degrees) {
                        case 90:
                            at = c * h + (h - 1 - row);
                            break;
                        case 180:
                            at = (h - 1 - row) * w + (w - 1 - c);
                            break;
                        case 270:
                            at = (w - 1 - c) * h + row;
                            break;
                        default:
                            at = row * w + c;
                            break;
                    }
                    out[at] = plane[row * w + col];
                }
            }
            return out;
        }

        /** Mirrored left to right if asked, then turned clockwise by a multiple of 90 degrees. */
        Frame rotate(int degrees, boolean mirror) {
            degrees = (degrees % 360 + 360) % 360;
            if (degrees == 0 && !mirror) {
                return this;
            }
            boolean quarter = degrees == 90 || degrees == 270;
            Frame out = new Frame(quarter ? height : width, quarter ? width : height);
            System.arraycopy(turn(y, width, height, degrees, mirror), 0, out.y, 0, y.length);
            System.arraycopy(turn(u, chroma(width), chroma(height), degrees, mirror), 0, out.u, 0, u.length);
            System.arraycopy(turn(v, chroma(width), chroma(height), degrees, mirror), 0, out.v, 0, v.length);
            return out;
        }

        ByteBuffer toRgb565() {
            ByteBuffer rgb = ByteBuffer.allocateDirect(width * height * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int luma = y[row * width + col] & 0xff;
                    int at = row / 2 * chroma(width) + col / 2;
                    int cb = (u[at] & 0xff) - 128;
                    int cr = (v[at] & 0xff) - 128;
                    int r = clamp(luma + 1.402f * cr);
                    int g = clamp(luma - 0.344f * cb - 0.714f * cr);
                    int b = clamp(luma + 1.772f * cb);
                    rgb.putShort((short) ((r >> 3) << 11 | (g >> 2) << 5 | b >> 3));
                }
            }
            rgb.rewind();
            return rgb;
        }

        private static int clamp(float value) {
            return Math.max(0, Math.min(255, Math.round(value)));
        }
    }

    private static Engine engine(long handle) {
        return engines.get(handle);
    }

    /** Hands the frame to the engine's renderer as an I420Buffer that it releases when drawn. */
    private static void render(Engine engine, Frame frame, int rotation) {
        IVideoRender renderer = renderers.get(engine.renderer);
        engine.last = frame;
        if (renderer == null) {
            return;
        }
        long frameHandle = handles.incrementAndGet();
        frames.put(frameHandle, frame);
        ByteBuffer[] planes = {ByteBuffer.allocateDirect(frame.y.length).put(frame.y),
                ByteBuffer.allocateDirect(frame.u.length).put(frame.u), ByteBuffer.allocateDirect(frame.v.length).put(frame.v)};
        for (ByteBuffer plane : planes) {
            plane.rewind();
        }
        int[] strides = {frame.width, Frame.chroma(frame.width), Frame.chroma(frame.width)};
        I420Buffer buffer = ReflectionHelpers.callConstructor(I420Buffer.class,
                ClassParameter.from(int.class, frame.width), ClassParameter.from(int.class, frame.height),
                ClassParameter.from(int.class, (rotation % 360 + 360) % 360), ClassParameter.from(int[].class, strides),
                ClassParameter.from(ByteBuffer[].class, planes), ClassParameter.from(long.class, frameHandle));
        renderer.renderFrame(buffer);
    }

    @Implementation
    protected long createNative(long engineNative) {
        long handle = handles.incrementAndGet();
        engines.put(handle, new Engine(engineNative));
        return handle;
    }

    @Implementation
    protected void disposeNative(long handle) {
        engines.remove(handle);
    }

    @Implementation
    protected int registerSendCodec(long handle, int codecType, int width, int height, float fps, int bitRate,
            int boostBitRate, int maxBitRate, String rcMode) {
        Engine engine = engine(handle);
        if (engine == null) {
            return -1;
        }
        engine.frameRate = (int) fps;
        engine.keyFrameRequested = true;
        return 0;
    }

    @Implementation
    protected int registerReceiveCodec(long handle, int width, int height, int fps) {
        return engine(handle) == null ? -1 : 0;
    }

    /** The pass-through codec sends whole frames whatever the bitrate. */
    @Implementation
    protected int setBitrate(long handle, int bitrate) {
        return engine(handle) == null ? -1 : 0;
    }

    @Implementation
    protected int setFramerate(long handle, int fps) {
        Engine engine = engine(handle);
        if (engine == null) {
            return -1;
        }
        engine.frameRate = fps;
        return 0;
    }

    @Implementation
    protected int requestKeyFrame(long handle) {
        Engine engine = engine(handle);
        if (engine == null) {
            return -1;
        }
        engine.keyFrameRequested = true;
        return 0;
    }

    @Implementation
    protected boolean registerAVRecording(long handle, long recording) {
        Engine engine = engine(handle);
        if (engine == null) {
            return false;
        }
        engine.recorder = recording;
        return true;
    }

    /** Keeps the centre outWidth x outHeight of the camera image, mirrored and turned as asked. */
    @Implementation
    protected int onFrameCaptured(long handle, byte[] data, int length, int format, int width, int height, int rotation,
            boolean mirror, int outWidth, int outHeight, byte[] filterOut, int filterFormat) {
        Engine engine = engine(handle);
        if (engine == null || format != FORMAT_NV21 || outWidth > width || outHeight > height
                || length < width * height * 3 / 2) {
            return -1;
        }
        engine.captured = Frame.crop(data, format, width, height, outWidth, outHeight).rotate(rotation, mirror);
        if (filterOut != null && !engine.captured.writeTo(filterFormat, filterOut)) {
            return -1;
        }
        return 0;
    }

    /** The frame to send and show: the captured one, or the one the app's filter made. */
    @Implementation
    protected int cacheVideoFrame(long handle, byte[] data, byte[] hdrData, int format, int colorSpace, int width,
            int height, boolean isKeyFrame, int ptsType) {
        Engine engine = engine(handle);
        if (engine == null) {
            return -1;
        }
        Frame frame;
        if (isKeyFrame) {
            frame = engine.captured;
        } else if (data != null && (format == FORMAT_I420 || format == FORMAT_NV21) && data.length >= width * height * 3 / 2) {
            frame = format == FORMAT_I420 ? Frame.fromI420(data, width, height) : Frame.crop(data, format, width, height, width, height);
        } else {
            return -1;
        }
        if (frame == null) {
            return -1;
        }
        engine.cached = frame.rotate(ptsType, false);
        return 0;
    }

    /** Encodes the cached frame on the calling thread, at no more than the set frame rate. */
    @Implementation
    protected int encodeCaptureFrame(long handle, boolean forceIFrame, long pts, int ptsType, int retryCount, boolean usePType) {
        Engine engine = engine(handle);
        if (engine == null || engine.cached == null || engine.sender == null) {
            return -1;
        }
        long now = System.nanoTime();
        if (engine.frameRate > 0 && now - engine.lastEncodeNanos < 1000000000L / engine.frameRate * 9 / 10) {
            return 0;
        }
        engine.lastEncodeNanos = now;
        Frame frame = engine.cached.rotate(retryCount, usePType);
        boolean key = engine.keyFrameRequested || ++engine.framesSinceKey >= KEY_FRAME_INTERVAL;
        if (key) {
            engine.keyFrameRequested = false;
            engine.framesSinceKey = 0;
        }
        if (engine.recorder != 0) {
            ShadowRecEngine.writeUserVideo(engine.recorder, 0, frame.toI420(), frame.width, frame.height);
        }
        byte[] payload = frame.toI420();
        ByteBuffer buffer = ByteBuffer.allocateDirect(payload.length).put(payload);
        buffer.rewind();
        return engine.sender.onEncoded(buffer, payload.length, frame.width, frame.height, (byte) (key ? 1 : 0), (byte) 0,
                pts, (System.nanoTime() - now) / 1000000, ptsType);
    }

    @Implementation
    protected int renderCaptureFrame(long handle, boolean drop, int retryCount, boolean usePType) {
        Engine engine = engine(handle);
        if (engine == null || engine.cached == null) {
            return -1;
        }
        render(engine, usePType ? engine.cached.rotate(0, true) : engine.cached, retryCount);
        return 0;
    }

    /** "Decodes" a payload, which is the I420 frame itself, and renders it. */
    @Implementation
    protected int onRemoteFrameRending(long handle, byte[] srcData, int length, boolean isKeyFrame, int width, int height,
            int ptsType, long pts) {
        Engine engine = engine(handle);
        int size = width * height + 2 * Frame.chroma(width) * Frame.chroma(height);
        if (engine == null || width <= 0 || height <= 0 || length != size) {
            return -1;
        }
        Frame frame = Frame.fromI420(srcData, width, height);
        if (engine.recorder != 0) {
            ShadowRecEngine.writeUserVideo(engine.recorder, engine.id, frame.toI420(), width, height);
        }
        render(engine, frame, ptsType);
        return 0;
    }

    @Implementation
    protected void registerSender(long handle, FrameEncodedCallback sender) {
        engine(handle).sender = sender;
    }

    @Implementation
    protected void registerRender(long handle, long render) {
        engine(handle).renderer = render;
    }

    @Implementation
    protected void registerSnapshooter(long handle, ISnapshooter snapshooter) {
        engine(handle).snapshooter = snapshooter;
    }

    /** Reports the last frame shown as RGB 565, or a failure when none has been shown. */
    @Implementation
    protected void snapshot(long handle) {
        Engine engine = engine(handle);
        if (engine == null || engine.snapshooter == null) {
            return;
        }
        Frame frame = engine.last;
        if (frame == null) {
            engine.snapshooter.onSnapshotData(false, null, 0, 0);
        } else {
            engine.snapshooter.onSnapshotData(true, frame.toRgb565(), frame.width, frame.height);
        }
    }

    /** The stand-in decodes in software only. */
    @Implementation
    protected void setVideoHwAcceleration(long handle, Object eglCtx) {
    }
}
