/*
 * Draws one full-viewport quad through a shader that forward-maps a camera texture using a
 * disparity texture. The constructor fills an interleaved vertex buffer, builds the program and
 * caches its attribute locations. render sets the viewport, binds the textures to units 0 and 1,
 * and sets the gain, convergence, mirroring and tiling uniforms before drawing; release frees the
 * program. Every method issues GL calls, so each must run on a thread with a current GL context.
 */
package com.welterex.androidsdk.video.mono;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES32;

import com.welterex.androidsdk.R;
import com.welterex.androidsdk.video.glutils.GlUtils;
import com.welterex.androidsdk.video.glutils.ShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MonoVideoFragmentForwardMappingRenderer {
    private final ShaderProgram shaderProgram;
    private final FloatBuffer vertexBuffer;

    private final int positionAttribLocation;
    private final int texCoordAttribLocation;
    private final int hTiles;
    private final int vTiles;

    public MonoVideoFragmentForwardMappingRenderer(Context context, int hTiles, int vTiles) {
        // Five floats per vertex, x, y, z then u, v, forming two triangles; v runs from 1 at the
        // bottom edge to 0 at the top.
        final float[] vertices = {
                -1.0f, -1.0f, 0.0f, 0.0f, 1.0f,
                1.0f, -1.0f, 0.0f, 1.0f, 1.0f,
                -1.0f, 1.0f, 0.0f, 0.0f, 0.0f,
                1.0f, 1.0f, 0.0f, 1.0f, 0.0f,
                1.0f, -1.0f, 0.0f, 1.0f, 1.0f,
                -1.0f, 1.0f, 0.0f, 0.0f, 0.0f
        };
        vertexBuffer = ByteBuffer
                .allocateDirect(vertices.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(vertices).position(0);

        GLES20.glClearColor(1.0f, 0.0f, 1.0f, 1.0f);
        // Culling stays off because the second triangle, (1,1), (1,-1), (-1,1), winds clockwise
        // while the first winds counter-clockwise.
        GLES32.glDisable(GLES32.GL_CULL_FACE);

        shaderProgram = new ShaderProgram(context, R.raw.mirroring_vertex, R.raw.fragment_forward_mapping_fragment);
        GlUtils.checkGlError();
        positionAttribLocation = GLES32.glGetAttribLocation(shaderProgram.getHandle(), "aPosition");
        GlUtils.checkGlError();
        texCoordAttribLocation = GLES32.glGetAttribLocation(shaderProgram.getHandle(), "aTextureCoord");
        GlUtils.checkGlError();
        this.hTiles = hTiles;
        this.vTiles = vTiles;
    }

    public void release() {
        shaderProgram.release();
    }

    /**
     * Draws a full-screen quad that forward-maps the camera texture using the disparity texture.
     */
    public void render(int viewportWidth, int viewportHeight, int cameraTex, int disparityMap, float gain, float convergence, boolean needMirrorVertical, boolean needMirrorHorizontal) {
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES32.glUseProgram(shaderProgram.getHandle());
        GlUtils.checkGlError();

        // Rewinds because the previous render left the buffer at float 3; the client-side pointer
        // takes the buffer's position at call time.
        vertexBuffer.position(0);
        // Stride is 20 bytes, one whole vertex of five floats, for both attributes.
        GLES32.glVertexAttribPointer(
                positionAttribLocation,
                3,
                GLES32.GL_FLOAT,
                false,
                3 * 4 + 2 * 4,
                vertexBuffer);
        GlUtils.checkGlError();
        // Offsetting by three floats makes the texture-coordinate pointer start at the first
        // vertex's u.
        vertexBuffer.position(3);
        GLES32.glEnableVertexAttribArray(positionAttribLocation);
        GlUtils.checkGlError();
        GLES32.glVertexAttribPointer(
                texCoordAttribLocation,
                2,
                GLES32.GL_FLOAT,
                false,
                3 * 4 + 2 * 4,
                vertexBuffer);
        GlUtils.checkGlError();
        GLES32.glEnableVertexAttribArray(texCoordAttribLocation);
        GlUtils.checkGlError();

        // Uniform locations are looked up on every frame rather than cached like the attribute
        // locations.
        final int cameraHandle = GLES32.glGetUniformLocation(shaderProgram.getHandle(), "cameraTex");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, cameraTex);
        GlUtils.checkGlError();
        // Set after the bind, so the wrap mode applies to this texture.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);
        GlUtils.checkGlError();
        // Sampler cameraTex reads texture unit 0, matching the active unit chosen above;
        // disparityTex likewise reads unit 1.
        GLES32.glUniform1i(cameraHandle, 0);
        GlUtils.checkGlError();

        final int disparityMapHandle = GLES32.glGetUniformLocation(shaderProgram.getHandle(), "disparityTex");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, disparityMap);
        GlUtils.checkGlError();
        // Same mirrored wrap on the disparity texture, so lookups shifted past an edge reflect
        // back instead of clamping or repeating.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_MIRRORED_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_MIRRORED_REPEAT);
        GlUtils.checkGlError();
        GLES32.glUniform1i(disparityMapHandle, 1);
        GlUtils.checkGlError();

        final int mirrorHorizontalHandle = GLES32.glGetUniformLocation(shaderProgram.getHandle(), "mirrorHorizontal");
        // Booleans reach the shader as floats: 1.0 for true and 0.0 for false.
        GLES32.glUniform1f(mirrorHorizontalHandle, needMirrorHorizontal ? 1.0f : 0.0f);

        final int mirrorVerticalHandle = GLES32.glGetUniformLocation(shaderProgram.getHandle(), "mirrorVertical");
        GLES32.glUniform1f(mirrorVerticalHandle, needMirrorVertical ? 1.0f : 0.0f);

        int uniformHandle = GLES32.glGetUniformLocation(shaderProgram.getHandle(), "uGain");

        // Gain and convergence pass through from the caller unchanged.
        GLES32.glUniform1f(uniformHandle, gain);
        GlUtils.checkGlError();

        uniformHandle = GLES32.glGetUniformLocation(shaderProgram.getHandle(), "uConvergence");

        GLES32.glUniform1f(uniformHandle, convergence);
        GlUtils.checkGlError();

        uniformHandle = GLES32.glGetUniformLocation(shaderProgram.getHandle(), "hTiles");

        GLES32.glUniform1i(uniformHandle, hTiles);
        GlUtils.checkGlError();

        uniformHandle = GLES32.glGetUniformLocation(shaderProgram.getHandle(), "vTiles");

        GLES32.glUniform1i(uniformHandle, vTiles);
        GlUtils.checkGlError();

        uniformHandle = GLES32.glGetUniformLocation(shaderProgram.getHandle(), "viewShift");

        // This renderer always sets the view shift to zero.
        GLES32.glUniform1f(uniformHandle, 0f);
        GlUtils.checkGlError();
        // Six vertices, the two triangles of the quad, drawn from the start of the buffer.
        GLES32.glDrawArrays(
                GLES32.GL_TRIANGLES,
                0,
                6);
        GlUtils.checkGlError();
    }
}
