package com.netease.camera;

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

}
