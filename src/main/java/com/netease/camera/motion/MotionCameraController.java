/*
 * Drives one Camera1 device through open, capture, format change, switch and dispose, with every
 * public step except frame delivery and onStill run under the object's monitor. open stores the
 * callbacks, builds a motion detector and opens the camera whose facing matches front, falling
 * back to camera 0. startCapture picks a preview size and fps range, queues three NV21 buffers,
 * starts the preview on an offscreen SurfaceTexture and registers the detector with the
 * accelerometer. Each frame goes to the PreviewCallback with the sensor orientation and the mirror
 * flag, and its buffer is then queued again. stopCapture undoes capture; dispose and switchCamera
 * release the device.
 */
package com.netease.camera.motion;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.netease.camera.CameraController;
import com.netease.camera.CameraUtils;
import com.netease.camera.PreviewCallback;
import com.netease.camera.PreviewConfig;
import com.netease.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A CameraController over the Camera1 API. Preview frames (NV21) go to the PreviewCallback while
 * capturing; meanwhile a MotionDetector watches the accelerometer and refocuses once the phone is
 * still again.
 */
public final class MotionCameraController implements CameraController, Camera.PreviewCallback, MotionDetector.MotionListener {
    private static final String TAG = "MotionCameraController";
    /**
     * Number of callback buffers queued at each preview start; frames still held by the consumer
     * are not in this pool until onPreviewFrame returns them.
     */
    private static final int PREVIEW_BUFFERS = 3;

    private final Listener listener;
    /**
     * The wanted facing on open; openCamera overwrites it with the facing actually opened, and it
     * is the mirror flag sent with each frame.
     */
    private boolean front;
    private Context context;
    private PreviewCallback previewCallback;
    private MotionDetector motionDetector;
    private Camera camera;
    /**
     * Stays -1 until the first successful Camera.open and is set only after it; a failed open
     * leaves the previous value.
     */
    private int cameraId = -1;
    /**
     * Reused holder for Camera.getCameraInfo; after openCamera it describes the opened camera, and
     * its orientation goes out with every frame.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private PreviewConfig previewConfig;
    private SurfaceTexture previewTexture;
    /**
     * True from a successful startCapture until stopCapture; it gates frame delivery, focus,
     * format changes and the sensor registration.
     */
    private boolean capturing;

    public MotionCameraController(boolean front, Listener listener) {
        this.front = front;
        this.listener = listener;
    }

    @Override
    public synchronized void open(Context context, PreviewCallback previewCallback) {
        this.context = context;
        this.previewCallback = previewCallback;
        // A new detector is built on each open; it listens to the accelerometer only while
        // capturing.
        this.motionDetector = new MotionDetector(context);
        motionDetector.listener = this;
        // The result is dropped: failures are reported through listener.onCameraError, and camera
        // stays null, so later calls return early.
        openCamera();
    }

