package com.netease.camera;

public interface CameraController extends CameraDevice {

    /**
     * Focus once on what the camera sees now.
     */
    void setFocus();

	/**
	 * Keep focusing by itself, or focus only when asked.
	 */
	void setAutoFocus(boolean enable);

	/**
	 * Zoom is taken as a percentage.
	 */
	void setZoom(int percent);

	int getZoom();

	int getMaxZoom();

    /**
     * Turns the flash on or off; 0 when done.
     */
    int setFlash(boolean on);

    /**
     * Switches between the front and the back camera, reporting to the callback.
     */
    void switchCamera(Callback callback);

	interface Callback {
		/**
		 * Reports the camera now in use: true for the front one.
		 */
		void onCameraSwitchDone(boolean front);

		void onCameraSwitchError(String message);
	}

	interface Listener {
		void onCameraOpened();

		void onCameraFreezed(String message);

		void onCameraOpening(int cameraId);

		void onCameraClosed();

		void onCameraError(String error);

	}

}
