/*
 * Renders each frame of the 9-view panel from the external input texture in one or two GL passes.
 * onSurfaceCreated builds both programs and the texture, and onSurfaceChanged records the size and
 * remakes the offscreen framebuffer; both post the texture to the callback. onDrawFrame latches
 * the newest image, stores its texture matrix in TransformHolder, turns the scale type into a draw
 * matrix and draws the interlacing quad. When ACT is on and the backlight is 3D, it then draws the
 * framebuffer through the ACT program onto the screen.
 */
package app.depthview;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.welterex.androidsdk.core.ACTSettings3X3;
import com.welterex.androidsdk.core.DepthViewRenderer;
import com.welterex.androidsdk.core.FrameBufferTexture;
import com.welterex.androidsdk.core.InterlacingParameters3X3;
import com.welterex.androidsdk.core.QuadView;
import com.welterex.androidsdk.core.R;
import com.welterex.androidsdk.core.ScaleType;
import com.welterex.androidsdk.display.LeiaDisplayManager;
import com.welterex.androidsdk.display.LeiaSDK;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the LPD-20W, a 9-view panel under slanted lenses. Its input always holds the tile
 * grid of mInterlacingParameters3X3 (3x3, as RenderConfig makes it on that device), whatever layout
 * is set; each subpixel shows the tile that its lens sends towards the viewer. While the backlight
 * is 2D every subpixel shows the centre tile. ACT runs as a second pass, as in InterlaceRenderer.
 * mDisplayConfig is not used: the panel's geometry is in the parameters.
 */
public class InterlacingRenderer3x3 extends DepthViewRenderer {

    /**
     * -1 until onSurfaceCreated, which builds both programs again each time it runs, since a
     * program belongs to the context it was built in.
     */
    private int mInterlaceProgram = -1;
    private int mActProgram = -1;

    public InterlacingRenderer3x3(Context context) {
        super(context, DisplayConfig.fromContext(context));
        mViewLayout = QuadView.ViewLayout.VIEW_3x3;
        // Made once, so values set through setBeta, setGamma and setCoefficient last.
        mACTSettings = new ACTSettings3X3();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GlUtil.checkGlError();

        mInterlaceProgram = GlUtil.createProgram(mContext, R.raw.vertex_universal_integer, R.raw.fragment_3x3);
        mActProgram = GlUtil.createProgram(mContext, R.raw.vertex_pass2_act, R.raw.fragment_pass2_act);

        // The new RenderSurfaceTexture reports a size of 0 until a producer calls
        // setDefaultBufferSize. Until then getMatrixScreenSpace returns the identity and
        // convertToRenderSpace leaves the quad filling the surface.
        mTextureHandle = GlUtil.createExternalTexture();
        mSurfaceTexture = new RenderSurfaceTexture(mTextureHandle);
        postSurfaceTextureCallback();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        // The framebuffer must match the surface, because the ACT pass samples it using the
        // surface size. The old one is freed before a new one of the new size is made.
        if (mFrameBufferTexture != null) {
            mFrameBufferTexture.freeBuffers();
        }
        mFrameBufferTexture = new FrameBufferTexture(width, height);
        // The texture is posted again after every size change, and BitmapTextureCallback answers
        // each time by drawing its bitmap again.
        postSurfaceTextureCallback();
    }

    @Override
    public boolean onDrawFrame(GL10 gl) {
        // Before onSurfaceCreated there is nothing to draw, so false reports that no frame was
        // drawn.
        if (mSurfaceTexture == null) {
            return false;
        }
        // updateTexImage must come first: getTransformMatrix describes the frame latched by the
        // last update.
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mSurfaceTextureMat);
        if (TransformHolder.instance == null) {
            TransformHolder.instance = new TransformHolder();
        }
        TransformHolder.instance.update(mSurfaceTextureMat);

        ScaleViewport viewport = getScaleViewport();
        // For example, FIT_CENTER with a 2000x1000 surface and a 1000x1000 texture gives scales 2
        // and 1. It takes the smaller, 1, and shifts by (2000-1000)/2 = 500 in x and 0 in y.
        // MATRIX with no external matrix keeps the previous draw matrix.
        if (mScaleType != ScaleType.MATRIX) {
            mDrawMatrixInScreenSpace = mScaleType.getMatrixScreenSpace(mSurfaceWidth, mSurfaceHeight, mSurfaceTexture.width, mSurfaceTexture.height);
        } else if (mExternalTransformationMatrix != null) {
            mDrawMatrixInScreenSpace = mExternalTransformationMatrix;
        }
        // The result is column-major, which is why uMVP is loaded with transpose false.
        mDrawMatrixInRenderSpace = ScaleType.convertToRenderSpace(mDrawMatrixInScreenSpace, mSurfaceWidth, mSurfaceHeight, mSurfaceTexture.width, mSurfaceTexture.height);
        GLES20.glViewport(viewport.origin.x, viewport.origin.y, viewport.size.getWidth(), viewport.size.getHeight());
        // Pass 1 uses the viewport size, while the ACT pass uses the full surface size.
        float[] resolution = {viewport.size.getWidth(), viewport.size.getHeight()};

        LeiaDisplayManager displayManager = LeiaSDK.getDisplayManager(mContext);
        // With no display manager the backlight counts as 2D, which means one view and no ACT
        // pass.
        boolean is3D = displayManager != null && displayManager.getBacklightMode() == LeiaDisplayManager.BacklightMode.MODE_3D;
        boolean actPass = mShouldApplyACT && is3D;

