package app.depthview;

import android.content.Context;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Build;

import com.welterex.androidsdk.core.DepthViewRenderer;
import com.welterex.androidsdk.core.GLTextureView;
import com.welterex.androidsdk.core.QuadView;
import com.welterex.androidsdk.core.ScaleType;
import com.welterex.androidsdk.core.SurfaceTextureReadyCallback;
import com.welterex.androidsdk.display.BacklightDisableReason;
import com.welterex.androidsdk.display.BacklightEventListener;
import com.welterex.androidsdk.display.LeiaDisplayManager;
import com.welterex.androidsdk.display.LeiaSDK;

import java.util.Set;

/**
 * GL texture view that picks a renderer by device model. It redraws only on request: new frames,
 * backlight changes and scale changes.
 */
public class DepthView extends GLTextureView implements BacklightEventListener {

    public DepthViewRenderer renderer;

    public DepthView(Context context) {
        super(context, null);
        initView(context);
    }

    public final void initView(Context context) {
        // In edit mode no GL setup runs and renderer stays null.
        if (isInEditMode()) {
            return;
        }
        super.setEGLContextClientVersion(2);
        super.setEGLConfigChooser(8, 8, 8, 0, 0, 0);

        if(Build.MODEL.equals("LPD-20W")) {
            renderer = new InterlacingRenderer3x3(context);
        }else{
            renderer = new InterlaceRenderer(context);
        }

        // Must go through super, because this class's own setRenderer and setRenderMode overrides
        // always throw.
        super.setRenderer(renderer);
        // Frames are drawn only after requestRender, so every source of change below must request
        // one.
        super.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) {
            return;
        }
        // Registered on attach and deregistered on detach. Without a display manager, backlight
        // changes trigger no redraw.
        LeiaDisplayManager leiaDisplayManager = LeiaSDK.getDisplayManager(getContext());
        if (leiaDisplayManager != null) {
            leiaDisplayManager.registerBacklightEventListener(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode()) {
            return;
        }
        LeiaDisplayManager leiaDisplayManager = LeiaSDK.getDisplayManager(getContext());
        if (leiaDisplayManager != null) {
            leiaDisplayManager.deregisterBacklightEventListener(this);
        }
    }

    public void setSurfaceTextureCallback(SurfaceTextureReadyCallback callback, QuadView.ViewLayout layout) {
        // Wraps the caller's callback. The buffer is sized to the view before the caller sees it,
        // and frame-driven redraws start only after the caller returns.
        SurfaceTextureReadyCallback myCallback = surfaceTexture -> {
            surfaceTexture.setDefaultBufferSize(getWidth(), getHeight());
            callback.onSurfaceTextureReady(surfaceTexture);
            surfaceTexture.setOnFrameAvailableListener(texture -> super.requestRender());
        };


        // Set before the callback is installed, because onDrawFrame switches on this layout's
        // ordinal.
        renderer.mViewLayout = layout;

        // The renderer only fires the callback from onSurfaceCreated and onSurfaceChanged, so an
        // existing texture is handed over at once on this thread. The callback is installed first,
        // so a texture that the GL thread creates meanwhile reaches it one way or the other.
        renderer.mSurfaceTextureCallback = myCallback;
        RenderSurfaceTexture surfaceTexture = renderer.mSurfaceTexture;
        if (surfaceTexture != null) {
            myCallback.onSurfaceTextureReady(surfaceTexture);
        }
    }

    @Override
    public void setRenderer(Renderer renderer) {
        throw new UnsupportedOperationException("Custom Renderer implementations are not supported for DepthViews.");
    }

    @Override
    public void setRenderMode(int renderMode) {
        throw new UnsupportedOperationException("DepthView handles its own draw calls.");
    }

    @Override
    public void onBacklightModeChanged(LeiaDisplayManager.BacklightMode backlightMode) {
        super.requestRender();
    }

    @Override
    public void onBacklightDisableReasonChanged(Set<BacklightDisableReason> set) {

    }

    /**
     * Sets the scale type used to transform the SurfaceTexture in the View. Use a MATRIX scale type
     * to provide a custom transformation matrix via DepthView#setTransformMatrix.
     *
     * @param scaleType The desired scale type.
     */
    public void setScaleType(ScaleType scaleType) {
        renderer.mScaleType = scaleType;
        // Leaving MATRIX mode drops any external matrix.
        if (scaleType != ScaleType.MATRIX) {
            renderer.mExternalTransformationMatrix = null;
        }
        super.requestRender();
    }

    /**
     * Sets the transformation matrix used to transform the SurfaceTexture in the the View.
     * For now, the matrix must obey the following requirements:
     * 1. The matrix must not include any rotation or shear.
     * 2. The matrix must result in a non-negative value for its x and y scaling factors.
     *
     * @param matrix The desired transform matrix.
     */
    public void setTransformMatrix(Matrix matrix) {
        // Outside MATRIX mode the argument is ignored and the external matrix cleared, so set the
        // scale type first.
        if (renderer.mScaleType != ScaleType.MATRIX) {
            renderer.mExternalTransformationMatrix = null;
        } else {
            float[] matrixValues = new float[9];
            matrix.getValues(matrixValues);

            // Check that no rotation or shear is included.
            if (Math.abs(matrixValues[Matrix.MSKEW_X] - 0.0f) > DepthViewRenderer.EPSILON) {
                throw new IllegalStateException("Matrix.MSKEW_X must be zero!");
            }

            if (Math.abs(matrixValues[Matrix.MSKEW_Y] - 0.0f) > DepthViewRenderer.EPSILON) {
                throw new IllegalStateException("Matrix.MSKEW_Y must be zero!");
            }

            if (Math.abs(matrixValues[Matrix.MPERSP_0] - 0.0f) > DepthViewRenderer.EPSILON) {
                throw new IllegalStateException("Matrix.MPERSP_0 must be zero!");
            }

            if (Math.abs(matrixValues[Matrix.MPERSP_1] - 0.0f) > DepthViewRenderer.EPSILON) {
                throw new IllegalStateException("Matrix.MPERSP_1 must be zero!");
            }

            if (Math.abs(matrixValues[Matrix.MPERSP_2] - 1.0f) > DepthViewRenderer.EPSILON) {
                throw new IllegalStateException("Matrix.MPERSP_2 must be 1.0f!");
            }

            // Check that scaling factors are non-negative.
            if (matrixValues[Matrix.MSCALE_X] < 0.0f) {
                throw new IllegalStateException("Matrix.MSCALE_X must be a non-negative value!");
            }

            if (matrixValues[Matrix.MSCALE_Y] < 0.0f) {
                throw new IllegalStateException("Matrix.MSCALE_Y must be a non-negative value!");
            }

            // Stored as a copy, so later changes to the caller's Matrix have no effect.
            renderer.mExternalTransformationMatrix = new Matrix(matrix);
        }
        super.requestRender();
    }
}
