/*
 * Stand-in for the native side of NativeVideoRenderer (libnrtc_engine), run as a Robolectric
 * shadow: it keeps the renderers the video stand-in draws into and the frames it hands them, and
 * converts those frames to the formats the app asks for.
 */
package nrtc.stubs;

import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.NativeVideoRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

@Implements(NativeVideoRenderer.class)
public class ShadowNativeVideoRenderer {
    private static final AtomicLong handles = new AtomicLong(1L << 40);

    @Implementation
    protected static long nativeCreate(IVideoRender render) {
        long handle = handles.incrementAndGet();
        ShadowVideoNative.renderers.put(handle, render);
        return handle;
    }

    @Implementation
    protected static void nativeDispose(long handle) {
        ShadowVideoNative.renderers.remove(handle);
    }

    @Implementation
    protected static void nativeReleaseFrame(long frameHandle) {
        ShadowVideoNative.frames.remove(frameHandle);
    }

    /** I420 (1) and NV21 (13) are converted; 0 on success. */
    @Implementation
    protected static int convertFromI420(long frameHandle, int dstVideoType, int dstEglCtxType, ByteBuffer dstFrame) {
        ShadowVideoNative.Frame frame = ShadowVideoNative.frames.get(frameHandle);
        byte[] out = new byte[frame == null ? 0 : frame.size()];
        if (frame == null || dstFrame.capacity() < out.length || !frame.writeTo(dstVideoType, out)) {
            return -1;
        }
        dstFrame.clear();
        dstFrame.put(out);
        return 0;
    }

    @Implementation
    protected static int convertFromI420A(long frameHandle, int dstVideoType, int dstEglCtxType, byte[] dstFrame) {
        ShadowVideoNative.Frame frame = ShadowVideoNative.frames.get(frameHandle);
        if (frame == null || dstFrame.length < frame.size()) {
            return -1;
        }
        return frame.writeTo(dstVideoType, dstFrame) ? 0 : -1;
    }
}
