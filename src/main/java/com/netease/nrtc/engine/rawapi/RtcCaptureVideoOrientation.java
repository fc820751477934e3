package com.netease.nrtc.engine.rawapi;

/**
 * The numbering is not in rotation order: right landscape is 1 and upside-down portrait is 2.
 */
public interface RtcCaptureVideoOrientation {

    /**
     * Portrait.
     */
    int ORIENTATION_PORTRAIT = 0;

    /**
     * Portrait upside down.
     */
    int ORIENTATION_PORTRAIT_UPSIDEDOWN = 2;

    /**
     * Landscape right.
     */
    int ORIENTATION_LANDSCAPE_RIGHT = 1;

    /**
     * Landscape left.
     */
    int ORIENTATION_LANDSCAPE_LEFT = 3;
}
