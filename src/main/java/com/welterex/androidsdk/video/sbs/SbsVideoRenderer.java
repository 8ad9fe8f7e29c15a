/*
 * Turns each incoming texture into one shaded frame. The frame is copied into a three-slot ring of
 * bitmaps and the same texture is handed to the disparity estimator. An earlier buffered frame is
 * then drawn with the estimated disparity map through one of four full-screen shader programs. The
 * render mode picks both the program and whether the disparity texture is passed, and gain, hTiles
 * and vTiles reach the shader as uniforms. Construction already creates GL objects, so it and draw
 * must run on the thread whose GL context is current.
 */
package com.welterex.androidsdk.video.sbs;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES32;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;

import com.welterex.androidsdk.R;
import com.welterex.androidsdk.video.CircularFrameBuffer;
import com.welterex.androidsdk.video.Frame;
import com.welterex.androidsdk.video.RenderConfig;
import com.welterex.androidsdk.video.glutils.FullScreenRenderer;
import com.welterex.androidsdk.video.glutils.GlUtils;
import com.welterex.androidsdk.video.glutils.Texture;

import java.util.Objects;

/**
 * Renders a camera/video texture together with its estimated disparity map, using the shader selected by the
 * current render mode.
 */
class SbsVideoRenderer {
    private final FullScreenRenderer go4vRenderer;
    private final FullScreenRenderer stereoRenderer;
    private final FullScreenRenderer disparityRenderer;
    private final FullScreenRenderer passthruRenderer;
    private Texture cameraTexture;
    private final GlDisparityEstimator disparityEstimator;
    private RenderMode renderMode = RenderMode.GO4V;
    private final CircularFrameBuffer frameBuffer;
    private final BitmapPairProcessor previewProcessor;
    private float gain = 0.5f;
    private final int hTiles;
    private final int vTiles;

