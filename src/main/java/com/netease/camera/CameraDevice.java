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
    void configure(int width, int height, int frameRate);

	/**
	 * Set parameters using previews.
	 *	e.g. setParameters(previewWidth, previewHeight, frameRate).
	 * @param width
	 * @param height
	 * @param frameRate
	 */
	void setParameters(int width, int height, int frameRate);

	/**
	 * Close camera device.
	 */
	void close();

	/**
	 * Destroy resources.
	 */
	void release();

}
