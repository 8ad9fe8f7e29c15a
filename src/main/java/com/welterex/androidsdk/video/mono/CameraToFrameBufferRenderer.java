package com.welterex.androidsdk.video.mono;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.welterex.androidsdk.R;
import com.welterex.androidsdk.video.glutils.FrameBufferTexture;
import com.welterex.androidsdk.video.glutils.FullScreenRenderer;

/**
 * Copies the external (video) texture into an off-screen 2D texture, upright in GL terms, at the
 * size of the output. Needs a current GL context throughout.
 */
class CameraToFrameBufferRenderer {
    private final FullScreenRenderer renderer;
    private final int sourceTextureId;
    private FrameBufferTexture frameBuffer;
    private int width;
    private int height;

    CameraToFrameBufferRenderer(Context context, int width, int height) {
        renderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.texture_download_fragment);
        // Only the name is reserved: the SurfaceTexture creates the texture on each attach.
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        sourceTextureId = names[0];
        this.width = width;
        this.height = height;
        frameBuffer = new FrameBufferTexture(width, height, false);
    }

    int getSourceTextureId() {
        return sourceTextureId;
    }

    /**
     * Renders the source texture into the frame buffer, re-allocating it when the size changed.
     */
    void drawFrame(int width, int height) {
        if (width != this.width || height != this.height) {
            frameBuffer.freeBuffers();
            this.width = width;
            this.height = height;
            frameBuffer = new FrameBufferTexture(width, height, false);
        }
        FrameBufferTexture.useframebuffer(frameBuffer);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, sourceTextureId);
        renderer.prerender();
        GLES20.glUniform1i(GLES20.glGetUniformLocation(renderer.getProgram(), "sTexture"), 0);
        renderer.render();
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        FrameBufferTexture.useframebuffer(null);
    }

    int getTextureId() {
        return frameBuffer.getColorTexture();
    }

    void release() {
        renderer.release();
        frameBuffer.freeBuffers();
    }
}
