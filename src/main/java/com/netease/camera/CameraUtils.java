package com.netease.camera;

import android.hardware.Camera;

import com.netease.camera.motion.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class CameraUtils {

	/**
	 * Select suitable preview size.
	 * Sizes are sorted by area; the smallest one that is at least as large as
	 * the preset size is returned, otherwise the largest supported size.
	 * @param supportedPreviewSizes Collection of supported preview size
	 * @param previewWidth preset width
	 * @param previewHeight preset height
	 * @return preview size
	 */
	public static Size selectPreviewSize(List<Size> supportedPreviewSizes, int previewWidth, int previewHeight) {

		// Sorts the caller's list in place, ascending by area; the caller's order is lost.
		Collections.sort(supportedPreviewSizes, new Comparator() {
			@Override
			public final int compare(Object obj1, Object obj2) {
				Size size1 = (Size) obj1;
				Size size2 = (Size) obj2;
				return Integer.compare(size1.width * size1.height, size2.width * size2.height);
			}
		});

		for (Size size : supportedPreviewSizes) {
			if (size.width >= previewWidth && size.height >= previewHeight) {
				return size;
			}
		}

		// No size covers the preset, so fall back to the largest; an empty list throws here.
		return supportedPreviewSizes.get(supportedPreviewSizes.size() - 1);
	}

	/**
	 * 	选取与目标帧率最接近的选项
	 *	(|target - minFps| + |target - maxFps|)越小越好
	 */
	public static PreviewConfig.FpsRange selectFpsRange(List<PreviewConfig.FpsRange> supportedFpsRanges, int targetFps) {
		// Ranges are in thousandths of a frame per second, e.g. 30 becomes 30000.
		int target = targetFps * 1000;
		// Start far above any real difference; with target 30000 this is 3000000.
		int minDiff = 100 * target;
		PreviewConfig.FpsRange result = null;
		for (PreviewConfig.FpsRange range : supportedFpsRanges) {
			// For target 30000, range 15000..30000 gives 15000 and 30000..30000 gives 0.
			int diff = Math.abs(target - range.minFps) + Math.abs(target - range.maxFps);
			if (diff < minDiff) {
				minDiff = diff;
				result = range;
			}
		}

		// Null when the list is empty; ties keep the first range found.
		return result;
	}

	/**
	 * Whether the camera with this id faces the user; false for an id that is not there.
	 */
	public static boolean isFrontFacing(int cameraId) {
		if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
			return false;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	/**
	 * A name for the first camera facing this way (1 front, 0 back), or null when there is none.
	 */
	public static String getCameraName(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == facing) {
				return "Camera " + id + ", Facing " + (facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
						+ ", Orientation " + info.orientation;
			}
		}
		return null;
	}

}
