/*
 * Robolectric tests of the video path: local capture through to packets handed to the frame sink,
 * received packets reordered by frame id before rendering, camera preview delivery, the frame
 * buffer's drops and key-frame requests, the return of bad frames to a pool, and replacement of a
 * local renderer. setUp builds a fresh VideoEngine2 for each test. Its proxy callback logs every
 * call into events, and its sink copies each remote frame into packets; the tests assert on those
 * two lists. Work runs on other threads and on the main looper, so await polls a condition instead
 * of checking it once.
 */
package com.netease.nrtc.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.netease.camera.CameraController;
import com.netease.camera.PreviewCallback;
import com.netease.camera.PreviewConfig;
import com.netease.camera.motion.MotionCameraController;
import com.netease.nrtc.CallHarness;
import com.netease.nrtc.base.io.ByteStream;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.engine.impl.FrameSink;
import com.netease.nrtc.sdk.common.ExternalVideoRender;
import com.netease.nrtc.sdk.common.I420Frame;
import com.netease.nrtc.video.config.EngineCallback;
import com.netease.nrtc.video.config.VideoEngine2;
import com.netease.nrtc.video.config.EncodingPolicy;
import com.netease.nrtc.video.receiver.VideoSession;
import com.netease.nrtc.video.render.IVideoRender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import nrtc.stubs.ShadowVideoNative;

