/*
 * Owns a dedicated thread that holds the output surface's GL context and draws one frame per
 * request. The thread first runs setupGl, which creates a detached SurfaceTexture, hands it to the
 * producer through the callback and makes each new producer frame request a render. runRenderLoop
 * then waits on renderLock and calls drawFrame. drawFrame applies the convergence shader into an
 * off-screen frame buffer and passes the result to a lazily created SbsVideoRenderer that draws to
 * the surface. Setters only store values, and a render mode set before the first frame stays
 * pending until the renderer exists.
 */
package com.welterex.androidsdk.video.sbs;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLES32;
import android.view.Surface;

import com.welterex.androidsdk.R;
import com.welterex.androidsdk.video.RenderConfig;
import com.welterex.androidsdk.video.glutils.FrameBufferTexture;
import com.welterex.androidsdk.video.glutils.FullScreenRenderer;
import com.welterex.androidsdk.video.glutils.GlUtils;
import com.welterex.androidsdk.video.glutils.InputSurface;

import java.util.Objects;

/**
 * This class provides a {@link SurfaceTexture} to a producer (e.g. MediaCodec), renders each new frame with the
 * current convergence into a frame buffer and then draws it, together with the estimated disparity, to the
 * provided output surface on a dedicated render thread.
 */
public class SbsVideoSurfaceRenderer {

    /**
     * Called once, on the render thread, after the SurfaceTexture exists; the producer renders
     * into the texture it receives.
     */
    public interface SurfaceTextureCallback {
        void onSurfaceTextureReady(SurfaceTexture texture);
    }

    /**
     * Used for wait/notify between requesters and the render thread. The flags are set before the
     * lock is taken, and the loop reads them before it waits and after waking.
     */
    private final Object renderLock = new Object();

    private final Context context;
    private SurfaceTexture surfaceTexture;
    private int textureId;
    private final InputSurface inputSurface;
    private FullScreenRenderer fullScreenRenderer;
    private int frameWidth;
    private int frameHeight;
    private final SurfaceTextureCallback surfaceTextureCallback;
    /**
     * Set by requestRender from any thread and cleared by the loop just before drawing. A request
     * made during a draw therefore causes one more draw, while several requests in a row collapse
     * into one.
     */
    private volatile boolean renderRequested;
    /**
     * Once true, the loop draws at most one more pending frame and then frees the GL resources on
     * the render thread.
     */
    private volatile boolean released;
    private SbsVideoRenderer renderer;
    private FrameBufferTexture frameBuffer;
    private RenderMode pendingRenderMode;
    private float convergence = 0f;
    private float gain = 1.0f;
    private final TextureShape textureShape;
    private final DisparityAnalysisCallback disparityAnalysisCallback;
    private final RenderConfig config;

    public SbsVideoSurfaceRenderer(Context context, Surface target, TextureShape textureShape, SurfaceTextureCallback surfaceTextureCallback, DisparityAnalysisCallback disparityAnalysisCallback) {
        this(context, target, textureShape, RenderConfig.getDefaultRenderConfig(), surfaceTextureCallback, disparityAnalysisCallback);
    }

    public SbsVideoSurfaceRenderer(Context context, Surface target, TextureShape textureShape, RenderConfig config, SurfaceTextureCallback surfaceTextureCallback, DisparityAnalysisCallback disparityAnalysisCallback) {
        this.context = context;
        this.inputSurface = new InputSurface(target);
        this.surfaceTextureCallback = surfaceTextureCallback;
        this.textureShape = Objects.requireNonNull(textureShape);
        this.disparityAnalysisCallback = disparityAnalysisCallback;
        this.config = config;

        // GL setup, every draw and the final cleanup all run on this one thread, since a GL
        // context is current per thread.
        Thread renderThread = new Thread() {
            @Override
            public void run() {
                setupGl();
                runRenderLoop(SbsVideoSurfaceRenderer.this);
            }
        };

        renderThread.setName("go4v_renderer");
        renderThread.start();
    }

    public float getConvergence() {
        return this.convergence;
    }
    public float getGain() {
        return this.gain;
    }

    public RenderMode getRenderMode() {
        // Reports GO4V, the renderer's initial mode, until the first drawFrame creates the
        // renderer, even when a pending mode has been set.
        return this.renderer != null ? this.renderer.getRenderMode() : RenderMode.GO4V;
    }

    public void release() {
        // The flag is set before taking the lock, so a loop woken by notifyAll, or one about to
        // wait, sees it.
        released = true;
        synchronized (renderLock) {
            renderLock.notifyAll();
        }
    }

    public void requestRender() {
        renderRequested = true;

        synchronized (renderLock) {
            renderLock.notifyAll();
        }
    }

    public void setConvergence(float convergence) {
        // we don't communicate this to the renderer because we're instead
        // messing with the texture render in the FBO
        this.convergence = convergence;
    }

    public void setGain(float gain) {
        this.gain = gain;
        // Also stored, so a renderer created later starts with this gain.
        if(this.renderer != null) {
            this.renderer.setGain(this.gain);
        }
    }

    public void setRenderMode(RenderMode renderMode) {
        Objects.requireNonNull(renderMode);

        if(this.renderer == null) {
            this.pendingRenderMode = renderMode;
        } else {
            this.renderer.setRenderMode(renderMode);
        }

        // Redraws so a new mode shows without waiting for the next producer frame.
        this.requestRender();
    }

    private void setupGl() {
        inputSurface.makeCurrent();

        // Created with single-buffer mode off and attached to no texture; drawFrame attaches
        // textureId before each update and detaches it afterwards.
        this.surfaceTexture = new SurfaceTexture(false);
        this.fullScreenRenderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.convergence_fragment);

