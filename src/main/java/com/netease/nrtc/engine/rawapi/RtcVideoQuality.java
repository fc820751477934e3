package com.netease.nrtc.engine.rawapi;

/**
 * 视频质量（会话）
 */
public interface RtcVideoQuality {

  /**
   * 默认
   */
  int QUALITY_DEFAULT = 0;

  /**
   * 低清
   */
  int QUALITY_LOW = 1;

  /**
   * 普清
   */
  int QUALITY_MEDIUM = 2;

  /**
   * 高清
   */
  int QUALITY_HIGH = 3;

  /**
   * 480P
   */

  int QUALITY_480P = 4;

  /**
   * 720P
   */
  int QUALITY_720P = 5;
}
