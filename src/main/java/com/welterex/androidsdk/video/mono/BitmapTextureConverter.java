package com.welterex.androidsdk.video.mono;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Size;

import com.welterex.androidsdk.R;
import com.welterex.androidsdk.video.glutils.FrameBufferTexture;
import com.welterex.androidsdk.video.glutils.FullScreenRenderer;

import java.nio.ByteBuffer;

/**
 * Reads a GL texture back into a bitmap of a fixed size: the texture is drawn scaled into a frame
 * buffer of that size and its pixels are read. flipY flips the image vertically, which turns a
 * texture that is upright in GL terms into an upright bitmap. Needs a current GL context.
 */
public class BitmapTextureConverter {
    private final int width;
    private final int height;
    private final FrameBufferTexture frameBuffer;
    private final FullScreenRenderer renderer;
    private final ByteBuffer pixels;
    private Bitmap bitmap;

    public BitmapTextureConverter(Context context, Size size) {
        width = size.getWidth();
        height = size.getHeight();
        frameBuffer = new FrameBufferTexture(width, height, false);
        renderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.passthrough_vflip);
        pixels = ByteBuffer.allocateDirect(width * height * 4);
    }

    /**
     * Reads the texture into out, which must have the converter's size.
     */
    public void convertToTexture(int textureTarget, int textureId, boolean flipY, Bitmap out) {
        FrameBufferTexture.useframebuffer(frameBuffer);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        renderer.prerender();
        GLES20.glUniform1i(GLES20.glGetUniformLocation(renderer.getProgram(), "uTexture"), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(renderer.getProgram(), "uFlipY"), flipY ? 1f : 0f);
        renderer.render();
        pixels.rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        FrameBufferTexture.useframebuffer(null);
        pixels.rewind();
        out.copyPixelsFromBuffer(pixels);
    }

    /**
     * Like convertToTexture, into the converter's own bitmap, which the next call overwrites. It is
     * made on the first call, as converters that only fill the caller's bitmaps need none.
     */
    public Bitmap convertToBitmap(int textureTarget, int textureId, boolean flipY) {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        convertToTexture(textureTarget, textureId, flipY, bitmap);
        return bitmap;
    }

    public void release() {
        frameBuffer.freeBuffers();
        renderer.release();
    }
}
