/*
 * Receives preview frames with their config and camera id, plus idle and activity-change notices.
 */
package com.netease.camera;

public interface PreviewCallback {

	/**
	 * 	视频帧数据回调
	 */
	void onFrame(byte[] videoFrame, PreviewConfig previewConfig, int cameraId, boolean format, long timestamp);

	/**
	 * 	idle状态反馈
	 */
	void onIdle();

	/**
	 * 	活动状态变化时反馈
	 */
	void onActiveChanged(boolean active);

}
