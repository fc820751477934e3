package com.netease.camera;

public interface CameraController extends CameraDevice {

    /**
     * Start camera preview.
     */
    void startPreview();

	/**
	 * Open/Close flash.
	 * 
	 * @param enable switch.
	 */
	void setFlashEnabled(boolean enable);

	/**
	 * Zoom is taken as a percentage.
	 */
	void setZoom(int percent);

	int getZoom();

	int getMaxZoom();

    /**
     * Get camera id by front mark.
     * 
     * @param front front mark.
     */
    int getCameraId(boolean front);

    /**
     * Only one callback is held at a time as far as this interface states.
     */
    public void setCallback(Callback callback);

	interface Callback {
		/**
		 * Reports whether the request was processed.
		 */
		void onResult(boolean processed);

		void onError(String message);
	}

	interface Listener {
		void onStart();

		void onSaved(String path);

		void onProgress(int value);

		void onStop();

		void onFailed(String error);

	}

}
