package com.welterex.androidsdk.video.mono;

import android.content.Context;
import android.opengl.GLES20;

import com.welterex.androidsdk.R;
import com.welterex.androidsdk.video.RenderConfig;
import com.welterex.androidsdk.video.glutils.FullScreenRenderer;
import com.welterex.androidsdk.video.glutils.GlUtils;

/**
 * Draws the views tiled over the viewport, each pixel looking up its source pixel shifted by the
 * depth at that place. Needs a current GL context.
 */
public class MonoVideoBackwardMappingRenderer {
    private final FullScreenRenderer renderer;
    private final RenderConfig config = RenderConfig.getDefaultRenderConfig();

    public MonoVideoBackwardMappingRenderer(Context context) {
        renderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.video_2d3d_fragment);
    }

    public void render(int viewportWidth, int viewportHeight, int rgbTex, int depthTex, float gain,
                       boolean mirrorVertical, boolean mirrorHorizontal) {
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
        renderer.prerender();
        int program = renderer.getProgram();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbTex);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "cameraTex"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, depthTex);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "disparityTex"), 1);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uGain"), gain);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "mirrorVertical"), mirrorVertical ? 1f : 0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "mirrorHorizontal"), mirrorHorizontal ? 1f : 0f);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "hTiles"), config.hTiles);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "vTiles"), config.vTiles);
        renderer.render();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlUtils.checkGlError();
    }

    public void release() {
        renderer.release();
    }
}
