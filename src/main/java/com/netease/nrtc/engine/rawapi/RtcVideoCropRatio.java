/*
 * Integer codes for fixed video crop ratios, with 0 meaning no crop; RtcParameters accepts only
 * these six values for its fixed crop ratio key.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcVideoCropRatio {

    /**
     * 不裁剪
     */
    int CROP_RATIO_NONE = 0;

    /**
     * 16:9裁剪
     */
    int CROP_RATIO_16_9 = 1;

    /**
     * 4:3裁剪
     */
    int CROP_RATIO_4_3 = 2;

    /**
     * 3:2裁剪
     */
    int CROP_RATIO_3_2 = 3;

    /**
     * 1:1裁剪
     */
    int CROP_RATIO_1_1 = 4;

    /**
     * 16:10裁剪
     */
    int CROP_RATIO_16_10 = 5;
}
