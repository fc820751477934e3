package com.netease.nrtc.video.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Uploads the three planes of an I420 frame to three luminance textures.
 */
public final class YuvUploader {
    private ByteBuffer copyBuffer;

    /**
     * Y is width x height, U and V are half that, rounded up; planes whose stride is wider than
     * the plane are packed first.
     */
    public void uploadFrame(int[] yuvTextures, int width, int height, int[] strides, ByteBuffer[] planes) {
        // (n + 1) / 2 rounds odd sizes up, e.g. width 641 gives a chroma width of 321.
        int[] planeWidths = {width, (width + 1) / 2, (width + 1) / 2};
        int[] planeHeights = {height, (height + 1) / 2, (height + 1) / 2};
        for (int i = 0; i < 3; i++) {
            ByteBuffer plane = planes[i];
            // GL_LUMINANCE uploads in ES 2.0 have no row-stride option, so padded rows are packed
            // first.
            if (strides[i] != planeWidths[i]) {
                int size = planeWidths[i] * planeHeights[i];
                // The copy buffer is reused across planes and frames and only ever grows.
                if (copyBuffer == null || copyBuffer.capacity() < size) {
                    copyBuffer = ByteBuffer.allocateDirect(size);
                }
                copyBuffer.clear();
                for (int row = 0; row < planeHeights[i]; row++) {
                    // duplicate leaves the caller's position and limit untouched.
                    ByteBuffer line = plane.duplicate();
                    line.position(row * strides[i]);
                    line.limit(row * strides[i] + planeWidths[i]);
                    copyBuffer.put(line);
                }
                // flip makes the packed bytes readable from position 0.
                copyBuffer.flip();
                plane = copyBuffer;
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, planeWidths[i], planeHeights[i], 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
        }
    }
}