@RunWith(RobolectricTestRunner.class)
public class VideoPipelineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<byte[]> packets = new CopyOnWriteArrayList<>();
    private VideoEngine2 video;

    /** The engine's own set-up of the shared state that the video classes read. */
    @Before
    public void setUp() {
        // Set before VideoEngine2 is constructed. Fresh AtomicBooleans keep one test's forced
        // codec choice from carrying into the next.
        EngineGlobals.appContext = app;
        EncodingPolicy.forceHardwareCodec = new AtomicBoolean(false);
        EncodingPolicy.forceHardwareDecoder = new AtomicBoolean(false);
        EngineCallback callback = (EngineCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{EngineCallback.class}, (proxy, method, args) -> {
                    events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return method.getReturnType() == boolean.class ? true : null;
                });
        FrameSink sink = new FrameSink() {
            @Override
            public void onLocalFrame(byte[] frame, int length, int flag) {
            }

            @Override
            public void onRemoteFrame(byte[] frame, int length, int flag) {
                // Only the first length bytes are the packet, so just those are copied, and the
                // copy does not change if frame is written again.
                packets.add(Arrays.copyOf(frame, length));
            }
        };
        video = new VideoEngine2(app, sink, callback);
    }

    /**
     * Runs up to 300 rounds of advancing the main looper by 10 ms and sleeping 10 ms, about 3
     * seconds; the final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            // Advancing the clock runs posted and delayed main-looper work, and the sleep lets
            // background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** An NV21 image of one grey level. */
    private static byte[] nv21(int width, int height, int luma) {
        // NV21 is a full luma plane followed by interleaved chroma at a quarter of the pixels
        // each, so 16 by 16 needs 256 + 128 = 384 bytes.
        byte[] image = new byte[width * height * 3 / 2];
        Arrays.fill(image, 0, width * height, (byte) luma);
        // 128 is the neutral chroma value, which makes the whole image a plain grey.
        Arrays.fill(image, width * height, image.length, (byte) 128);
        return image;
    }

    @Test
    public void capturedFramesAreEncodedAndPacked() throws Exception {
        assertEquals(0, video.engine.setupCapturer(new CallHarness.AppCapturer()));
        // The local stream uses protocol version 2, whose packets carry the 24-byte header parsed
        // below.
        video.setProtocolVersion(video.localUid, 2);
        video.startSend();
        video.engine.startCapture(false, 320, 240, 15);
        assertTrue(video.engine.isCapturing());
        await(() -> packets.size() >= 2);
        ByteStream packet = new ByteStream().wrap(packets.get(0));
        // The header starts with its own length, 24, followed by a long and then the frame's width
        // and height as shorts.
        assertEquals(24, packet.readInt());
        packet.readLong();
        int width = packet.readShort();
        int height = packet.readShort();
        // Only the product is checked, so a frame turned to 240 by 320 also passes.
        assertEquals(320 * 240, width * height);
        // Raw frame bytes follow the header: 320 × 240 × 3 / 2 = 115200, plus 24 gives 115224.
        assertEquals(width * height * 3 / 2 + 24, packets.get(0).length);
        assertTrue(events.contains("onVideoCapturerStarted[true]"));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("onFirstVideoFrameAvailable")));
        video.engine.stopCapture();
        assertTrue(events.contains("onVideoCapturerStopped"));
    }

    /** A v2 packet of a grey I420 frame. */
    private static byte[] packet(int luma, boolean key) {
        // Example: 16 × 16 × 3 / 2 = 384 frame bytes, so each packet is 408 bytes.
        int size = 16 * 16 * 3 / 2;
        byte[] out = new byte[24 + size];
        ByteStream writer = new ByteStream().wrap(new byte[24 + size]);
        byte[] frame = new byte[size];
        // Only the 256 luma bytes get the grey level and chroma stays zero; the renderer test
        // reads the first luma byte to tell frames apart.
        Arrays.fill(frame, 0, 256, (byte) luma);
        // Header fields in order: length 24, the luma as the long, width and height 16, a zero
        // byte, the key flag, two more zero bytes and an int 0, which is 4+8+2+2+1+1+1+1+4 = 24
        // bytes.
        writer.putInt(24).putLong(luma).putShort((short) 16).putShort((short) 16).putByte((byte) 0)
                .putByte((byte) (key ? 1 : 0)).putByte((byte) 0).putByte((byte) 0).putInt(0).putBytes(frame, size);
        writer.copyTo(out);
        return out;
    }

    @Test
    public void receivedFramesReachTheRendererInOrder() throws Exception {
        long uid = 42;
        List<Integer> rendered = new CopyOnWriteArrayList<>();
        ExternalVideoRender render = new ExternalVideoRender() {
            @Override
            public boolean initialize() {
                return true;
            }

            @Override
            public void deliverFrame(I420Frame frame, int rotation) {
                // The first luma byte equals the luma the packet was built with, so it identifies
                // which packet reached the renderer.
                rendered.add(frame.dataY().get(0) & 0xff);
                frame.release();
            }
        };
        video.createChannel(uid, 0);
        video.setProtocolVersion(uid, 2);
        video.startReceive(uid);
        video.startRender(uid);
        assertTrue(video.channelManager.setupRenderer(uid, render, false, 0));
        VideoReceiverFeed feed = (id, luma, key) -> {
            byte[] data = packet(luma, key);
            video.channelManager.receivers.get(uid).onPacket(id, data, data.length);
        };
        // Frame 3 arrives before frame 2, yet the renderer must show 10, 20, 30.
        feed.send(1, 10, true);
        feed.send(3, 30, false);
        feed.send(2, 20, false);
        await(() -> rendered.size() >= 3);
        // A second frame 2 with luma 21 arrives after frame 2 has been rendered and must not be
        // shown; frame 4 is shown.
        feed.send(2, 21, false);
        feed.send(4, 40, false);
        await(() -> rendered.size() >= 4);
        // Waits a little past the fourth frame so that a late render of the duplicate would still
        // show up in the list.
        Thread.sleep(100);
        assertEquals(List.of(10, 20, 30, 40), rendered);
        video.deleteChannel(uid);
    }

    interface VideoReceiverFeed {
        void send(int frameId, int luma, boolean key);
    }

    @Test
    public void motionCameraControllerDeliversPreviewFrames() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // A back camera mounted at 90 degrees, so the preview must report rotation 90 and no
        // mirroring.
        ShadowCamera.addCameraInfo(0, info);
        List<String> frames = new CopyOnWriteArrayList<>();
        PreviewCallback previewCallback = new PreviewCallback() {
            @Override
            public void onFrame(byte[] videoFrame, PreviewConfig previewConfig, int rotation, boolean mirror, long timestamp) {
                frames.add(videoFrame.length + " " + previewConfig.width + "x" + previewConfig.height + " " + rotation + " " + mirror);
            }

            @Override
            public void onIdle() {
                frames.add("idle");
            }

            @Override
            public void onActiveChanged(boolean active) {
                frames.add("active " + active);
            }
        };
        CameraController.Listener listener = (CameraController.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{CameraController.Listener.class}, (proxy, method, args) -> events.add(method.getName()));
        MotionCameraController controller = new MotionCameraController(false, listener);
        controller.open(app, previewCallback);
        controller.startCapture(320, 240, 15);
        // The camera is a private field, read by reflection so that its shadow can be driven
        // directly.
        Camera camera = ReflectionHelpers.getField(controller, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The image is built at the preview size set on the camera, not at the requested 320 by
        // 240.
        byte[] image = nv21(size.width, size.height, 50);
        // Hands one preview frame to the controller as the camera would.
        shadowOf(camera).invokePreviewCallback(image);
        controller.dispose();
        // Expected order: active when capture starts, then the single frame, then idle on dispose.
        assertEquals(List.of("active true", image.length + " " + size.width + "x" + size.height + " 90 false", "idle"), frames);
        // The listener shares events with the engine callback, so this match also shows the engine
        // logged nothing before this point.
        assertEquals(List.of("onCameraOpening", "onCameraOpened", "onCameraClosed"), events);
    }

    /**
     * The id serves as timestamp, and timestampNs is ten times the id. The third argument is
     * stored in length and the fourth in flags. Key frames get colorSpace 1.
     */
    private static VideoFrameInfo frame(int id, boolean key, int group, int flags) {
        VideoFrameInfo frame = new VideoFrameInfo();
        frame.timestamp = id;
        frame.timestampNs = id * 10L;
        frame.colorSpace = (byte) (key ? 1 : 0);
        frame.keyFrame = key;
        frame.length = group;
        frame.flags = (byte) flags;
        return frame;
    }

    private static List<Integer> ids(List<VideoFrameInfo> frames) {
        return frames.stream().map(frame -> frame.timestamp).collect(Collectors.toList());
    }

    /**
     * A renderer that only releases what it receives, for tests that need a render target but
     * never look at frames.
     */
    private static ExternalVideoRender renderer() {
        return new ExternalVideoRender() {
            @Override
            public boolean initialize() {
                return true;
            }

            @Override
            public void deliverFrame(I420Frame frame, int rotation) {
                frame.release();
            }
        };
    }

    @Test
    public void theBufferHandsBackWhatItDropsAndAsksForAKeyFrameWhenNoneIsLeft() {
        List<Long> requests = new CopyOnWriteArrayList<>();
        // A first frame that is not a key frame makes the buffer ask for a key frame at once,
        // passing its id 7.
        new FrameBuffer(7, requests::add).offerFrame(frame(1, false, 2, 0));
        assertEquals(List.of(7L), requests);
        requests.clear();

        FrameBuffer buffer = new FrameBuffer(8, requests::add);
        for (int id = 0; id < 45; id++) {
            // Frame 0 is the only key frame among the first 45.
            buffer.offerFrame(frame(id, id == 0, 2, 0));
        }
        VideoFrameInfo key = frame(45, true, 2, 0);
        buffer.offerFrame(key);
        // Offering key frame 45 rejects only the old key frame 0.
        assertEquals(List.of(0), ids(buffer.drainRejectedFrames()));
        assertSame(key, buffer.poll());
        // Polling jumps to the new key frame and hands back the 44 frames, 1 to 44, that it passed
        // over.
        assertEquals(44, buffer.drainRejectedFrames().size());
        // Frame 46 is missing: two frames soon after the key frame are waited for, four are not.
        buffer.offerFrame(frame(47, false, 2, 0));
        buffer.offerFrame(frame(48, false, 2, 0));
        assertNull(buffer.poll());
        assertTrue(requests.isEmpty());
        buffer.offerFrame(frame(49, false, 2, 0));
        buffer.offerFrame(frame(50, false, 2, 0));
        assertNull(buffer.poll());
        // With 47 to 50 waiting and 46 still missing, the buffer stops waiting and issues a
        // request carrying its id 8.
        assertEquals(List.of(8L), requests);
    }

    @Test
    public void recoveryHandsBackTheFramesItSkipsToReachTheBaseLayer() {
        // Requests are ignored here; this test only checks recovery.
        FrameBuffer buffer = new FrameBuffer(9, peer -> { });
        buffer.offerFrame(frame(0, true, 1, 0));
        buffer.offerFrame(frame(1, false, 1, 0));
        // Frames 0 and 1 are consecutive, so both come out in order.
        assertEquals(0, buffer.pollWithRecovery().timestamp);
        assertEquals(1, buffer.pollWithRecovery().timestamp);
        // Frame 2 is missing; frames 3 and 4 carry flag 1, and frame 5 carries flag 0.
        buffer.offerFrame(frame(3, false, 1, 1));
        buffer.offerFrame(frame(4, false, 1, 1));
        buffer.offerFrame(frame(5, false, 1, 0));
        // Recovery skips 3 and 4 and returns 5, the first frame after the gap whose flags are 0.
        assertEquals(5, buffer.pollWithRecovery().timestamp);
        assertEquals(List.of(3, 4), ids(buffer.drainRejectedFrames()));
    }

    @Test
    public void badPacketsAndFramesWithoutASizeGoBackToThePool() throws Exception {
        long uid = 43;
        video.createChannel(uid, 0);
        video.setProtocolVersion(uid, 2);
        video.startReceive(uid);
        video.startRender(uid);
        assertTrue(video.channelManager.setupRenderer(uid, renderer(), false, 0));
        // The pool's private list, read by reflection, grows by one each time a frame is handed
        // back.
        List<?> pooled = ReflectionHelpers.getField(video.channelManager.framePool, "frames");
        VideoSession receiver = video.channelManager.receivers.get(uid);
        // A 4-byte packet is shorter than the 24-byte header and goes back to the pool at once.
        receiver.onPacket(1, new byte[4], 4);
        assertEquals(1, pooled.size());
        for (int id = 1; id <= 2; id++) {
            byte[] data = packet(10, id == 1);
            // Bytes 12 to 15 hold the width and height shorts, so both become zero.
            Arrays.fill(data, 12, 16, (byte) 0);
            receiver.onPacket(id, data, data.length);
        }
        // The two sizeless frames join the short one: 1 + 2 = 3 frames in the pool.
        await(() -> pooled.size() == 3);
        video.deleteChannel(uid);
    }

    @Test
    public void replacingTheLocalRendererFreesTheNativeOne() {
        ExternalVideoRender first = renderer();
        ExternalVideoRender second = renderer();
        assertTrue(video.engine.setupRenderer(first, false, 0));
        assertTrue(video.engine.setupRenderer(second, false, 0));
        // The shadow keeps the renderers known to the native side in a static map; after the
        // second setup only the new renderer is in it.
        Map<Long, IVideoRender> renderers = ReflectionHelpers.getStaticField(ShadowVideoNative.class, "renderers");
        assertFalse(renderers.containsValue(first));
        assertTrue(renderers.containsValue(second));
    }
}
