package com.welterex.androidsdk.video.glutils;

import android.opengl.GLES20;

/**
 * The SDK's frame buffer with an RGBA color texture. Full-screen passes need no depth test, so
 * with withDepthBuffer false the depth renderbuffer is dropped again.
 */
public class FrameBufferTexture extends com.welterex.androidsdk.core.FrameBufferTexture {

    public FrameBufferTexture(int width, int height, boolean withDepthBuffer) {
        super(width, height);
        if (!withDepthBuffer) {
            useframebuffer(this);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, 0);
            useframebuffer(null);
            GLES20.glDeleteRenderbuffers(1, new int[]{depthRenderbuffer}, 0);
            depthRenderbuffer = -1;
        }
    }
}
