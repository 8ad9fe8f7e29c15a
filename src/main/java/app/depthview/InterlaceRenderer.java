/*
 * Draws each frame of an external camera or video texture as interlaced multi-view output, with an
 * optional second sharpening and gamma pass (ACT). The GL thread calls onSurfaceCreated first to
 * build both programs, the external texture and its RenderSurfaceTexture, then onSurfaceChanged to
 * record the surface size, pick ACT settings and size the offscreen frame buffer. onDrawFrame then
 * reads those fields together with mScaleType, mViewLayout and the external matrix, which
 * DepthView writes from the UI thread. Both setup callbacks hand the texture to the registered
 * callback on the main thread.
 */
package app.depthview;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.welterex.androidsdk.core.DepthViewRenderer;
import com.welterex.androidsdk.core.FrameBufferTexture;
import com.welterex.androidsdk.core.R;
import com.welterex.androidsdk.core.ScaleType;
import com.welterex.androidsdk.display.LeiaDisplayManager;
import com.welterex.androidsdk.display.LeiaSDK;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class InterlaceRenderer extends DepthViewRenderer {

    /**
     * Both program handles stay -1 until onSurfaceCreated links the shaders.
     */
    public int interlaceProgram = -1;
    public int actProgram = -1;

    /**
     * The display configuration is read once here from the context and kept for the renderer's
     * life; only the backlight mode changes per frame.
     */
    public InterlaceRenderer(Context context) {
        super(context, DisplayConfig.fromContext(context));
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Set the background frame color
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        // Disable polygon backface culling.
        GLES20.glDisable(GL10.GL_CULL_FACE);
        GlUtil.checkGlError();

        //Create our program
        interlaceProgram = GlUtil.createProgram(mContext, R.raw.vertex_universal_integer, R.raw.fragment_2x2);
        actProgram = GlUtil.createProgram(mContext, R.raw.vertex_pass2_act, R.raw.fragment_pass2_act);

        mTextureHandle = GlUtil.createExternalTexture();
        GlUtil.checkGlError();

        mSurfaceTexture = new RenderSurfaceTexture(mTextureHandle);

        // The callback runs on the main looper rather than the GL thread, and mSurfaceTexture is
        // read again when the post runs, so a null there skips delivery.
        if (mSurfaceTextureCallback != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mSurfaceTexture != null) {
                    mSurfaceTextureCallback.onSurfaceTextureReady(mSurfaceTexture);
                }
            });
        }
    }

    @Override
    public boolean onDrawFrame(GL10 gl) {
        // Returns false without drawing until onSurfaceCreated has made the texture.
        if (mSurfaceTexture == null) {
            return false;
        }

        // updateTexImage must come before getTransformMatrix, because the matrix belongs to the
        // frame just latched.
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mSurfaceTextureMat);

        // The holder is created lazily on first draw and kept in a static field, so every renderer
        // shares one instance.
        if (TransformHolder.instance == null) {
            TransformHolder.instance = new TransformHolder();
        }

        TransformHolder.instance.update(mSurfaceTextureMat);

        ScaleViewport scaleViewport = getScaleViewport();

        // Scale as needed to fill screen
        int left = scaleViewport.origin.x;
        int bottom = scaleViewport.origin.y;

        int width = scaleViewport.size.getWidth();
        int height = scaleViewport.size.getHeight();

        // With MATRIX scaling and no external matrix set, the previous screen-space matrix is kept
        // rather than reset.
        if(mScaleType == ScaleType.MATRIX){
            if(mExternalTransformationMatrix != null){
                mDrawMatrixInScreenSpace = mExternalTransformationMatrix;
            }
        }else {
            mDrawMatrixInScreenSpace = mScaleType.getMatrixScreenSpace(mSurfaceWidth, mSurfaceHeight, mSurfaceTexture.width, mSurfaceTexture.height);
        }

        mDrawMatrixInRenderSpace = ScaleType.convertToRenderSpace(mDrawMatrixInScreenSpace, mSurfaceWidth, mSurfaceHeight, mSurfaceTexture.width, mSurfaceTexture.height);

        GLES20.glViewport(left, bottom, width, height);
        GlUtil.checkGlError("Unable to resize viewport to " + width + "x" + height);

        int viewSkip, viewOffset, displayViewsPerInputViews;
        float numViews, texVsize;
        float[] interlaceVector = new float[4];
        float[] interlaceMatrix = {1, 0, 0, 0,
                                   0, 1, 0, 0,
                                   0, 0, 1, 0,
                                   0, 0, 0, 0};



        float[] displayResolution = {width, height};
        float[] bufferResolution = {mSurfaceWidth, mSurfaceHeight};

        // Starts as 2D and switches to the device's configuration only when the display manager
        // reports the 3D backlight; if no display manager exists the frame stays 2D.
        DisplayConfig currentConfig = DisplayConfig.DISPLAY_2D;

        LeiaDisplayManager.BacklightMode backlightMode = LeiaDisplayManager.BacklightMode.MODE_2D;
        LeiaDisplayManager leiaDisplayManager = LeiaSDK.getDisplayManager(mContext);
        if (leiaDisplayManager != null) {
            backlightMode = leiaDisplayManager.getBacklightMode();
        }
        if (backlightMode == LeiaDisplayManager.BacklightMode.MODE_3D) {
            currentConfig = mDisplayConfig;

        }

        // The 8x1 landscape configuration is interlaced whatever the backlight mode is.
        if (DisplayConfig.DISPLAY_8x1_LANDSCAPE == mDisplayConfig) {
            currentConfig = mDisplayConfig;
        }
        
        // Display configs and view layouts are matched by their ordinals.
        switch (currentConfig.ordinal()){
            case 0:
                numViews = 4.0f;
                displayViewsPerInputViews = 1;

                // The last row of the matrix carries per-pixel view steps; with a 1440-pixel-wide
                // viewport this gives 1440 / 4 = 360, and the row's other two entries are zero.
                interlaceMatrix[12] = 1.0f * displayResolution[0] / numViews;
                interlaceMatrix[13] = 0.0f * displayResolution[1] / numViews;
                interlaceMatrix[14] = 0.0f / numViews;

                // An unknown view layout throws instead of drawing with unset offsets.
                switch(mViewLayout.ordinal()) {
                    case 0:
                        viewOffset = 0;
                        viewSkip = 1;
                        texVsize = 2.0f;
                        break;
                    case 1:
                        viewOffset = 1;
                        viewSkip = 2;
                        texVsize = 1;
                        break;
                    default:
                        throw new IllegalStateException("Unexpected ViewLayout enum value: " + mViewLayout);
                }
                break;

            case 1:
            case 2:
                numViews = 8.0f;

                //If we are portrait, we should invert "v" so we don't flip upside down.
                float yScale = currentConfig == DisplayConfig.DISPLAY_8x1_PORTRAIT ? -1.0f : 1.0f;

                // For a 2560x1600 viewport this gives 3 * 2560 / 8 = 960, ±1600 / 8 = 200 and 3 /
                // 8 = 0.375, with the middle value negative in portrait.
                interlaceMatrix[12] = 3.0f * displayResolution[0] / numViews;
                interlaceMatrix[13] = yScale * displayResolution[1] / numViews;
                interlaceMatrix[14] = 3.0f / numViews;

                switch(mViewLayout.ordinal()) {
                    case 0:
                        viewOffset = 2;
                        viewSkip = 1;
                        // Here each input view covers two display views, while the other layout
                        // maps them one to one.
                        displayViewsPerInputViews = 2;
                        texVsize = 2;
                        break;
                    case 1:
                        viewOffset = 0;
                        viewSkip = 1;
                        displayViewsPerInputViews = 1;
                        texVsize = 1;
                        break;
                    default:
                        throw new IllegalStateException("Unexpected ViewLayout enum value: " + mViewLayout);
                }
                break;

            case 3:
                numViews = 1.0f;
                displayViewsPerInputViews = 1;
                // A single view with zero skip samples one fixed view, chosen by the offset.
                viewSkip = 0;

                switch(mViewLayout.ordinal()) {
                    case 0:
                        viewOffset = 1;
                        texVsize = 2.0f;
                        break;
                    case 1:
                        viewOffset = 3;
                        texVsize = 1;
                        break;
                    default:
                        throw new IllegalStateException("Unexpected ViewLayout enum value: " + mViewLayout);
                }
                break;

            default:
                throw new IllegalStateException("Unexpected DisplayConfig enum value: " + currentConfig);
        }
        // Only the fourth component is written, and it is zero, so the vector sent to the shader
        // stays all zeros.
        interlaceVector[3] = 0.0f / numViews;

        // Clear the background frame & depth buffer
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        GlUtil.checkGlError("Unable to clear background");

        // Add program to OpenGL environment
        GLES20.glUseProgram(interlaceProgram);
        GlUtil.checkGlError("Unable to use program " + interlaceProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlUtil.checkGlError();

        //Set our external texture
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureHandle);
        GlUtil.checkGlError();

        // Set location of uniform "uViewMxn"
        final int uViewMxNHandle = GLES20.glGetUniformLocation(interlaceProgram, "uViewMxn");
        // Throw an exception if unable to find location of uniform "uViewMxn"
        GlUtil.checkGlError("Unable to initialize renderer");
        // Enable sampling from texture 0 within shaderProgram
        GLES20.glUniform1i(uViewMxNHandle, 0);
        GlUtil.checkGlError();

        // Set number of views to interlace
        GlUtil.setUniform(interlaceProgram, "uNumViews", numViews);

        // Set display resolution
        GlUtil.setUniformVec2(interlaceProgram, "uDisplayResolution", displayResolution);

        // Set interlacing matrix
        GlUtil.setUniformMatrix4(interlaceProgram, "uInterlaceMatrix", interlaceMatrix, true);

        // Set interlacing vector
        final int uInterlaceVectorHandle = GLES20.glGetUniformLocation(interlaceProgram, "uInterlaceVector");
        GLES20.glUniform4fv(uInterlaceVectorHandle, 1, interlaceVector, 0);
        // Checked by hand because this uniform is set directly rather than through GlUtil.
        if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            throw new RuntimeException("Unable to load \"uInterlaceVector\" uniform with vec4 into program " + interlaceProgram);
        }

        // Set view offset.
        GlUtil.setUniform(interlaceProgram, "uViewOffset", viewOffset);

        // Set view skip.
        GlUtil.setUniform(interlaceProgram, "uViewSkip", viewSkip);

        GlUtil.setUniform(interlaceProgram, "uTexVsize", texVsize);

        // Set display views per input views.
        GlUtil.setUniform(interlaceProgram, "uDisplayViewsPerInputViews", displayViewsPerInputViews);

        // The shared buffer is refilled and rewound to 0 before each attribute binding, so the
        // attribute reads from the first vertex.
        mVertexBuffer.clear();
        mVertexBuffer.put(vertexCoordinates).position(0);

        GlUtil.setVertexAttribute(interlaceProgram, "position", mVertexBuffer, 2);

        mTextureBuffer.clear();
        mTextureBuffer.put(textureCoordinates).position(0);

        GlUtil.setVertexAttribute(interlaceProgram, "texCoord", mTextureBuffer, 2);

        // The draw matrix here and the interlace matrix above are passed with different final
        // flags, so their layouts differ.
        GlUtil.setUniformMatrix4(interlaceProgram,"uMVP", mDrawMatrixInRenderSpace, false);
        GlUtil.setUniformMatrix4(interlaceProgram,"uSurfaceTextureMat", mSurfaceTextureMat, false);

        // The ACT pass is skipped for 2D frames even when ACT is enabled.
        boolean shouldActPass = mShouldApplyACT && currentConfig != DisplayConfig.DISPLAY_2D;

        if(shouldActPass){
            // When ACT runs, the first pass goes into the offscreen texture, which is cleared
            // first so no earlier frame shows through.
            FrameBufferTexture.useframebuffer(mFrameBufferTexture);
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        }

        //Draw Pass1
        GlUtil.draw(6);

        if (shouldActPass) {
            FrameBufferTexture.useframebuffer(null);

            GLES20.glUseProgram(actProgram);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GlUtil.checkGlError();

            //Set the color texture rendered by the first pass
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTexture.getColorTexture());
            GlUtil.checkGlError();

            // Set location of uniform "uViewMxn"
            final int actUniformLocation = GLES20.glGetUniformLocation(actProgram, "uViewMxn");
            // Throw an exception if unable to find location of uniform "uViewMxn"
            GlUtil.checkGlError("Unable to initialize renderer");
            // Enable sampling from texture 0 within shaderProgram
            GLES20.glUniform1i(actUniformLocation, 0);
            GlUtil.checkGlError();

            // Set ACT sharpening and gamma
            GlUtil.setUniform(actProgram, "uSharpeningX", mACTSettings.mSharpeningX);
            GlUtil.setUniform(actProgram, "uSharpeningY", mACTSettings.mSharpeningY);
            GlUtil.setUniform(actProgram, "uSharpeningCenter", mACTSettings.mSharpeningCenter);
            GlUtil.setUniform(actProgram, "uGamma", mACTSettings.mGamma);

            // Set display resolution
            GlUtil.setUniformVec2(actProgram, "uDisplayResolution", bufferResolution);

            mVertexBuffer.clear();
            mVertexBuffer.put(vertexCoordinates).position(0);

            GlUtil.setVertexAttribute(actProgram, "position", mVertexBuffer, 2);

            //Draw Pass2
            GlUtil.draw(6);

        }

        return true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        // ACT settings depend on the fixed display configuration, not the backlight, and any
        // ordinal past 2 throws here.
        switch (mDisplayConfig.ordinal()) {
            case 0:
                mACTSettings = new FourViewActSettings(mContext);
                break;
            case 1:
                mACTSettings = new EightViewActSettings();
                break;
            case 2:
                mACTSettings = new AlternateEightViewActSettings();
                break;
            default:
                throw new RuntimeException("Invalid display type!");
        }

        // The old frame buffer is freed before a new one is made at the new size, so a resize does
        // not leave the previous buffers behind.
        if(mFrameBufferTexture != null){
            mFrameBufferTexture.freeBuffers();
        }

        mFrameBufferTexture = new FrameBufferTexture(width, height);

        // The texture is handed over again after every size change, so the consumer can match its
        // buffer size to the new surface.
        if (mSurfaceTextureCallback != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mSurfaceTexture != null) {
                    mSurfaceTextureCallback.onSurfaceTextureReady(mSurfaceTexture);
                }
            });
        }
    }
}
