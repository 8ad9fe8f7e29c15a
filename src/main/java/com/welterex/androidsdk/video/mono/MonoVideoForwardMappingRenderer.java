package com.welterex.androidsdk.video.mono;

import android.content.Context;
import android.opengl.GLES20;

import com.welterex.androidsdk.R;
import com.welterex.androidsdk.video.RenderConfig;
import com.welterex.androidsdk.video.glutils.GlUtils;
import com.welterex.androidsdk.video.glutils.ShaderProgram;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws the views tiled over the viewport by moving a grid laid over the frame: each grid point
 * moves sideways by the depth under it, and where points overlap the nearer one wins. Needs a
 * current GL context.
 */
public class MonoVideoForwardMappingRenderer {
    private static final int GRID = 128;

    private final ShaderProgram shaderProgram;
    private final RenderConfig config = RenderConfig.getDefaultRenderConfig();
    private final FloatBuffer gridPoints;
    private final ShortBuffer gridIndices;
    private final int positionLocation;

    public MonoVideoForwardMappingRenderer(Context context) {
        shaderProgram = new ShaderProgram(context, R.raw.forward_mapping_vertex, R.raw.passthru_fragment);
        positionLocation = GLES20.glGetAttribLocation(shaderProgram.getHandle(), "aPosition");

        // Points run over the frame from (0, 0) at the top left to (1, 1), two triangles a cell.
        float[] points = new float[GRID * GRID * 2];
        for (int y = 0, i = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                points[i++] = x / (GRID - 1f);
                points[i++] = y / (GRID - 1f);
            }
        }
        gridPoints = com.welterex.vrplayer.glutils.GlUtils.createFloatBuffer(points);
        gridIndices = GlUtils.createGridIndices(GRID - 1, GRID - 1);
    }

    public void render(int rgbTex, int depthTex, float gain, float convergence, boolean mirrorVertical,
                       boolean mirrorHorizontal, int viewportWidth, int viewportHeight) {
        int program = shaderProgram.getHandle();
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glUseProgram(program);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, gridPoints);
        GLES20.glEnableVertexAttribArray(positionLocation);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbTex);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "cameraTex"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, depthTex);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "disparityTex"), 1);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uGain"), gain);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uConvergence"), convergence);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "mirrorVertical"), mirrorVertical ? 1f : 0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "mirrorHorizontal"), mirrorHorizontal ? 1f : 0f);
        int viewShiftLocation = GLES20.glGetUniformLocation(program, "viewShift");

        // One view a tile, read left to right and top to bottom; the views' positions span -0.5 to
        // 0.5, so the gain is the shift between the outer views at the nearest depth.
        int views = config.hTiles * config.vTiles;
        int tileWidth = viewportWidth / config.hTiles;
        int tileHeight = viewportHeight / config.vTiles;
        for (int view = 0; view < views; view++) {
            int column = view % config.hTiles;
            int row = view / config.hTiles;
            GLES20.glViewport(column * tileWidth, (config.vTiles - 1 - row) * tileHeight, tileWidth, tileHeight);
            GLES20.glUniform1f(viewShiftLocation, views > 1 ? view / (views - 1f) - 0.5f : 0f);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, gridIndices.capacity(), GLES20.GL_UNSIGNED_SHORT, gridIndices);
        }

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
        GlUtils.checkGlError();
    }

    public void release() {
        shaderProgram.release();
    }
}