    /** Opens the camera facing the chosen way, or else the first one. */
    private boolean openCamera() {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            listener.onCameraError("no camera");
            return false;
        }
        int wanted = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int id = 0;
        // Looks for the first camera with the wanted facing; if none matches, id stays 0, so
        // asking for front on a back-only device opens camera 0.
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == wanted) {
                id = i;
                break;
            }
        }
        // Reloads cameraInfo for id, because after a failed search the loop leaves it holding the
        // last camera scanned.
        Camera.getCameraInfo(id, cameraInfo);
        // Makes front match the camera really opened, so the mirror flag and a later switch start
        // from the true facing.
        front = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        listener.onCameraOpening(id);
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            camera = null;
            listener.onCameraError("open camera " + id + " error: " + e.getMessage());
            return false;
        }
        if (camera == null) {
            listener.onCameraError("open camera " + id + " error");
            return false;
        }
        cameraId = id;
        listener.onCameraOpened();
        return true;
    }

    @Override
    public synchronized void startCapture(int width, int height, int frameRate) {
        // Does nothing without a camera or when already capturing, so repeated calls neither queue
        // more buffers nor register the sensor twice.
        if (camera == null || capturing) {
            return;
        }
        if (!startPreview(width, height, frameRate)) {
            // startPreview has already sent the error to listener; here only the preview callback
            // hears that capture is inactive.
            previewCallback.onActiveChanged(false);
            return;
        }
        capturing = true;
        // On a device without an accelerometer, capture runs without motion refocus.
        if (motionDetector.accelerometer != null) {
            motionDetector.reset();
            // running records whether registration succeeded, and stopCapture unregisters only in
            // that case.
            motionDetector.running = motionDetector.sensorManager.registerListener(motionDetector,
                    motionDetector.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        previewCallback.onActiveChanged(true);
    }

    /** Sets the preview format closest to the one asked for and starts the preview. */
    private boolean startPreview(int width, int height, int frameRate) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<Size> sizes = new ArrayList<>();
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                sizes.add(new Size(size.width, size.height));
            }
            // The chosen size also sizes the buffers and PreviewConfig, so every delivered frame
            // matches previewConfig.
            Size size = CameraUtils.selectPreviewSize(sizes, width, height);
            List<PreviewConfig.FpsRange> ranges = new ArrayList<>();
            for (int[] range : parameters.getSupportedPreviewFpsRange()) {
                ranges.add(new PreviewConfig.FpsRange(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                        range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]));
            }
            PreviewConfig.FpsRange fpsRange = CameraUtils.selectFpsRange(ranges, frameRate);
            // When no supported range is chosen, the camera keeps its own range and the config
            // reports frameRate times 1000 at both ends, the unit Camera1 uses for fps; for
            // example 15 becomes 15000..15000.
            if (fpsRange == null) {
                fpsRange = new PreviewConfig.FpsRange(frameRate * 1000, frameRate * 1000);
            } else {
                parameters.setPreviewFpsRange(fpsRange.minFps, fpsRange.maxFps);
            }
            parameters.setPreviewSize(size.width, size.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            previewConfig = new PreviewConfig(size.width, size.height, fpsRange);

            // NV21 uses 12 bits per pixel, so 640x480 needs 640*480*12/8 = 460800 bytes per
            // buffer.
            int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < PREVIEW_BUFFERS; i++) {
                camera.addCallbackBuffer(new byte[bufferSize]);
            }
            // In with-buffer mode the camera fills only the buffers added above, and
            // onPreviewFrame hands each one back after use.
            camera.setPreviewCallbackWithBuffer(this);
            // startPreview needs a target; this texture is made once, reused across format changes
            // and camera switches, and released only in dispose.
            if (previewTexture == null) {
                previewTexture = new SurfaceTexture(0);
            }
            camera.setPreviewTexture(previewTexture);
            camera.startPreview();
            Logger.info(TAG, "preview " + previewConfig);
            return true;
        } catch (IOException | RuntimeException e) {
            listener.onCameraError("start preview error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Callers must have a non-null camera; both callers reach this only while capturing, and
     * capture always ends before the camera is released.
     */
    private void stopPreview() {
        camera.stopPreview();
        camera.setPreviewCallbackWithBuffer(null);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        PreviewCallback callback;
        PreviewConfig config;
        int rotation;
        boolean mirror;
        // Copies the shared fields under the lock and calls the consumer outside it, so a slow
        // consumer does not block the other methods; frames after stop, from a replaced camera or
        // with null data are dropped without re-queuing.
        synchronized (this) {
            if (!capturing || camera != this.camera || data == null) {
                return;
            }
            callback = previewCallback;
            config = previewConfig;
            rotation = cameraInfo.orientation;
            mirror = front;
        }
        callback.onFrame(data, config, rotation, mirror, SystemClock.elapsedRealtime());
        // The buffer is queued again as soon as onFrame returns, so the consumer must not keep
        // data after that.
        camera.addCallbackBuffer(data);
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int frameRate) {
        if (camera == null || !capturing) {
            return;
        }
        // The preview is stopped before the parameters change; if the restart fails, stopCapture
        // runs, which also tells the callback it is idle.
        stopPreview();
        if (!startPreview(width, height, frameRate)) {
            stopCapture();
        }
    }

    @Override
    public synchronized void stopCapture() {
        if (!capturing) {
            return;
        }
        capturing = false;
        if (motionDetector.running) {
            motionDetector.sensorManager.unregisterListener(motionDetector);
            motionDetector.running = false;
        }
        stopPreview();
        // Pairs with onActiveChanged(true) from startCapture.
        previewCallback.onIdle();
    }

    @Override
    public synchronized void dispose() {
        if (camera == null) {
            return;
        }
        // Capture stops first, so the sensor is unregistered and the preview stopped before the
        // camera is released.
        stopCapture();
        camera.release();
        camera = null;
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
        listener.onCameraClosed();
    }

    /** The motion detector saw the phone come to rest: focus on the new scene. */
    @Override
    public void onStill() {
        // Called by the motion detector without this monitor held; setFocus takes the lock and
        // ignores the call when not capturing.
        setFocus();
    }

    @Override
    public synchronized void setFocus() {
        if (camera == null || !capturing) {
            return;
        }
        String mode = camera.getParameters().getFocusMode();
        // A one-shot autoFocus is made only in auto or macro mode, so in continuous modes nothing
        // happens; a failure is logged, not reported.
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode)) {
            try {
                camera.autoFocus(null);
            } catch (RuntimeException e) {
                Logger.warn(TAG, "auto focus error: " + e.getMessage());
            }
        }
    }

    @Override
    public synchronized void setAutoFocus(boolean enable) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // true selects continuous-video focus and false selects auto, which setFocus then
        // triggers; an unsupported mode leaves the focus mode unchanged.
        String mode = enable ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_AUTO;
        if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(mode)) {
            parameters.setFocusMode(mode);
            camera.setParameters(parameters);
        }
    }

    @Override
    public synchronized void setZoom(int percent) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            // percent is clamped to 0..100 and scaled to the device's zoom index; with a max of
            // 60, 50% gives index 30.
            parameters.setZoom(parameters.getMaxZoom() * Math.max(0, Math.min(100, percent)) / 100);
            camera.setParameters(parameters);
        }
    }

    @Override
    public synchronized int getZoom() {
        if (camera == null) {
            return 0;
        }
        Camera.Parameters parameters = camera.getParameters();
        // The reverse of setZoom, rounded down: index 30 of max 60 reads as 50; a max of 0 returns
        // 0 so that nothing is divided by zero.
        return parameters.isZoomSupported() && parameters.getMaxZoom() > 0
                ? parameters.getZoom() * 100 / parameters.getMaxZoom() : 0;
    }

    @Override
    public synchronized int getMaxZoom() {
        // Zoom is exposed as a percentage, so the maximum is 100 whenever the device can zoom at
        // all.
        return camera != null && camera.getParameters().isZoomSupported() ? 100 : 0;
    }

    @Override
    public synchronized int setFlash(boolean on) {
        if (camera == null) {
            return -1;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Torch keeps the light on during preview; the method returns -1 without a camera or for
        // an unsupported mode, and 0 once the mode is set.
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null || !modes.contains(mode)) {
            return -1;
        }
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        return 0;
    }

    @Override
    public synchronized void switchCamera(Callback callback) {
        if (camera == null || Camera.getNumberOfCameras() < 2) {
            if (callback != null) {
                callback.onCameraSwitchError("no other camera");
            }
            return;
        }
        // Capture state and format are saved before stopCapture clears them, so the new camera can
        // resume at the same size.
        boolean wasCapturing = capturing;
        PreviewConfig config = previewConfig;
        stopCapture();
        camera.release();
        camera = null;
        // Flips the wanted facing; if no camera faces that way, openCamera opens camera 0. After a
        // failed open, camera stays null and most calls return early until open runs again.
        front = !front;
        if (!openCamera()) {
            if (callback != null) {
                callback.onCameraSwitchError("open camera error");
            }
            return;
        }
        if (wasCapturing && config != null) {
            // The range's max is in thousandths of a frame per second, so 30000 restarts capture
            // at 30.
            startCapture(config.width, config.height, config.fpsRange.maxFps / 1000);
        }
        if (callback != null) {
            callback.onCameraSwitchDone(front);
        }
    }
}
