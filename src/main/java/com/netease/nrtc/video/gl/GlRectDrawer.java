/*
 * Draws one frame as a quad filling the viewport, either from an external OES texture or from
 * three single-channel Y, U and V textures. Each draw method builds its program on its first call
 * and keeps it in a field. It then binds its textures to fixed units and hands off to drawRect,
 * which sets the texture matrix and vertex arrays and draws the strip. Every call, release
 * included, changes GL state, so all of them need one thread with a current context.
 */
package com.netease.nrtc.video.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws an external OES texture or three I420 luminance textures onto a full-viewport quad,
 * sampling them through a texture matrix. Programs are built on first use on the GL thread.
 */
public final class GlRectDrawer implements GlDrawer {
    /**
     * Clip-space positions pass straight through, while texture coordinates are multiplied by
     * texMatrix, so a caller can flip, crop or rotate the sampled image without changing the quad.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 texMatrix;\n"
            + "attribute vec4 in_pos;\n"
            + "attribute vec4 in_tc;\n"
            + "varying vec2 interp_tc;\n"
            + "void main() {\n"
            + "    gl_Position = in_pos;\n"
            + "    interp_tc = (texMatrix * in_tc).xy;\n"
            + "}\n";

    /**
     * Sampling an external OES texture needs this extension line and a samplerExternalOES uniform;
     * a plain sampler2D cannot read such a texture.
     */
    private static final String OES_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 interp_tc;\n"
            + "uniform samplerExternalOES oes_tex;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(oes_tex, interp_tc);\n"
            + "}\n";

    /**
     * Each plane is read from the red channel of a luminance texture. U and V are shifted by 0.5
     * so that mid-grey chroma becomes zero before the weighted sums give red, green and blue, and
     * alpha is fixed at 1.
     */
    private static final String YUV_FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 interp_tc;\n"
            + "uniform sampler2D y_tex;\n"
            + "uniform sampler2D u_tex;\n"
            + "uniform sampler2D v_tex;\n"
            + "void main() {\n"
            + "    float y = texture2D(y_tex, interp_tc).r;\n"
            + "    float u = texture2D(u_tex, interp_tc).r - 0.5;\n"
            + "    float v = texture2D(v_tex, interp_tc).r - 0.5;\n"
            + "    gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.77 * u, 1);\n"
            + "}\n";

    /** The quad in clip space and its texture coordinates, as triangle strips. */
    private static final FloatBuffer RECT_VERTICES = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    /**
     * Pairs with RECT_VERTICES point by point, so clip-space (-1,-1) samples texture (0,0) and
     * (1,1) samples (1,1) before texMatrix is applied.
     */
    private static final FloatBuffer RECT_TEX_COORDS = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

    /**
     * 0 means not built; glCreateProgram returns 0 only on failure, so the field doubles as the
     * built flag.
     */
    private int oesProgram;
    private int yuvProgram;

    private static FloatBuffer floatBuffer(float... values) {
        // GL reads vertex arrays from native memory, so the buffer is direct and in native byte
        // order. At 4 bytes per float, 8 values take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is reset to 0 for glVertexAttribPointer to
        // read from the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // On a compile failure the log is read before the shader is deleted, and it is then thrown
        // so that a broken shader is never linked.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("compile shader error: " + log);
        }
        return shader;
    }

    private static int createProgram(String fragmentSource) {
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Shaders still attached are only flagged for deletion, so they live on inside the program
        // and are freed with it.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("link program error: " + log);
        }
        return program;
    }

    private static void drawRect(int program, float[] texMatrix, int viewportWidth, int viewportHeight) {
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "texMatrix"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "in_pos");
        int texCoord = GLES20.glGetAttribLocation(program, "in_tc");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, RECT_VERTICES);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, RECT_TEX_COORDS);
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
        // Four strip vertices make two triangles that cover the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    @Override
    public void drawTexture(int oesTextureId, float[] texMatrix, int viewportWidth, int viewportHeight) {
        // Built on the first draw, on whatever thread holds the current context then; later draws
        // reuse it.
        if (oesProgram == 0) {
            oesProgram = createProgram(OES_FRAGMENT_SHADER);
        }
        GLES20.glUseProgram(oesProgram);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(oesProgram, "oes_tex"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        drawRect(oesProgram, texMatrix, viewportWidth, viewportHeight);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    @Override
    public void drawYuv(int[] yuvTextures, float[] texMatrix, int viewportWidth, int viewportHeight) {
        if (yuvProgram == 0) {
            yuvProgram = createProgram(YUV_FRAGMENT_SHADER);
        }
        GLES20.glUseProgram(yuvProgram);
        String[] samplers = {"y_tex", "u_tex", "v_tex"};
        // Sampler i reads texture unit i, so Y, U and V land on units 0, 1 and 2 in the order of
        // yuvTextures.
        for (int i = 0; i < 3; i++) {
            GLES20.glUniform1i(GLES20.glGetUniformLocation(yuvProgram, samplers[i]), i);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
        }
        drawRect(yuvProgram, texMatrix, viewportWidth, viewportHeight);
        // Unbinds each unit again so later GL users do not find these textures still bound.
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    @Override
    public void release() {
        if (oesProgram != 0) {
            GLES20.glDeleteProgram(oesProgram);
            oesProgram = 0;
        }
        if (yuvProgram != 0) {
            GLES20.glDeleteProgram(yuvProgram);
            yuvProgram = 0;
        }
    }
}