        // Pass 1 interlaces, into the offscreen framebuffer when ACT follows.
        FrameBufferTexture.useframebuffer(actPass ? mFrameBufferTexture : null);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(mInterlaceProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureHandle);
        // Set on every frame, on the bound external texture, so a change to mUseLinear shows on
        // the next frame.
        int filter = mUseLinear ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GlUtil.checkGlError("Unable to bind texture " + mTextureHandle);
        // The sampler reads texture unit 0, which was made active just above.
        GlUtil.setUniform(mInterlaceProgram, "uViewMxn", 0);
        GlUtil.setUniformVec2(mInterlaceProgram, "uDisplayResolution", resolution);
        GlUtil.setUniformMatrix4(mInterlaceProgram, "uMVP", mDrawMatrixInRenderSpace, false);
        GlUtil.setUniformMatrix4(mInterlaceProgram, "uSurfaceTextureMat", mSurfaceTextureMat, false);
        setInterlacingUniforms(is3D);
        // The quad is written again and rewound to 0 so that the attribute reads it from the first
        // vertex. The ACT pass reuses the same buffer and only rewinds it.
        mVertexBuffer.clear();
        mVertexBuffer.put(vertexCoordinates).position(0);
        GlUtil.setVertexAttribute(mInterlaceProgram, "position", mVertexBuffer, 2);
        mTextureBuffer.clear();
        mTextureBuffer.put(textureCoordinates).position(0);
        GlUtil.setVertexAttribute(mInterlaceProgram, "texCoord", mTextureBuffer, 2);
        // Six vertices form the two triangles of the quad.
        GlUtil.draw(6);

        if (actPass) {
            FrameBufferTexture.useframebuffer(null);
            GLES20.glUseProgram(mActProgram);
            // Unit 0 is still the active one from pass 1, so the ACT sampler at unit 0 reads the
            // framebuffer's colour texture.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTexture.getColorTexture());
            GlUtil.checkGlError("Unable to bind the framebuffer's texture");
            GlUtil.setUniform(mActProgram, "uViewMxn", 0);
            GlUtil.setUniform(mActProgram, "uSharpeningX", mACTSettings.mSharpeningX);
            GlUtil.setUniform(mActProgram, "uSharpeningY", mACTSettings.mSharpeningY);
            GlUtil.setUniform(mActProgram, "uSharpeningCenter", mACTSettings.mSharpeningCenter);
            GlUtil.setUniform(mActProgram, "uGamma", mACTSettings.mGamma);
            GlUtil.setUniformVec2(mActProgram, "uDisplayResolution", new float[]{mSurfaceWidth, mSurfaceHeight});
            mVertexBuffer.position(0);
            GlUtil.setVertexAttribute(mActProgram, "position", mVertexBuffer, 2);
            GlUtil.draw(6);
        }
        return true;
    }

    /** The panel geometry of fragment_3x3; with the backlight in 2D, one view. */
    private void setInterlacingUniforms(boolean is3D) {
        InterlacingParameters3X3 p = mInterlacingParameters3X3;
        int program = mInterlaceProgram;
        // The number of views drops to 1 in 2D, so every subpixel shows the centre tile.
        GlUtil.setUniform(program, "uNumViews", is3D ? p._viewsX : 1f);
        GlUtil.setUniformVec2(program, "uPanel", new float[]{p._width, p._height});
        GlUtil.setUniform(program, "uOffsetX", p._offsetX);
        GlUtil.setUniformVec2(program, "uPOverD", new float[]{p.p_over_du(), p.p_over_dv()});
        GlUtil.setUniformVec2(program, "uSubpixel", new float[]{p.du, p.dv});
        GlUtil.setUniform(program, "uPixelPitch", p.pixelPitch());
        GlUtil.setUniform(program, "uS", p.s());
        GlUtil.setUniformVec2(program, "uTheta", new float[]{p.cos_theta, p.sin_theta});
        GlUtil.setUniform(program, "uN", p.n);
        GlUtil.setUniform(program, "uDOverN", p.d_over_n);
        // Booleans go to the shader as the ints 0 and 1.
        GlUtil.setUniform(program, "uPerPixelCorrection", p.perPixelCorrection ? 1 : 0);
        GlUtil.setUniformVec2(program, "uFaceXY", new float[]{p.faceX, p.faceY});
        GlUtil.setUniform(program, "uFaceZ", p.faceZ);
        GlUtil.setUniform(program, "uPeelOffset", p.peelOffset);
        GlUtil.setUniform(program, "uCenterView", p.No);
        GlUtil.setUniformVec2(program, "uLevels", new float[]{p.black_point, p.white_point});
        GlUtil.setUniform(program, "uColorInversion", p.colorInversion ? 1 : 0);
        GlUtil.setUniformVec2(program, "uTiles", new float[]{p.numTileX, p.numTileY});
        // Only the grid's tiles are loaded, at most the shader's 16.
        int tiles = Math.min(p.numTileX * p.numTileY, 16);
        float[] origins = new float[2 * tiles];
        for (int i = 0; i < tiles; i++) {
            origins[2 * i] = p.tileX[i];
            origins[2 * i + 1] = p.tileY[i];
        }
        // glUniform2fv with a count of tiles fills the first tiles entries of the uTileOrigin
        // array in one call.
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(program, "uTileOrigin"), tiles, origins, 0);
        GlUtil.checkGlError("Unable to load \"uTileOrigin\" uniform into program " + program);
    }

    /** Like InterlaceRenderer: the texture goes to the callback on the main thread, if it still exists. */
    private void postSurfaceTextureCallback() {
        // Without a callback nothing is posted. mSurfaceTexture is read again when the post runs
        // on the main thread.
        if (mSurfaceTextureCallback != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mSurfaceTexture != null) {
                    mSurfaceTextureCallback.onSurfaceTextureReady(mSurfaceTexture);
                }
            });
        }
    }
}
