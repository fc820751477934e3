package com.netease.nrtc.engine.rawapi;

/**
 * 视频缩放模式
 */
public interface RtcVideoScalingType {
  /**
   * Video stream is scaled to fit the given aspect ratio. If the source and target have different aspect ratio, some pixels of the video will not be displayed.
   */
  int SCALE_ASPECT_FIT = 0;

  /**
   * Video stream is scaled to fill the given aspect ratio. If the source and target have different aspect ratio, the video will be cropped.
   */
  int SCALE_ASPECT_FILL = 1;

  /**
   * Video stream is scaled to adjust for the source video.
   */
  int SCALE_ASPECT_BALANCED = 2;
}
