/*
 * Adapts a motion-aware CameraController to the capturer interface: initialize builds and opens
 * the controller once, and every other method forwards to it only while it exists. Without a
 * controller, calls are logged and do nothing, or return 0 (zoom), 1 (flash) or -1 (switch).
 * dispose clears the controller so a later initialize can build a new one. initialize also points
 * the camera library's global Logger at TraceLogger, so that library's messages go to Trace.
 */
package com.netease.nrtc.video.capture.camera;

import android.content.Context;

import com.netease.log.Logger;
import com.netease.camera.CameraController;
import com.netease.camera.PreviewCallback;
import com.netease.camera.motion.MotionCameraController;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video.capture.BaseCameraCapturer;

/**
 * 基于Camera1的采集器实现，操作转发给CameraController
 */
public final class Camera1Capturer extends BaseCameraCapturer {
    /**
     * Null before initialize and after dispose; each forwarding method checks it, so calls made
     * outside that window are ignored.
     */
    private CameraController impl;
    /**
     * Kept from initialize because the controller does not receive it at construction;
     * switchCamera passes it on each switch.
     */
    private CameraController.Callback cameraCallback;

    public Camera1Capturer() {
        Trace.logInfo("Camera1CapturerImpl", "ctor");
    }

    @Override
    public final void setFocus() {
        Trace.logInfo("Camera1CapturerImpl", "setFocus");
        if (impl != null) {
            impl.setFocus();
        }
    }

    @Override
    public final void setAutoFocus(boolean enable) {
        Trace.logInfo("Camera1CapturerImpl", "setAutoFocus -> " + enable);
        if (impl != null) {
            impl.setAutoFocus(enable);
        }
    }

    /**
     * Synchronized so two concurrent callers cannot both see a null controller and open the camera
     * twice; a second call before dispose is ignored, along with its new listener, callback and
     * preview sink.
     */
    @Override
    public final synchronized void initialize(Context context, CameraController.Listener listener, CameraController.Callback callback, PreviewCallback previewCallback, boolean supportMotion) {
        if (impl == null) {
            cameraCallback = callback;
            // Replaces a static delegate, so it affects every user of the camera library's Logger
            // in the process, not only this capturer.
            Logger.delegate = new Camera1Capturer.TraceLogger();
            impl = new MotionCameraController(supportMotion, listener);

            if (impl != null) {
                // The preview sink goes to the controller at open, so frames start flowing there
                // independently of cameraCallback.
                impl.open(context, previewCallback);
            }

            Trace.logInfo("Camera1CapturerImpl", "initialized");
        }
    }

    @Override
    public final void setZoom(int zoom) {
        Trace.logInfo("Camera1CapturerImpl", "setZoom -> " + zoom);
        if (impl != null) {
            impl.setZoom(zoom);
        }
    }

    @Override
    public final int getCurrentZoom() {
        // Reports 0 while no controller exists, the same value a camera without zoom could give,
        // so callers cannot tell the two apart from the result.
        int value = 0;
        if (impl != null) {
            value = impl.getZoom();
        }

        Trace.logInfo("Camera1CapturerImpl", "getCurrentZoom -> " + value);
        return value;
    }

    @Override
    public final int getMaxZoom() {
        int value = 0;
        if (impl != null) {
            value = impl.getMaxZoom();
        }

        Trace.logInfo("Camera1CapturerImpl", "getCurrentZoom -> " + value);
        return value;
    }

    @Override
    public final int setFlash(boolean on) {
        Trace.logInfo("Camera1CapturerImpl", "setFlash -> " + on);
        // Returns the controller's own result when one exists and 1 otherwise, so 1 is what
        // callers see before initialize or after dispose.
        return impl != null ? impl.setFlash(on) : 1;
    }

    @Override
    public final void startCapture(int width, int height, int fps) {
        Trace.logInfo("Camera1CapturerImpl", "startCapture");
        if (impl != null) {
            impl.startCapture(width, height, fps);
        }
    }

    @Override
    public final void stopCapture() {
        Trace.logInfo("Camera1CapturerImpl", "stopCapture");
        if (impl != null) {
            impl.stopCapture();
        }
    }

    @Override
    public final int switchCamera() {
        Trace.logInfo("Camera1CapturerImpl", "switchCamera");
        // The result is -1 when there is no controller and 0 otherwise; the switch itself is
        // reported to the callback.
        int ret = -1;
        if (impl != null) {
            impl.switchCamera(cameraCallback);
            ret = 0;
        }
        return ret;
    }

    @Override
    public final void changeCaptureFormat(int width, int height, int fps) {
        Trace.logInfo("Camera1CapturerImpl", "changeCaptureFormat");
        if (impl != null) {
            impl.changeCaptureFormat(width, height, fps);
        }
    }

    /**
     * Only the first call after initialize does any work; later calls find impl null and return
     * without logging.
     */
    @Override
    public final void dispose() {
        if (impl != null) {
            impl.dispose();
            impl = null;
            cameraCallback = null;
            Trace.logInfo("Camera1CapturerImpl", "dispose done");
        }

    }

    /**
     * Maps the camera library's log levels onto Trace: verbose goes to debug and fatal is logged
     * the same way as error.
     */
    final static class TraceLogger implements Logger.LogDelegate {
        TraceLogger() {
        }

        @Override
        public final void debug(String tag, String msg) {
            Trace.logDebug(tag, msg);
        }

        @Override
        public final void info(String tag, String msg) {
            Trace.logInfo(tag, msg);
        }

        @Override
        public final void warn(String tag, String msg) {
            Trace.logWarn(tag, msg);
        }

        @Override
        public final void error(String tag, String msg, Throwable tr) {
            // The message is logged first, then each stack frame of the throwable as its own error
            // line; the throwable's own message and cause are not printed, and tr is read directly
            // so it must be non-null.
            Trace.logError(tag, msg);
            StackTraceElement[] stackTrace = tr.getStackTrace();
            int length = stackTrace.length;

            for (int i = 0; i < length; ++i) {
                StackTraceElement element = stackTrace[i];
                Trace.logError(tag, element.toString());
            }

        }

        @Override
        public final void verbose(String tag, String msg) {
            Trace.logDebug(tag, msg);
        }

        @Override
        public final void fatal(String tag, String msg, Throwable tr) {
            Trace.logError(tag, msg);
            StackTraceElement[] stackTrace = tr.getStackTrace();
            int length = stackTrace.length;

            for (int i = 0; i < length; ++i) {
                StackTraceElement element = stackTrace[i];
                Trace.logError(tag, element.toString());
            }

        }
    }
}
