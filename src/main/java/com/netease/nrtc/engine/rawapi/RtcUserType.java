package com.netease.nrtc.engine.rawapi;

/**
 * Terminal type codes. The values jump from 3 to 101 and 201, so they are not contiguous.
 */
public interface RtcUserType {
  /**
   * 设置终端标识 yixin
   */
  int YIXIN = 0;

  /**
   * 设置终端标识 supercall
   */
  int SUPERCALL = 1;

  /**
   * 设置终端标识 nim
   */
  int NIM = 2;

  /**
   *  音视频 nrtc
   */
  int NRTC = 3;

  /**
   * 音箱 HS
   */
  int HS = 101;

  /**
   *  摄像头 camera
   */
  int CAMERA = 201;
}
