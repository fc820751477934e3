package com.netease.camera;

import android.content.Context;

public interface CameraDevice {

	/**
	 * Open camera device.
	 * 
     * @param context the context.
     * @param previewCallback the preview callback.
	 */
    void open(Context context, PreviewCallback previewCallback);

	/**
	 * Config previews.
     * 
     * @param width preview width.
     * @param height preview height.
     * @param frameRate frame rate.
	 */
    void startCapture(int width, int height, int frameRate);

	/**
	 * Set parameters using previews.
	 *	e.g. changeCaptureFormat(previewWidth, previewHeight, frameRate).
	 * @param width
	 * @param height
	 * @param frameRate
	 */
	void changeCaptureFormat(int width, int height, int frameRate);

	/**
	 * Close camera device.
	 */
	void stopCapture();

	/**
	 * Destroy resources.
	 */
	void dispose();

}
