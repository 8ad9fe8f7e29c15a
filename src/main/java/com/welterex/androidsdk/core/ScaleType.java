package com.welterex.androidsdk.core;

import android.graphics.Matrix;

/**
 * How the depth view places its texture on the surface. A screen-space matrix maps texture pixels
 * to surface pixels, y pointing down, like an ImageView's draw matrix.
 */
public enum ScaleType {
    /** The matrix given to DepthView#setTransformMatrix. */
    MATRIX,
    /** Stretches the texture over the whole surface. */
    FILL,
    /** Fits the whole texture inside the surface, keeping its aspect, centred. */
    FIT_CENTER,
    /** Covers the whole surface, keeping the aspect, centred; the overflow is cropped. */
    CROP_FILL,
    /** Crops the texture to its centred square and fits that square inside the surface. */
    CROP_FIT_SQUARE;

    /**
     * Returns the screen-space matrix of this type; the identity for MATRIX and while the texture
     * size is unknown (0).
     */
    public Matrix getMatrixScreenSpace(int surfaceW, int surfaceH, int textureW, int textureH) {
        Matrix matrix = new Matrix();
        if (textureW <= 0 || textureH <= 0) {
            return matrix;
        }
        float scaleX = (float) surfaceW / textureW;
        float scaleY = (float) surfaceH / textureH;
        switch (this) {
            case FILL:
                break;
            case FIT_CENTER:
                scaleX = scaleY = Math.min(scaleX, scaleY);
                break;
            case CROP_FILL:
                scaleX = scaleY = Math.max(scaleX, scaleY);
                break;
            case CROP_FIT_SQUARE:
                scaleX = scaleY = (float) Math.min(surfaceW, surfaceH) / Math.min(textureW, textureH);
                break;
            default:
                return matrix;
        }
        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate((surfaceW - textureW * scaleX) / 2f, (surfaceH - textureH * scaleY) / 2f);
        return matrix;
    }

    /**
     * Turns a screen-space matrix into the column-major 4x4 uMVP of the full-screen quad, which
     * stands for the texture: clip space goes to texture pixels, through the matrix, and back from
     * surface pixels to clip space. A null matrix or an unknown size leaves the quad filling the
     * surface.
     */
    public static float[] convertToRenderSpace(Matrix screenSpace, int surfaceW, int surfaceH, int textureW, int textureH) {
        float[] mvp = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        if (screenSpace == null || surfaceW <= 0 || surfaceH <= 0 || textureW <= 0 || textureH <= 0) {
            return mvp;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(textureW / 2f, -textureH / 2f);
        matrix.postTranslate(textureW / 2f, textureH / 2f);
        matrix.postConcat(screenSpace);
        matrix.postScale(2f / surfaceW, -2f / surfaceH);
        matrix.postTranslate(-1f, 1f);
        float[] values = new float[9];
        matrix.getValues(values);
        mvp[0] = values[Matrix.MSCALE_X];
        mvp[1] = values[Matrix.MSKEW_Y];
        mvp[3] = values[Matrix.MPERSP_0];
        mvp[4] = values[Matrix.MSKEW_X];
        mvp[5] = values[Matrix.MSCALE_Y];
        mvp[7] = values[Matrix.MPERSP_1];
        mvp[12] = values[Matrix.MTRANS_X];
        mvp[13] = values[Matrix.MTRANS_Y];
        mvp[15] = values[Matrix.MPERSP_2];
        return mvp;
    }
}
