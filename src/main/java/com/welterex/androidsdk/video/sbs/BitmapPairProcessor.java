package com.welterex.androidsdk.video.sbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Pair;
import android.util.Size;

import com.welterex.androidsdk.R;
import com.welterex.androidsdk.video.glutils.FrameBufferTexture;
import com.welterex.androidsdk.video.glutils.FullScreenRenderer;

import java.nio.ByteBuffer;

/**
 * Reads a side-by-side frame texture (upright in GL terms) back into upright bitmaps of a given
 * size per eye: the frame is drawn into a frame buffer two eyes wide and read out. The bitmaps are
 * reused by the next call. Needs a current GL context.
 */
class BitmapPairProcessor {
    private final int width;
    private final int height;
    private final FrameBufferTexture frameBuffer;
    private final FullScreenRenderer renderer;
    private final ByteBuffer pixels;
    private Bitmap left;
    private Bitmap right;

    BitmapPairProcessor(Context context, Size eyeSize) {
        width = eyeSize.getWidth();
        height = eyeSize.getHeight();
        frameBuffer = new FrameBufferTexture(2 * width, height, false);
        renderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.bitmap_download);
        pixels = ByteBuffer.allocateDirect(2 * width * height * 4);
    }

    /**
     * Returns the pair (left eye, right eye). An aux texture, when given (auxTexId != -1), holds a
     * disparity map (grey 128 none, one level 1/255 of the width, the right eye's point lies that
     * far right of the left eye's): the left eye is shifted by it towards the right eye, so that a
     * model sees only the disparity still left over. The pair is made on the first call, as
     * processors that only renderTo need none.
     */
    Pair<Bitmap, Bitmap> process(int texType, int texId, int auxTexType, int auxTexId) {
        if (left == null) {
            left = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            right = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        draw(texType, texId, auxTexType, auxTexId);
        read(0, width, left);
        read(width, width, right);
        FrameBufferTexture.useframebuffer(null);
        return new Pair<>(left, right);
    }

    /**
     * Draws the whole frame into out, which is two eyes wide.
     */
    void renderTo(int texType, int texId, Bitmap out) {
        draw(texType, texId, -1, -1);
        read(0, 2 * width, out);
        FrameBufferTexture.useframebuffer(null);
    }

    void release() {
        renderer.release();
        frameBuffer.freeBuffers();
    }

    private void draw(int texType, int texId, int auxTexType, int auxTexId) {
        FrameBufferTexture.useframebuffer(frameBuffer);
        GLES20.glViewport(0, 0, 2 * width, height);
        renderer.prerender();
        int program = renderer.getProgram();
        if (auxTexId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(auxTexType, auxTexId);
        }
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uDisparity"), 1);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uDisparityGain"), auxTexId != -1 ? 1f : 0f);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(texType, texId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        renderer.render();
    }

    private void read(int x, int readWidth, Bitmap out) {
        pixels.rewind();
        GLES20.glReadPixels(x, 0, readWidth, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();
        out.copyPixelsFromBuffer(pixels);
    }
}
