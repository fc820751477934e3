/*
 * Holds the audio bitrate bounds, weights and network level, and derives the target bitrate as
 * max(scale × maxBitrate, minBitrate), with the scale picked by level. setWeights also restores
 * the 8 to 64 kbps bounds and sets the target to the maximum, so setLevel must follow it for a
 * level scale to apply. BitrateController reads and writes these fields directly.
 */
package com.netease.nrtc.utility.bitrate;

final class AudioBitrateState {

	/**
	 * Bitrate scale per network level.
	 */
	static float scale10 = 1.0f;
	static float scale20 = 0.8f;
	static float scale30 = 0.7f;
	static float scale40 = 0.7f;
	static float scale50 = 0.1f; 
	/**
	 * Used for any level other than 10, 20, 30, 40 and 50; the static scales are shared by every
	 * instance.
	 */
	static float scaleDefault = 0.8f;
	
	/**
	 * Bitrate weights (down, up)
	 */
	int downWeight;
	int upWeight;
	
	/**
	 * Real-time status for audio bitrate mediation.
	 */
	int targetBitrate;
	int minBitrate;
	int maxBitrate;
	
	/**
	 * Network level
	 */
	int level = 20;
	
	/**
	 * Constructor, default weights and bitrate status.
	 */
	AudioBitrateState() {
		setWeights(10, 10);
	}
	
	final void setWeights(int downWeight, int upWeight) {
		this.downWeight = downWeight;
		this.upWeight = upWeight;
		
		maxBitrate = 64 * 1000;
		minBitrate = 8 * 1000;
		targetBitrate = maxBitrate;
	}
	
	final void setLevel(int networkLevel) {
		switch(networkLevel) {
		case 10:
			targetBitrate = Math.max((int)(scale10 * maxBitrate), minBitrate);
			break;
		case 20:
			targetBitrate = Math.max((int)(scale20 * maxBitrate), minBitrate);
			break;
		case 30:
			targetBitrate = Math.max((int)(scale30 * maxBitrate), minBitrate);
			break;
		case 40:
			targetBitrate = Math.max((int)(scale40 * maxBitrate), minBitrate);
			break;
		case 50:
			// 0.1 × 64000 = 6400 falls below the 8000 floor, so level 50 yields 8000.
			targetBitrate = Math.max((int)(scale50 * maxBitrate), minBitrate);
			break;
		default:
			targetBitrate = Math.max((int)(scaleDefault * maxBitrate), minBitrate);
			break;
		}
		level = networkLevel;
	}
}
