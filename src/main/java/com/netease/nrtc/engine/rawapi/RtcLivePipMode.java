/*
 * Live picture-in-picture layout codes 0 to 4: floating window on the right or left in portrait,
 * split screen, proportionally scaled split screen, and enhanced mode.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcLivePipMode {
    /**
     * 悬浮窗（右侧，竖屏）
     */
    int PIP_FLOATING_RIGHT_VERTICAL = 0;
    /**
     * 悬浮窗（左侧，竖屏）
     */
    int PIP_FLOATING_LEFT_VERTICAL = 1;
    /**
     * 分屏
     */
    int PIP_SPLIT_SCREEN = 2;
    /**
     * 等比缩放分屏
     */
    int PIP_SPLIT_SCREEN_SCALING = 3;
    /**
     * 增强模式
     */
    int PIP_ENHANCE = 4;
}
