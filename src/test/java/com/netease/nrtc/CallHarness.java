package com.netease.nrtc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.camera.CameraController;
import com.netease.camera.PreviewCallback;
import com.netease.camera.PreviewConfig;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.common.ExternalVideoRender;
import com.netease.nrtc.sdk.common.I420Frame;
import com.netease.nrtc.video.capture.BaseCameraCapturer;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import nrtc.stubs.ChannelServer;

/**
 * What an app does around NRtc on a device, done on Robolectric's: its manifest, its permissions,
 * a front camera, a microphone that hears a tone in real time, its own capturer and renderer.
 */
public final class CallHarness {
    public static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Amplitude of the square wave, in 16-bit sample units.
     */
    public static final int TONE = 3000;

    /** Points the app's manifest settings at the server and grants the given permissions. */
    public static void prepareApp(Application app, ChannelServer server, String channelPath, String... permissions) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle metaData = new Bundle();
        metaData.putString("com.netease.nrtc.server", server.url(channelPath));
        metaData.putString("com.netease.nrtc.detect", server.url(ChannelServer.DETECT_PATH));
        metaData.putString("com.netease.nrtc.statistic", server.url(ChannelServer.STATISTIC_PATH));
        info.applicationInfo.metaData = metaData;
        info.requestedPermissions = permissions;
        // One flag per requested permission, all of them granted.
        info.requestedPermissionsFlags = new int[permissions.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera id 0 is the only camera, and it faces the front.
        ShadowCamera.addCameraInfo(0, camera);
        hearTone();
    }

    /** How many times the microphones have been read: a read follows the last one's processing. */
    public static final AtomicInteger heard = new AtomicInteger();

    /** A microphone that hears a square wave of amplitude TONE, 10 ms at a time in real time. */
    public static void hearTone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                try {
                    // The 10 ms sleep paces reads to real time. An interrupted read returns 0
                    // bytes.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                heard.incrementAndGet();
                // Steps of 2 bytes are 16-bit samples; i % 64 < 32 gives 16 samples at +TONE, then
                // 16 at -TONE, a period of 32 samples. A trailing odd byte is left unwritten.
                for (int i = 0; i + 1 < size; i += 2) {
                    // The absolute put fills from the buffer's position without moving it.
                    buffer.order(ByteOrder.LITTLE_ENDIAN).putShort(buffer.position() + i, (short) (i % 64 < 32 ? TONE : -TONE));
                }
                return size;
            }
        });
    }

    /** Records every callback as "name[args]", printing those that are not periodic when asked. */
    public static NRtcCallback callback(String user, List<String> events, boolean print) {
        return (NRtcCallback) Proxy.newProxyInstance(CallHarness.class.getClassLoader(), new Class[]{NRtcCallback.class},
                (proxy, method, args) -> {
                    String event = method.getName() + (args == null ? "" : Arrays.deepToString(args));
                    // Periodic stats callbacks are still recorded, just not printed.
                    if (print && !method.getName().equals("onSessionStats") && !method.getName().equals("onNetworkQuality")) {
                        System.out.println(user + ": " + event);
                    }
                    events.add(event);
                    // Callbacks that return boolean answer true.
                    return method.getReturnType() == boolean.class ? true : null;
                });
    }

    public static boolean has(List<String> events, String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    /** Runs the main looper, its clock in step with real time, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms: about 10 s on both clocks before timing out.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep keeps wall time in step with the looper clock, which the microphone's
            // real-time pacing relies on.
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Sleeps until the app's clock, which idling the main looper moves on, has passed the given time. */
    public static void sleepOnClock(long millis) throws InterruptedException {
        long end = SystemClock.elapsedRealtime() + millis;
        // This returns only once something else, such as idleUntil, moves the clock on.
        while (SystemClock.elapsedRealtime() < end) {
            Thread.sleep(1);
        }
    }

    /** A camera of the app's own: a grey picture, at the asked rate of the app's clock, on its own thread. */
    public static final class AppCapturer extends BaseCameraCapturer {
        private volatile PreviewCallback callback;
        private volatile Thread thread;
        public volatile int captured;

        @Override
        public void initialize(Context context, CameraController.Listener listener, CameraController.Callback callback,
                PreviewCallback previewCallback, boolean supportMotion) {
            this.callback = previewCallback;
        }

        @Override
        public void startCapture(int width, int height, int fps) {
            // I420 is a full-size luma plane plus two quarter-size chroma planes: 640x480 gives
            // 460800 bytes.
            byte[] picture = new byte[width * height * 3 / 2];
            // 128 is mid luma and neutral chroma, a flat grey.
            Arrays.fill(picture, (byte) 128);
            // The range is in thousandths of a frame per second: 15 fps gives 15000.
            PreviewConfig config = new PreviewConfig(width, height, new PreviewConfig.FpsRange(fps * 1000, fps * 1000));
            thread = new Thread(() -> {
                while (!Thread.currentThread().isInterrupted()) {
                    callback.onFrame(picture, config, 0, false, SystemClock.elapsedRealtime());
                    captured++;
                    try {
                        // Integer division: 15 fps sleeps 66 ms per frame. fps must be above zero.
                        sleepOnClock(1000 / fps);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "app_capturer");
            // Active is reported before the first frame is sent.
            callback.onActiveChanged(true);
            thread.start();
        }

        @Override
        public void stopCapture() throws InterruptedException {
            if (thread != null) {
                thread.interrupt();
                // The join ensures no frame arrives after onIdle.
                thread.join();
                thread = null;
                callback.onIdle();
            }
        }

        @Override
        public void changeCaptureFormat(int width, int height, int fps) {
        }

        @Override
        public void dispose() {
        }

        @Override
        public void setFocus() {
        }

        @Override
        public void setAutoFocus(boolean enable) {
        }

        @Override
        public void setZoom(int zoomLevel) {
        }

        @Override
        public int getCurrentZoom() {
            return 0;
        }

        @Override
        public int getMaxZoom() {
            return 0;
        }

        @Override
        public int setFlash(boolean on) {
            return 0;
        }

        @Override
        public int switchCamera() {
            return 0;
        }
    }

    /** A renderer that counts the frames it is given. */
    public static final class CountingRender extends ExternalVideoRender {
        public volatile int frames;

        @Override
        public boolean initialize() {
            return true;
        }

        @Override
        public void deliverFrame(I420Frame frame, int rotation) {
            frames++;
            frame.release();
        }
    }
}
