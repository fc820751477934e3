package com.netease.nrtc.video.gl;

import android.opengl.GLES20;

public final class GlTextureUtils {
    /**
     * Generates a texture of the given target (2D or external OES), bound to it, with linear
     * filtering and edges clamped.
     */
    public static int createTexture(int target) {
        // Linear filtering without mipmaps and clamped edges are what external OES textures
        // accept. 2D textures of any size work with these settings too. The texture is left bound.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int texture = textures[0];
        GLES20.glBindTexture(target, texture);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texture;
    }
}
