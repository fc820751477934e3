/*
 * Holds an immutable width, height and frame rate, as stored in ResolutionTable; toString prints
 * one such as 640x480@15.
 */
package com.netease.nrtc.video.config;

public final class VideoFormat {
    public final int width;

    public final int height;

    public final int frameRate;

    public VideoFormat(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    @Override
    public final String toString() {
        return this.width + "x" + this.height + "@" + this.frameRate;
    }
}
