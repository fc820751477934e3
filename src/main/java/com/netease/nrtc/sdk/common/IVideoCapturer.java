package com.netease.nrtc.sdk.common;

public interface IVideoCapturer {
    /**
     * Video capturer type.
     */
    enum Type {
        /**
         * The only capturer type so far; getType on CameraCapturer returns it.
         */
        CAMERA
    }

    /**
     * Returns the capturer type.
     */
    Type getType();
}
