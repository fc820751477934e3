package com.netease.nrtc.video.gl;

import com.netease.nrtc.base.annotation.Annotated;

/**
 * Interface for drawing frames on EGL surfaces.
 */
@Annotated
public interface GlDrawer {
    /**
     * Functions for drawing frames with different sources on the surface that is current on the
     * calling thread.
     */
    void drawOes(int oesTextureId, float[] texMatrix, int viewportX, int viewportY);
    /**
     * drawOes takes a viewport origin but drawRgb takes the frame size, so the trailing ints
     * differ in meaning.
     */
    void drawRgb(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight);

    /**
     * Release all GL resources held by the drawer.
     */
    void release();
}
