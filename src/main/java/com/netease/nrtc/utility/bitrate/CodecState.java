package com.netease.nrtc.utility.bitrate;

import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.video.config.EncodingPolicy;

public final class CodecState {

	/**
	 * Video resolution.
	 */
	int width;
	int height;
	
	/**
	 * Real-time status for video bitrate mediation, including net level and bitrate percentages.
	 */
	byte level;
	int fixedBitrate;
	int minPercent;
	int maxPercent;
	
	/**
	 * Bitrate config for cellular net, wifi and ethernet.
	 */
	RtcConfig.CodecBitrate cellularBitrate;
	RtcConfig.CodecBitrate wifiBitrate;
	RtcConfig.CodecBitrate ethernetBitrate;
	
	/**
	 * Constructor, default video settings.
	 */
	CodecState() {
		// Defaults are 176x144, level 2 and 40 to 80 percent. A null per-network config means no
		// override.
		width = 176;
		height = 144;
		level = 2;
		fixedBitrate = 0;
		minPercent = 40;
		maxPercent = 80;
		cellularBitrate = null;
		wifiBitrate = null;
		ethernetBitrate = null;
	}
	
	/**
	 * Maps 10 to 3, 20 to 2, and 30 to 50 to 1. getVideoBitrateRange uses level 1/2/3 to pick the
	 * cellular/wifi/ethernet config. Other levels keep the previous value.
	 */
	final void updateLevel(int networkLevel) {
		switch (networkLevel) {
		case 10:
			level = 3;
			break;
		case 20:
			level = 2;
			break;
		case 30:
		case 40:
		case 50:
			level = 1;
			break;
		default:
			break;
		}
	}
	
	final int getVideoLevel() {
		return EncodingPolicy.getResolutionLevel(width, height);
	}

}
