/*
 * Abstract GLTextureView renderer base that holds the shared state for drawing an input surface
 * texture: surface size, offscreen frame buffer, scale type, draw matrices, ACT settings and
 * interlacing parameters. The ACT setters write each value both into the attached ACTSettings and
 * into the renderer's own mirror fields, but only when settings are attached. getScaleViewport may
 * resolve CROP_FIT_SQUARE into a concrete scale type, yet always returns a full-surface viewport
 * at the origin. onSurfaceDestroyed frees the frame buffer objects and releases the surface
 * texture.
 */
package com.welterex.androidsdk.core;

import app.depthview.ACTSettings;
import app.depthview.DisplayConfig;
import app.depthview.RenderSurfaceTexture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public abstract class DepthViewRenderer implements GLTextureView.Renderer {
    public static final double EPSILON = 1.0E-6d;
    public final Context mContext;
    public final DisplayConfig mDisplayConfig;
    public Matrix mDrawMatrixInScreenSpace;
    public Matrix mExternalTransformationMatrix;
    public FrameBufferTexture mFrameBufferTexture;
    public int mSurfaceHeight;
    public volatile RenderSurfaceTexture mSurfaceTexture;
    public volatile SurfaceTextureReadyCallback mSurfaceTextureCallback;
    public int mSurfaceWidth;
    public int mTextureHandle;
    public boolean mShouldApplyACT = true;
    public ACTSettings mACTSettings;
    public QuadView.ViewLayout mViewLayout = QuadView.ViewLayout.VIEW_2x2;

    public static class ScaleViewport {
        public Point origin;
        public Size size;
    }

    public DepthViewRenderer(Context context, DisplayConfig displayConfig) {
        this.mContext = context;
        this.mDisplayConfig = displayConfig;
    }

    public ScaleViewport getScaleViewport() {
        // The volatile field is read once so that the null check and the later reads use the same
        // object even if another thread clears the field meanwhile.
        RenderSurfaceTexture renderSurfaceTexture = this.mSurfaceTexture;
        // The zero checks keep the texture aspect division defined; with no usable texture size
        // the full-surface fallback below is used.
        if (renderSurfaceTexture != null && renderSurfaceTexture.textureWidth != 0 && renderSurfaceTexture.textureHeight != 0) {
            float textureAspect = (float) renderSurfaceTexture.textureWidth / renderSurfaceTexture.textureHeight;
            float surfaceAspect = (float) mSurfaceWidth / mSurfaceHeight;
            ScaleViewport scaleViewport = new ScaleViewport();
            int width = mSurfaceWidth;
            int height = mSurfaceHeight;
            // Texture and surface are both landscape or both portrait
            if (mScaleType == ScaleType.CROP_FIT_SQUARE && (textureAspect - 1.0) * (surfaceAspect - 1.0) >= 0.0) {
                mScaleType = textureAspect > 1.0f ? textureAspect > surfaceAspect ? ScaleType.CROP_FILL : ScaleType.FIT_CENTER : textureAspect > surfaceAspect ? ScaleType.FIT_CENTER : ScaleType.CROP_FILL;
            }
            // Whatever scale type results, the viewport is not narrowed here and still covers the
            // whole surface.
            scaleViewport.origin = new Point(0, 0);
            scaleViewport.size = new Size(width, height);
            return scaleViewport;
        }
        ScaleViewport scaleViewport = new ScaleViewport();
        scaleViewport.origin = new Point(0, 0);
        scaleViewport.size = new Size(mSurfaceWidth, mSurfaceHeight);
        return scaleViewport;
    }

    @Override
    public void onSurfaceDestroyed() {
        // freeBuffers resets the handles to -1, so a later useframebuffer on this object binds the
        // default frame buffer.
        FrameBufferTexture frameBufferTexture = this.mFrameBufferTexture;
        if (frameBufferTexture != null) {
            frameBufferTexture.freeBuffers();
        }
        RenderSurfaceTexture renderSurfaceTexture = this.mSurfaceTexture;
        if (renderSurfaceTexture != null) {
            renderSurfaceTexture.release();
            // Clearing the field stops a second release and makes getScaleViewport take its
            // fallback path.
            this.mSurfaceTexture = null;
        }
    }
    /**
     * With no ACTSettings attached the call is ignored entirely, including the mirror field mBeta.
     */
    public void setBeta(float beta) {
        ACTSettings actSettings = this.mACTSettings;
        if (actSettings == null) {
            return;
        }
        actSettings.mBeta = beta;
        this.mBeta = beta;
    }
    public void setCoefficient(float a, float b, float c, float d) {
        ACTSettings actSettings = this.mACTSettings;
        if (actSettings == null) {
            return;
        }
        // Writes into the existing array in place, so anyone sharing it sees the change; an array
        // shorter than four throws ArrayIndexOutOfBoundsException.
        actSettings.mSharpeningX[0] = a;
        actSettings.mSharpeningX[1] = b;
        actSettings.mSharpeningX[2] = c;
        actSettings.mSharpeningX[3] = d;
        mCoef = new float[]{a, b, c, d};
    }

    public void setGamma(float gamma) {
        ACTSettings actSettings = this.mACTSettings;
        if (actSettings == null) {
            return;
        }
        actSettings.mGamma = gamma;
        this.mGamma = gamma;
    }

    /**
     * Only records the flag; nothing in this class reads it.
     */
    public void useLinearTexture(boolean useLinear) {
        mUseLinear = useLinear;
    }

    /**
     * Six vertices form two triangles covering clip space from -1 to 1; each texture pair matches
     * its vertex with t flipped, so the top-left (-1, 1) maps to (0, 0).
     */
    public static final float[] vertexCoordinates = {-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f};
    public static final float[] textureCoordinates = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f};
    /**
     * Direct buffers sized four bytes per float in native byte order, the layout GL vertex
     * attribute pointers expect.
     */
    public final FloatBuffer mVertexBuffer = ByteBuffer.allocateDirect(vertexCoordinates.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    public final FloatBuffer mTextureBuffer = ByteBuffer.allocateDirect(textureCoordinates.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * Column-major 4x4 identity matrix.
     */
    public float[] mDrawMatrixInRenderSpace = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    public ScaleType mScaleType = ScaleType.FILL;
    public float[] mSurfaceTextureMat = new float[16];
    public float mGamma = 2.0f;
    public float mBeta = 2.0f;
    /**
     * Defaults match the no-argument ACTSettings3X3 coefficients.
     */
    public float[] mCoef = {0.08f, 0.01f, 0.01f, 0.01f};
    public final InterlacingParameters3X3 mInterlacingParameters3X3 = new InterlacingParameters3X3();
    public boolean mUseLinear = true;

}