    SbsVideoRenderer(final Context context, final TextureShape textureShape, final RenderConfig config) {
        // Built first so its initial gray disparity texture exists before any draw; the check
        // after it reports GL errors raised while uploading that texture.
        this.disparityEstimator = new GlDisparityEstimator(context, textureShape);
        GlUtils.checkGlError();
        this.go4vRenderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.go4v_fragment);
        this.stereoRenderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.stereo_fragment);
        this.disparityRenderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.disparity_fragment);
        this.passthruRenderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.passthru_fragment);

        // Three slots let the displayed frame lag behind the frame sent for estimation.
        this.frameBuffer = new CircularFrameBuffer(3, new Size(2000, 1000));
        this.previewProcessor = new BitmapPairProcessor(context, new Size(1000, 1000));
        this.hTiles = config.hTiles;
        this.vTiles = config.vTiles;
    }

    void setRenderMode(final RenderMode renderMode) {
        // Null is rejected here so the switches in draw never see it.
        this.renderMode = Objects.requireNonNull(renderMode);
    }

    void release() {
        this.go4vRenderer.release();
        this.passthruRenderer.release();
        this.stereoRenderer.release();
        this.disparityRenderer.release();
        this.disparityEstimator.release();
        this.previewProcessor.release();
        // cameraTexture only exists after the first draw.
        if (this.cameraTexture != null) {
            this.cameraTexture.release();
        }
    }

    RenderMode getRenderMode() {
        return this.renderMode;
    }

    void setGain(float gain) {
        this.gain = gain;
    }

    void draw(final int cameraTexType, final int cameraTexID, final DisparityAnalysisCallback disparityAnalysisCallback, int width, int height) {
        //TODO: curr version of surface frames tuples may be out of sync - if disparity estimation takes too long.

        this.frameBuffer.get().setTimestamp(SystemClock.uptimeMillis());
        // The slot's bitmap receives the camera image right after being stamped, so each slot
        // pairs an image with the time it was rendered.
        this.previewProcessor.renderTo(cameraTexType, cameraTexID, this.frameBuffer.get().getBitmap());
        // The returned handle is either a freshly uploaded map or the previous one, when the model
        // is still loading or busy. A non-null lambda is always passed, so the estimator computes
        // reconvergence and deviation on every processed frame even when the caller's callback is
        // null.
        int disparityTexID = this.disparityEstimator.estimate(cameraTexID, cameraTexType, this.frameBuffer.get().getTimestamp(), (reconvergence, stddev) -> {
            if(disparityAnalysisCallback != null) {
                disparityAnalysisCallback.onDisparityAnalysis(reconvergence, stddev);
            }
        });
        // After advancing, get() returns a different slot from the one just written, so the frame
        // displayed below is not the frame just handed to estimation.
        this.frameBuffer.advance();

        final long timestamp = this.disparityEstimator.getProcessedTimestamp();
        final Frame frame = this.frameBuffer.get();
        // Gap between the displayed frame and the last frame whose disparity finished; a displayed
        // stamp of 1000 ms and a processed stamp of 940 ms logs diff=60.
        final long delay_diff = frame.getTimestamp() - timestamp;
        Log.v("SbsVideoRenderer", "diff=" + delay_diff);

        // upload the oldest buffered frame as the camera texture
        this.cameraTexture = GlUtils.uploadTexture(frame.getBitmap(), this.cameraTexture);

        switch(this.renderMode) {
            case GO4V:
                break;
            case STEREO:
                // STEREO and BLANK pass -1 instead of the estimated map, although the estimator
                // has still been run above.
                disparityTexID = -1;
                break;
            case DISPARITY:
                break;
            case BLANK:
                disparityTexID = -1;
                break;
            default:
                throw new RuntimeException("renderFourView: bad renderMode !!");
        }

        GLES20.glViewport(0, 0, width, height);

        FullScreenRenderer renderer;
        switch(this.renderMode) {
            case GO4V:
                renderer = this.go4vRenderer;
                break;
            case STEREO:
                renderer = this.stereoRenderer;
                break;
            case DISPARITY:
                renderer = this.disparityRenderer;
                break;
            case BLANK:
                renderer = this.passthruRenderer;
                break;
            default:
                throw new IllegalStateException();
        }

        renderer.prerender();

        // glGetUniformLocation returns -1 for a name the program lacks, and glUniform calls at
        // location -1 are ignored, so each program needs only the uniforms it uses.
        int uniformLocation = GLES32.glGetUniformLocation(renderer.getProgram(), "cameraTex");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlUtils.checkGlError();
        // Bound with the caller's texture type; the only shown caller passes GL_TEXTURE_2D.
        GLES32.glBindTexture(cameraTexType, this.cameraTexture.getHandle());
        GlUtils.checkGlError();
        GLES32.glUniform1i(uniformLocation, 0);
        GlUtils.checkGlError();

        uniformLocation = GLES32.glGetUniformLocation(renderer.getProgram(), "disparityTex");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GlUtils.checkGlError();
        // The disparity map is always bound as a 2D texture, so cameraTex samples unit 0 and
        // disparityTex samples unit 1.
        GLES32.glBindTexture(GLES20.GL_TEXTURE_2D, disparityTexID);
        GlUtils.checkGlError();
        GLES32.glUniform1i(uniformLocation, 1);
        GlUtils.checkGlError();

        uniformLocation = GLES32.glGetUniformLocation(renderer.getProgram(), "uGain");
        GLES32.glUniform1f(uniformLocation, this.gain);
        GlUtils.checkGlError();

        uniformLocation = GLES32.glGetUniformLocation(renderer.getProgram(), "reconvergence");
        // Always set to zero; the reconvergence value reported to the analysis callback is not fed
        // into this uniform.
        GLES32.glUniform1f(uniformLocation, 0);
        GlUtils.checkGlError();

        uniformLocation = GLES32.glGetUniformLocation(renderer.getProgram(), "hTiles");
        GLES32.glUniform1i(uniformLocation, this.hTiles);
        GlUtils.checkGlError();

        uniformLocation = GLES32.glGetUniformLocation(renderer.getProgram(), "vTiles");
        GLES32.glUniform1i(uniformLocation, this.vTiles);
        GlUtils.checkGlError();

        renderer.render();
    }
}
