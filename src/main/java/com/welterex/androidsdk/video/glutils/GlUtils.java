package com.welterex.androidsdk.video.glutils;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * GL helpers of the video pipelines. They need a current GL context.
 */
public final class GlUtils {
    private GlUtils() {
    }

    /**
     * Throws on the oldest pending GL error.
     */
    public static void checkGlError() {
        com.welterex.vrplayer.glutils.GlUtils.checkGlError();
    }

    /**
     * Uploads a bitmap of any size into a linear, edge-clamped 2D texture. A texture is created
     * when null is passed, so callers must keep the returned one.
     */
    public static Texture uploadTexture(Bitmap bitmap, Texture texture) {
        if (texture == null) {
            texture = new Texture();
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getHandle());
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texture;
    }

    /**
     * Indices for GL_TRIANGLES of rows x columns quads, two triangles a quad, over a grid of
     * (rows + 1) x (columns + 1) points laid row by row.
     */
    public static ShortBuffer createGridIndices(int rows, int columns) {
        ShortBuffer indices = ByteBuffer.allocateDirect(rows * columns * 6 * 2).order(ByteOrder.nativeOrder())
                .asShortBuffer();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int topLeft = row * (columns + 1) + column;
                int bottomLeft = topLeft + columns + 1;
                indices.put((short) topLeft).put((short) bottomLeft).put((short) (topLeft + 1))
                        .put((short) (topLeft + 1)).put((short) bottomLeft).put((short) (bottomLeft + 1));
            }
        }
        indices.position(0);
        return indices;
    }
}
