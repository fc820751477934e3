package com.netease.nrtc.engine.rawapi;

/**
 * 音视频频率（会话）
 */
public interface RtcVideoFrameRate {
  /**
   * 频率
   */
  int FRAME_RATE_5 = 5;

  /**
   * 频率
   */
  int FRAME_RATE_10 = 10;

  /**
   * 频率
   */
  int FRAME_RATE_15 = 15;

  /**
   * 频率
   */
  int FRAME_RATE_20 = 20;

  /**
   * 频率
   */
  int FRAME_RATE_25 = 25;
}
