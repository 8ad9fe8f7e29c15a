package com.welterex.androidsdk.video.glutils;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws one quad over the whole viewport with a program whose vertex shader takes the clip-space
 * corner as "aPosition" (vec2). Use: prerender(), set the program's uniforms, render().
 */
public class FullScreenRenderer {
    private final ShaderProgram program;
    private final FloatBuffer quad = com.welterex.vrplayer.glutils.GlUtils.createFloatBuffer(
            new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    private final int positionLocation;

    public FullScreenRenderer(Context context, int vertexRawRes, int fragmentRawRes) {
        program = new ShaderProgram(context, vertexRawRes, fragmentRawRes);
        positionLocation = GLES20.glGetAttribLocation(program.getHandle(), "aPosition");
    }

    public int getProgram() {
        return program.getHandle();
    }

    /**
     * Makes the program current and binds the quad.
     */
    public void prerender() {
        GLES20.glUseProgram(program.getHandle());
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(positionLocation);
    }

    public void render() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
    }

    public void release() {
        program.release();
    }
}
