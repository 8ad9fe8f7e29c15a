package com.welterex.androidsdk.core;

import app.depthview.GlUtil;

import android.graphics.Point;
import android.opengl.GLES20;
import android.util.Log;

public class FrameBufferTexture {
    private static final String TAG = "FrameBufferTexture";
    public int colorTexture = -1;
    public int depthRenderbuffer = -1;
    public int framebuffer = -1;
    public int height;
    public int width;

    /**
     * Needs a current GL context on the calling thread. On an incomplete framebuffer it deletes
     * the partly built objects before throwing.
     */
    public FrameBufferTexture(int width, int height) {
        if (initBuffers(width, height) != 36053) {
            freeBuffers();
            GlUtil.checkGlError();
            Log.e(TAG, "mFrameBuffer: giving up on complete framebuffer");
            throw new RuntimeException("mFrameBuffer: giving up on building a complete framebuffer");
        }
    }

    // Binds the given frame buffer, or the default one if it is missing or freed
    public static void useframebuffer(FrameBufferTexture texture) {
        // 0 is the default framebuffer and -1 marks a freed one, so only positive handles are
        // bound.
        if (texture != null && texture.framebuffer > 0) {
            GLES20.glBindFramebuffer(36160, texture.framebuffer);
            return;
        }
        GLES20.glBindFramebuffer(36160, 0);
    }

    /**
     * Builds an RGBA8 color texture and a 16-bit depth renderbuffer of the same size and attaches
     * both. It returns the GL_FRAMEBUFFER status and leaves framebuffer 0 bound.
     */
    public final int initBuffers(int width, int height) {
        this.width = width;
        this.height = height;
        this.colorTexture = GlUtil.createTexture();
        GLES20.glBindTexture(3553, this.colorTexture);
        // Linear filtering and clamp-to-edge; with clamping, non-power-of-two sizes are legal in
        // GLES 2.0.
        GLES20.glTexParameteri(3553, 10240, 9729);
        GLES20.glTexParameteri(3553, 10241, 9729);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
        GlUtil.checkGlError();
        // A null pixel pointer only allocates storage, leaving the contents undefined until
        // rendered to.
        GLES20.glTexImage2D(3553, 0, 6408, width, height, 0, 6408, 5121, null);
        GlUtil.checkGlError();
        GLES20.glBindTexture(3553, 0);
        GlUtil.checkGlError();
        int[] depthRenderbuffers = new int[1];
        GLES20.glGenRenderbuffers(1, depthRenderbuffers, 0);
        this.depthRenderbuffer = depthRenderbuffers[0];
        GLES20.glBindRenderbuffer(36161, this.depthRenderbuffer);
        GLES20.glRenderbufferStorage(36161, 33189, width, height);
        GLES20.glBindRenderbuffer(36161, 0);
        GlUtil.checkGlError();
        int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        this.framebuffer = framebuffers[0];
        GLES20.glBindFramebuffer(36160, this.framebuffer);
        GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.colorTexture, 0);
        GLES20.glFramebufferRenderbuffer(36160, 36096, 36161, this.depthRenderbuffer);
        int glCheckFramebufferStatus = GLES20.glCheckFramebufferStatus(36160);
        if (glCheckFramebufferStatus != 36053) {
            Log.e(TAG, "FrameBuffer Incomplete!!! " + glCheckFramebufferStatus);
        }
        GLES20.glBindFramebuffer(36160, 0);
        return glCheckFramebufferStatus;
    }

    /**
     * Safe to call repeatedly: each handle is deleted only while positive, then set to -1.
     */
    public void freeBuffers() {
        float[] identityMatrix = GlUtil.IDENTITY_MATRIX;
        if (this.colorTexture > 0) {
            GLES20.glDeleteTextures(1, new int[]{this.colorTexture}, 0);
        }
        this.colorTexture = -1;
        if (this.depthRenderbuffer > 0) {
            GLES20.glDeleteRenderbuffers(1, new int[]{this.depthRenderbuffer}, 0);
        }
        this.depthRenderbuffer = -1;
        if (this.framebuffer > 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{this.framebuffer}, 0);
        }
        this.framebuffer = -1;
        GlUtil.checkGlError();
    }

    public int getColorTexture() {
        return this.colorTexture;
    }

    /**
     * Reports the size from the last initBuffers call, even after the buffers are freed.
     */
    public Point getResolution() {
        return new Point(this.width, this.height);
    }
}
