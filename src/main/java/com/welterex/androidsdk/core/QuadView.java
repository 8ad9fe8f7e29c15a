/*
 * FrameLayout that hosts a single DepthView child and forwards image input, transform matrix,
 * scale type and ACT settings to that view and its renderer. Bitmaps are passed in as a
 * BitmapTextureCallback registered as the surface texture callback, together with a view layout
 * that defaults to 2x2. Drawing is shifted left by the view's screen x modulo 4. A pre-draw
 * listener, registered only while attached, invalidates the view whenever its horizontal screen
 * position changes so the shift is recomputed.
 */
package com.welterex.androidsdk.core;

import app.depthview.BitmapTextureCallback;
import app.depthview.DepthView;
import app.depthview.InterlacingRenderer3x3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.Objects;

/**
 * View to render tiled multi-view images
 */
public class QuadView extends FrameLayout implements ViewTreeObserver.OnPreDrawListener {
    public DepthView depthView;
    /**
     * Last screen x seen by onPreDraw, compared against the current x to detect horizontal moves.
     */
    public int lastLocationX;

    public enum ViewLayout {
        VIEW_2x2,
        VIEW_2x4,
        VIEW_3x3
    }

    public interface OnDrawFinishCallback {
        void onDrawFinished();
    }

    public QuadView(Context context) {
        super(context);
        init(context);
    }

    public QuadView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public QuadView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    public QuadView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Called from every constructor, so depthView is set before any other method can use it.
     */
    public final void init(Context context) {
        addView(depthView = new DepthView(context));
    }

    public void setBitmap(Bitmap bitmap, ViewLayout quadViewLayout) {
        setBitmap(bitmap, quadViewLayout, null);
    }

    public void setBitmap(Bitmap bitmap, ViewLayout quadViewLayout, OnDrawFinishCallback onDrawFinishCallback) {
        getInputSurfaceTexture(new BitmapTextureCallback(bitmap, onDrawFinishCallback), quadViewLayout);
    }

    public void setQuadBitmap(Bitmap bitmap) {
        setBitmap(bitmap, ViewLayout.VIEW_2x2, null);
    }

    public void setQuadBitmap(Bitmap bitmap, OnDrawFinishCallback onDrawFinishCallback) {
        setBitmap(bitmap, ViewLayout.VIEW_2x2, onDrawFinishCallback);
    }

    public void getInputSurfaceTexture(SurfaceTextureReadyCallback surfaceTextureReadyCallback) {
        getInputSurfaceTexture(surfaceTextureReadyCallback, ViewLayout.VIEW_2x2);
    }

    public void getInputSurfaceTexture(SurfaceTextureReadyCallback surfaceTextureReadyCallback, ViewLayout quadViewLayout) {
        // Fails fast with a NullPointerException before anything reaches DepthView.
        Objects.requireNonNull(surfaceTextureReadyCallback);
        depthView.setSurfaceTextureCallback(surfaceTextureReadyCallback, quadViewLayout);
    }

    public void requestRender() {
        this.depthView.requestRender();
    }

    public void useLinearTexture(boolean useLinear) {
        this.depthView.renderer.useLinearTexture(useLinear);
    }

    public void setImageMatrix(Matrix matrix) {
        this.depthView.setTransformMatrix(matrix);
    }

    public Bitmap getBitmap() {
        return this.depthView.getBitmap();
    }

    public Matrix getImageMatrix() {
        // Returns the renderer's own matrix object, so changes made to it act on the renderer
        // directly.
        return depthView.renderer.mDrawMatrixInScreenSpace;
    }

    public ScaleType getScaleType() {
        return this.depthView.renderer.mScaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        this.depthView.setScaleType(scaleType);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Align drawing to the 4-pixel grid of the screen
        canvas.translate(-(location[0] % 4), 0.0f);
        super.dispatchDraw(canvas);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) {
            return;
        }
        // Skipped in edit mode, matching the guarded removal in onDetachedFromWindow.
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode()) {
            return;
        }
        getViewTreeObserver().removeOnPreDrawListener(this);
    }

    @Override
    public boolean onPreDraw() {
        if (isInEditMode()) {
            return false;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        // A horizontal move changes the mod-4 shift, so invalidate forces dispatchDraw to run
        // again; returning true lets the current draw pass go on.
        if (location[0] != this.lastLocationX) {
            this.lastLocationX = location[0];
            invalidate();
        }
        return true;
    }



    public InterlacingParameters3X3 getInterlacingParameters3X3() {
        // Throws ClassCastException if the renderer is not an InterlacingRenderer3x3.
        return ((InterlacingRenderer3x3)depthView.renderer).mInterlacingParameters3X3; }


    public void setBeta(float beta) {
        // The renderer ignores this and the other ACT setters when it has no ACTSettings attached.
        this.depthView.renderer.setBeta(beta);
    }
    public void setCoefficient(float a, float b, float c, float d) {
        this.depthView.renderer.setCoefficient(a, b, c, d);
    }
    public void setGamma(float gamma) {
        this.depthView.renderer.setGamma(gamma);
    }
    public void setACTEnabled(boolean enabled) {
        // Only flips the renderer's flag; no render is requested here.
        this.depthView.renderer.mShouldApplyACT = enabled;
    }
}
