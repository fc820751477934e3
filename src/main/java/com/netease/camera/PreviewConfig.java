/*
 * Describes a camera preview as width, height and a frame-rate range, with equality and hashing
 * over all three, so matching configs compare equal.
 */
package com.netease.camera;

final public class PreviewConfig {

	public final int width;
	public final int height;
	public final FpsRange fpsRange;
	private final int hashSeed = 17;

	public PreviewConfig(int width, int height, FpsRange fpsRange) {
		this.width = width;
		this.height = height;
		this.fpsRange = fpsRange;
	}

	public final String toString() {
		return this.width + "x" + this.height + "@" + fpsRange;
	}

	@Override
	public final boolean equals(Object other) {
		if (!(other instanceof PreviewConfig)) {
			return false;
		} else {
			PreviewConfig that = (PreviewConfig) other;
			return this.width == that.width && this.height == that.height && this.fpsRange.equals(that.fpsRange);
		}
	}

	@Override
	public final int hashCode() {
		// Built from the same fields that equals checks, so equal configs always hash alike.
		return 1 + (width * 65497 + height) * 251 + fpsRange.hashCode();
	}

	public static final class FpsRange {
		public int minFps;
		public int maxFps;

		public FpsRange(int min, int max) {
			this.minFps = min;
			this.maxFps = max;
		}

		public final String toString() {
			// Rates are stored in thousandths of a frame per second, so 30000 prints as 30.0.
			return "[" + this.minFps / 1000.0f + ":" + this.maxFps / 1000.0f + "]";
		}

		@Override
		public final boolean equals(Object other) {
			if (!(other instanceof FpsRange)) {
				return false;
			} else {
				FpsRange that = (FpsRange) other;
				return this.minFps == that.minFps && this.maxFps == that.maxFps;
			}
		}

		@Override
		public final int hashCode() {
			// Both fields feed the sum, so equal ranges hash alike; 65537 spreads minFps apart
			// from maxFps.
			return 1 + 65537 * minFps + maxFps;
		}
	}

}