        int[] tmp = new int[1];
        // Texture name the SurfaceTexture is attached to on every frame; updateTexImage fills it
        // as an external texture.
        GLES20.glGenTextures(1, tmp, 0);
        textureId = tmp[0];
        GlUtils.checkGlError();

        frameWidth = inputSurface.getWidth();
        frameHeight = inputSurface.getHeight();
        // Off-screen target sized to the output surface; drawFrame recreates it when that size
        // changes.
        frameBuffer = new FrameBufferTexture(frameWidth, frameHeight, false);

        // Producer images default to 1000x1000, the same size SbsVideoRenderer uses for its
        // preview processor.
        surfaceTexture.setDefaultBufferSize(1000,1000);

        // send the surface texture up to (eg) MediaCodec
        this.surfaceTextureCallback.onSurfaceTextureReady(surfaceTexture);

        // A queued producer frame only requests a render; the frame is latched later on the render
        // thread by updateTexImage.
        surfaceTexture.setOnFrameAvailableListener(t -> SbsVideoSurfaceRenderer.this.requestRender());

        GlUtils.checkGlError();

        // The context is released here so drawFrame can make it current again for each frame.
        inputSurface.makeUnCurrent();
    }

    private void drawFrame() {
        inputSurface.makeCurrent();

        surfaceTexture.attachToGLContext(textureId);
        // updateTexImage latches the newest producer frame into textureId and needs the
        // SurfaceTexture attached to the current context first.
        surfaceTexture.updateTexImage();

        int height = inputSurface.getHeight();
        int width = inputSurface.getWidth();

        // A zero-sized surface skips this frame; the request flag was already cleared, so nothing
        // is drawn until the next request.
        if(height == 0 || width == 0) {
            surfaceTexture.detachFromGLContext();
            inputSurface.makeUnCurrent();
            return;
        }

        // For example, a change from 1920x1080 to 1080x1920 frees the old frame buffer and
        // allocates one at the new size.
        if(width != frameWidth || height != frameHeight) {
            frameBuffer.freeBuffers();
            frameWidth = width;
            frameHeight = height;
            frameBuffer = new FrameBufferTexture(frameWidth, frameHeight, false);
        }

        // Created here on the render thread because its constructor allocates GL objects, and only
        // once a drawable frame arrives. The stored gain and any pending mode are applied at
        // creation.
        if(renderer == null) {
            renderer = new SbsVideoRenderer(context, this.textureShape, this.config);
            renderer.setGain(this.gain);
            if(pendingRenderMode != null) {
                renderer.setRenderMode(pendingRenderMode);
                pendingRenderMode = null;
            }
        }

        /* Render the SurfaceTexture we just updated into the frame buffer, applying the convergence. */


        FrameBufferTexture.useframebuffer(frameBuffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The external image sits on unit 0 for the convergence shader, which draws it into the
        // frame buffer selected just above.
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glViewport(0, 0, inputSurface.getWidth(), inputSurface.getHeight());
        GLES32.glClearColor(0.0f, 0.5f, 0.0f, 1.0f);
        GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT);

        fullScreenRenderer.prerender();

        int convergenceUniform = GLES32.glGetUniformLocation(fullScreenRenderer.getProgram(), "uConvergence");
        // Read on every frame, so a new convergence shows at the next drawn frame.
        GLES32.glUniform1f(convergenceUniform, this.convergence);

        GlUtils.checkGlError();
        fullScreenRenderer.render();
        GlUtils.checkGlError();

        // Unbinds the external target on unit 0 before SbsVideoRenderer sets its own bindings.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);



        FrameBufferTexture.useframebuffer(null);

        // The convergence-adjusted image is passed as a plain 2D texture and drawn to the default
        // frame buffer at full surface size.
        renderer.draw(GLES20.GL_TEXTURE_2D, frameBuffer.getColorTexture(), this.disparityAnalysisCallback, inputSurface.getWidth(), inputSurface.getHeight());
        // Detached after the draw so the next frame can attach again to the same textureId.
        surfaceTexture.detachFromGLContext();

        inputSurface.swapBuffers();
        inputSurface.makeUnCurrent();
    }

    static void runRenderLoop(SbsVideoSurfaceRenderer renderer) {
        Objects.requireNonNull(renderer);

        try {
            synchronized (renderer.renderLock) {
                while (true) {
                    // The loop holds renderLock except while waiting. A notify sent during
                    // drawFrame blocks on the lock until the loop waits again, so it is not lost;
                    // one made before the first wait is seen here.
                    if (!renderer.renderRequested && !renderer.released) {
                        // A single wait is enough because the outer loop rechecks both flags after
                        // any wakeup, including a spurious one.
                        renderer.renderLock.wait();
                    }

                    // With both flags set, the pending frame is drawn before the loop exits.
                    if (renderer.renderRequested) {
                        renderer.renderRequested = false;
                        renderer.drawFrame();
                    }
                    if (renderer.released) {
                        break;
                    }
                }

                // Cleanup runs on the render thread, still holding renderLock, after the last draw
                // has finished.
                if(renderer.inputSurface != null) {
                    renderer.inputSurface.release();
                }

                if(renderer.renderer != null) {
                    renderer.renderer.release();
                }

                if(renderer.frameBuffer != null) {
                    renderer.frameBuffer.freeBuffers();
                }

                if(renderer.fullScreenRenderer != null) {
                    renderer.fullScreenRenderer.release();
                }

                if(renderer.surfaceTexture != null) {
                    renderer.surfaceTexture.release();
                }

                GlUtils.checkGlError();
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting ends the render thread with an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
