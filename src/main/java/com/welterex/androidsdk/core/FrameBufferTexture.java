/*
 * Wraps an offscreen GLES 2.0 frame buffer with an RGBA colour texture and a 16-bit depth
 * renderbuffer of the given size. The constructor builds all three objects and, if the frame
 * buffer is not complete, frees them and throws. useframebuffer switches rendering between this
 * target and the default frame buffer, and freeBuffers deletes the objects and resets their
 * handles to -1 so repeated calls do nothing more. As with any GL call, each method needs a
 * current GL context on the calling thread.
 */
package com.welterex.androidsdk.core;

import app.depthview.GlUtil;

import android.graphics.Point;
import android.opengl.GLES20;
import android.util.Log;

public class FrameBufferTexture {
    private static final String TAG = "FrameBufferTexture";
    /**
     * A handle of -1 means not allocated; freeBuffers and useframebuffer only act on positive
     * handles.
     */
    public int colorTexture = -1;
    public int depthRenderbuffer = -1;
    public int framebuffer = -1;
    public int height;
    public int width;

    public FrameBufferTexture(int width, int height) {
        // initBuffers leaves its objects allocated even on failure, so they are freed before the
        // exception is thrown.
        if (initBuffers(width, height) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            freeBuffers();
            GlUtil.checkGlError();
            Log.e(TAG, "mFrameBuffer: giving up on complete framebuffer");
            throw new RuntimeException("mFrameBuffer: giving up on building a complete framebuffer");
        }
    }

    // Binds the given frame buffer, or the default one if it is missing or freed
    public static void useframebuffer(FrameBufferTexture texture) {
        if (texture != null && texture.framebuffer > 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, texture.framebuffer);
            return;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Returns the glCheckFramebufferStatus result and leaves the texture, renderbuffer and frame
     * buffer bindings reset to 0.
     */
    public final int initBuffers(int width, int height) {
        this.width = width;
        this.height = height;
        this.colorTexture = GlUtil.createTexture();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.colorTexture);
        // No mipmaps are created, so the minifying filter must be a non-mipmap one or the texture
        // would be incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError();
        // Passing null allocates storage of width by height without uploading pixels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GlUtil.checkGlError();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GlUtil.checkGlError();
        int[] depthRenderbuffers = new int[1];
        GLES20.glGenRenderbuffers(1, depthRenderbuffers, 0);
        this.depthRenderbuffer = depthRenderbuffers[0];
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, this.depthRenderbuffer);
        // In GLES 2.0 all attachments must have the same size for the frame buffer to be complete,
        // so the depth buffer uses the colour texture's width and height.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        GlUtil.checkGlError();
        int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        this.framebuffer = framebuffers[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.colorTexture, 0);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, this.depthRenderbuffer);
        int glCheckFramebufferStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (glCheckFramebufferStatus != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "FrameBuffer Incomplete!!! " + glCheckFramebufferStatus);
        }
        // Restores the default frame buffer so later drawing does not land in this target by
        // accident.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return glCheckFramebufferStatus;
    }

    public void freeBuffers() {
        // Each handle is deleted only if positive and then set to -1, so a second call deletes
        // nothing.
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
     * Returns the size given at creation; it is not reset by freeBuffers.
     */
    public Point getResolution() {
        return new Point(this.width, this.height);
    }
}
