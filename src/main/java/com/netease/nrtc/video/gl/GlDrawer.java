package com.netease.nrtc.video.gl;

import com.netease.nrtc.base.annotation.Annotated;

/**
 * Interface for drawing frames on EGL surfaces.
 */
@Annotated
public interface GlDrawer {
    /**
     * Draw a frame with different sources on the surface that is current on the calling thread,
     * filling a viewport of the given size.
     */
    void drawTexture(int oesTextureId, float[] texMatrix, int viewportWidth, int viewportHeight);

    void drawYuv(int[] yuvTextures, float[] texMatrix, int viewportWidth, int viewportHeight);

    /**
     * Release all GL resources held by the drawer.
     */
    void release();
}
