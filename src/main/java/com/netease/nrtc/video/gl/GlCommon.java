/*
 * Static helpers that build 4x4 column-major texture transform matrices with android.opengl.Matrix
 * and compute a view size for a scaling mode. Rotation and layout matrices are re-centered so that
 * they pivot around the middle of the 0..1 texture square. The rotation matrix is multiplied on
 * the right of the given transform.
 */
package com.netease.nrtc.video.gl;

import android.graphics.Point;
import android.opengl.Matrix;

import com.netease.nrtc.base.annotation.Annotated;

public final class GlCommon {
    /**
     * Divisor used by the balanced scaling mode in getDisplayLayout.
     */
    private static float balancedScale = 0.5625f;

    /**
     * rotation is in degrees about the z axis; re-centering makes it pivot around (0.5, 0.5).
     */
    public static float[] getRotatedMatrix(float[] transform, float rotation) {
        float[] rotationMatrix = new float[16];
        Matrix.setRotateM(rotationMatrix, 0, rotation, 0.0f, 0.0f, 1.0f);
        centerInUnitSpace(rotationMatrix);
        float[] mat = multiplyMatrices(transform, rotationMatrix);
        return mat;
    }

    public static float[] multiplyMatrices(float[] matrix1, float[] matrix2) {
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, matrix1, 0, matrix2, 0);
        return result;
    }

    public static float[] createLayoutMatrix(boolean mirror, float frameAspect, float vertexAspect) {
        float scaleX = 1.0f, scaleY = 1.0f;
        // Shrinks the axis on which the frame is relatively narrower. For example, frameAspect 2.0
        // in a vertexAspect 1.0 area gives scaleX = 0.5 and scaleY = 1.
        if (vertexAspect > frameAspect) {
            scaleY = frameAspect / vertexAspect;
        } else {
            scaleX = vertexAspect / frameAspect;
        }
        if (mirror) scaleX = -1.0f * scaleX;
        float[] scaleMatrix = new float[16];
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.scaleM(scaleMatrix, 0, scaleX, scaleY, 1.0f);
        centerInUnitSpace(scaleMatrix);
        return scaleMatrix;
    }

    public static Point getDisplayLayout(ScalingType scalingType, float framePaspectRatio, int width, int height) {
        float scaleFactor = 1.0F;
        switch (scalingType) {
            case SCALE_ASPECT_FIT:
                scaleFactor = 1.0F;
                break;
            case SCALE_ASPECT_FILL:
                scaleFactor = 0.0F;
                break;
            case SCALE_ASPECT_BALANCED:
                scaleFactor = balancedScale;
                break;
            default:
                throw new IllegalArgumentException();
        }

        // FILL, or an aspect ratio of zero, returns the full width and height. Otherwise each side
        // is capped: FIT with 1000x1000 and aspect 2.0 gives min(1000, 2000) by min(1000, 500),
        // which is 1000x500.
        if (scaleFactor != 0.0F && framePaspectRatio != 0.0F) {
            int maxWidth = Math.min(width, Math.round((float) height / scaleFactor * framePaspectRatio));
            int maxHeight = Math.min(height, Math.round((float) width / scaleFactor / framePaspectRatio));
            return new Point(maxWidth, maxHeight);
        } else {
            return new Point(width, height);
        }
    }

    /**
     * Sets the translation so that (0.5, 0.5) maps to itself. For a mirror scale of -1, the x
     * offset becomes 1, sending 0 to 1 and 1 to 0.
     */
    private static void centerInUnitSpace(float[] matrix) {
        matrix[12] -= 0.5f * (matrix[0] + matrix[4]);
        matrix[13] -= 0.5f * (matrix[1] + matrix[5]);
        matrix[12] += 0.5F;
        matrix[13] += 0.5F;
    }

    @Annotated
    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED;
    }
}
