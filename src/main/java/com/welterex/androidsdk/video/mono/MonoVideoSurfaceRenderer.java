/*
 * Turns a camera stream into a depth-based rendered view on its own thread. The constructor starts
 * that thread, which runs initRendering once to build the SurfaceTexture, the off-screen camera
 * renderer, the depth estimator and the three mapping renderers, then stays in drawLoop until
 * release. Each new camera frame calls requestRender through the SurfaceTexture listener, which
 * wakes drawLoop to run drawFrame under mSyncObject. drawFrame renders the camera image to an RGB
 * texture and can delay it through a CircularFrameBuffer. It asks VideoDepthEstimator for a depth
 * texture and passes both to the renderer picked by the mapping mode, while setters change plain
 * fields that the next drawFrame reads.
 */
package com.welterex.androidsdk.video.mono;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.welterex.androidsdk.video.CircularFrameBuffer;
import com.welterex.androidsdk.video.Frame;
import com.welterex.androidsdk.video.RenderConfig;
import com.welterex.androidsdk.video.glutils.GlUtils;
import com.welterex.androidsdk.video.glutils.InputSurface;
import com.welterex.androidsdk.video.glutils.Texture;

import java.lang.ref.WeakReference;

public class MonoVideoSurfaceRenderer {
    public static final String TAG = "MonoVideoSurfaceRenderer";

    /**
     * Called on the render thread once initRendering has built every GL object, so the caller can
     * send camera output into the SurfaceTexture.
     */
    public interface SurfaceTextureCallback {
        void onSurfaceTextureReady(SurfaceTexture surfaceTexture);
    }

    protected final WeakReference<Context> mContext;
    protected final SurfaceTextureCallback mSurfaceTextureCallback;
    protected final InputSurface mInputSurface;
    protected final Object mSyncObject = new Object();
    protected SurfaceTexture mSurfaceTexture;
    /**
     * Written by other threads before they take the lock and read by drawLoop; volatile so the
     * render thread sees each write.
     */
    protected volatile boolean mRenderRequested;
    protected volatile boolean mReleased;
    protected CameraToFrameBufferRenderer mCameraToFrameBufferRenderer;
    protected VideoDepthEstimator mVideoDepthEstimator;
    protected MonoVideoForwardMappingRenderer mMonoVideoForwardMappingRenderer;
    protected MonoVideoBackwardMappingRenderer mMonoVideoBackwardMappingRenderer;
    protected MonoVideoFragmentForwardMappingRenderer mMonoVideoNewFragmentForwardMappingRenderer;
    /**
     * The constructor replaces this default with 0.2 times the config's base disparity, and each
     * draw scales it by mGainMultiplier, so a base disparity of 1 with the default multiplier 0.5
     * gives 0.1.
     */
    protected float mGainEstimated = 0.2f;
    protected float mGainMultiplier = 0.5f;
    protected boolean mMirrorHorizontal = false;
    protected boolean mMirrorVertical = false;
    protected float mGainConst = 2.0f;
    protected float mGainUpper = 1.f;
    protected float mGainLower = 0.2f;
    protected float mConvergence = 0f;
    /**
     * Number of frames the colour image is held back; zero or less makes drawFrame skip the
     * CircularFrameBuffer.
     */
    protected int mFrameDelay = 3;
    protected MappingMode mMappingMode = MappingMode.BACKWARD;
    protected TextureView mDepthDataRenderTarget;
    /**
     * Tile counts used only by the raycasting forward renderer.
     */
    protected final int mHTiles;
    protected final int mVTiles;
    /**
     * Passed to the bitmap converter and the depth estimator as the vertical flip for camera
     * images.
     */
    protected boolean flipY = true;
    protected boolean mUseRaycastingForwardMapping = true;
    private BitmapTextureConverter bitmapConverter;
    private CircularFrameBuffer frameBuffer;
    private Texture frameTexture;

    public MonoVideoSurfaceRenderer(Context context, Surface surface, SurfaceTextureCallback surfaceTextureCallback) {
        this(context, surface, null, surfaceTextureCallback, RenderConfig.getDefaultRenderConfig());
    }

     /**
      * The context must be an Activity, since initRendering casts it for VideoDepthEstimator; it
      * is held weakly, and initRendering does nothing if it has been collected.
      */
     public MonoVideoSurfaceRenderer(
            Context context,
            Surface surface,
            TextureView depthDataRenderTarget, // Texture view that displays the depth map
            SurfaceTextureCallback surfaceTextureCallback,
            RenderConfig config) {

        // Set up the ADSP library path
        try {
            // A failure is only printed, and construction goes on without the variable.
            setAdspLibraryPath(context.getApplicationInfo().nativeLibraryDir);
        }catch (ErrnoException e) {
            e.printStackTrace();
        }

        mContext = new WeakReference<>(context);
        mInputSurface = new InputSurface(surface);
        mDepthDataRenderTarget = depthDataRenderTarget;
        mSurfaceTextureCallback = surfaceTextureCallback;
        mHTiles = config.hTiles;
        mVTiles = config.vTiles;
        mGainEstimated = 0.2f * config.baseDisparity;

        mFrameDelay = config.frameDelay;

        // All GL work happens on this one thread, which binds mInputSurface's context; the
        // constructor returns before initRendering has run.
        Thread thread = new Thread() {

            @Override
            public void run() {
                initRendering();
                drawLoop();
            }
        };
        thread.setName(TAG);
        thread.start();
    }

    /**
     * Overwrites ADSP_LIBRARY_PATH with a semicolon-separated list that puts the app's native
     * library directory before the system DSP directories.
     */
    void setAdspLibraryPath(String libDir) throws ErrnoException {
        Os.setenv ("ADSP_LIBRARY_PATH",
                libDir + ";/system/lib/rfsa/adsp;/system/vendor/lib/rfsa/adsp;/dsp"
                , true);
    }

    protected void drawFrame() {
        mInputSurface.makeCurrent();
        // The SurfaceTexture is built detached, and updateTexImage needs it attached, so it is
        // attached to the camera renderer's source texture for each frame and detached again
        // before the swap.
        mSurfaceTexture.attachToGLContext(mCameraToFrameBufferRenderer.getSourceTextureId());
        mSurfaceTexture.updateTexImage();

        // Run off-screen rendering.
        mCameraToFrameBufferRenderer.drawFrame(mInputSurface.getWidth(), mInputSurface.getHeight());
        int rgbTextureId = mCameraToFrameBufferRenderer.getTextureId();
        // Uptime stamp that travels with the frame into the depth estimator, which reports it back
        // through getDepthTimestamp.
        long rgbTimestamp = SystemClock.uptimeMillis();

        // Upload rgb to frame buffer
        if (mFrameDelay > 0) {
            // Stamps the current slot and copies the camera texture into that slot's bitmap; the
            // timestamp read back is the one just written.
            frameBuffer.get().setTimestamp(rgbTimestamp);
            bitmapConverter.convertToTexture(
                    GLES20.GL_TEXTURE_2D, mCameraToFrameBufferRenderer.getTextureId(), flipY, frameBuffer.get().getBitmap());

            rgbTimestamp = frameBuffer.get().getTimestamp();
        }

        // Returns at once with the newest finished depth map, so the estimate for this frame may
        // only show on a later draw.
        int depthTextureId = mVideoDepthEstimator.getDepthTextureHandle(
                GLES20.GL_TEXTURE_2D,
                mCameraToFrameBufferRenderer.getTextureId(),
                mGainConst,
                mGainUpper,
                mGainLower,
                flipY,
                rgbTimestamp,
                mDepthDataRenderTarget
        );

        if (mFrameDelay > 0) {
            // After advancing, the colour shown comes from the slot the buffer now points at, not
            // the one just filled, so colour lags the camera through the buffer while depth lags
            // by inference time; the log line shows the gap between the two timestamps.
            frameBuffer.advance();
            final long depthTimestamp = mVideoDepthEstimator.getDepthTimestamp();
            Frame frame = frameBuffer.get();
            Log.v(TAG, "diff=" + ((frame.getTimestamp()) - depthTimestamp));
            Bitmap bitmap = frame.getBitmap();
            Texture texture = frameTexture;
            // The delayed-frame texture is created on first use and reused, with the slot's bitmap
            // uploaded again on each draw.
            if (texture == null) {
                texture = new Texture();
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getHandle());
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
            frameTexture = texture;
            rgbTextureId = texture.getHandle();
        }

        // Render
        if (mMappingMode == MappingMode.FORWARD) {
            if (mUseRaycastingForwardMapping) {
                mMonoVideoNewFragmentForwardMappingRenderer.render(
                        mInputSurface.getWidth(),
                        mInputSurface.getHeight(),
                        rgbTextureId,
                        depthTextureId,
                        mGainEstimated * mGainMultiplier,
                        mConvergence,
                        mMirrorVertical,
                        mMirrorHorizontal
                        );
            } else {
                mMonoVideoForwardMappingRenderer.render(
                        rgbTextureId,
                        depthTextureId,
                        mGainEstimated * mGainMultiplier,
                        mConvergence,
                        mMirrorVertical,
                        mMirrorHorizontal,
                        mInputSurface.getWidth(),
                        mInputSurface.getHeight()
                );
            }
        } else {
            mMonoVideoBackwardMappingRenderer.render(
                    mInputSurface.getWidth(),
                    mInputSurface.getHeight(),
                    rgbTextureId,
                    depthTextureId,
                    mGainEstimated * mGainMultiplier,
                    mMirrorVertical,
                    mMirrorHorizontal
            );
        }

        mSurfaceTexture.detachFromGLContext();

        // Presents the frame on the output surface, then unbinds the context until the next frame.
        mInputSurface.swapBuffers();
        mInputSurface.makeUnCurrent();
    }

    protected void drawLoop() {
        try {
            synchronized (mSyncObject) {
                // The lock is held while drawing, so requestRender and release block until the
                // current frame finishes. Several requests during one frame collapse into a single
                // redraw because the flag is only a boolean.
                // A request or release made before the loop first waits is seen here, not lost.
                do {
                    if (!mRenderRequested && !mReleased) {
                        mSyncObject.wait();
                    }
                    if (mRenderRequested) {
                        mRenderRequested = false;
                        drawFrame();
                    }
                } while (!mReleased);

                // Teardown runs on the render thread with the lock still held, after the last
                // frame; the null checks cover objects initRendering did not create.
                if (mCameraToFrameBufferRenderer != null) {
                    mCameraToFrameBufferRenderer.release();
                }
                if (mInputSurface != null) {
                    mInputSurface.release();
                }

                if (frameTexture != null) {
                    frameTexture.release();
                }
                if (mSurfaceTexture != null) {
                    mSurfaceTexture.release();
                }
                if (mVideoDepthEstimator != null) {
                    mVideoDepthEstimator.release();
                }
                if (mMonoVideoForwardMappingRenderer != null) {
                    mMonoVideoForwardMappingRenderer.release();
                    mMonoVideoBackwardMappingRenderer.release();
                    mMonoVideoNewFragmentForwardMappingRenderer.release();
                }
                if (bitmapConverter != null) {
                    bitmapConverter.release();
                }
                GlUtils.checkGlError();
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting ends the thread with this exception and skips the
            // teardown above.
            throw new IllegalStateException(e);
        }
    }

    public void flipYOnOriginalImages(boolean flipY) {
        this.flipY = flipY;
    }

    protected void initRendering() {
        Context context = mContext.get();
        if (context == null) {
            return;
        }
        mInputSurface.makeCurrent();

        // Created detached from any GL context; drawFrame attaches it for each frame.
        mSurfaceTexture = new SurfaceTexture(false);
        mCameraToFrameBufferRenderer = new CameraToFrameBufferRenderer(context, mInputSurface.getWidth(), mInputSurface.getHeight());
        mVideoDepthEstimator = new VideoDepthEstimator((Activity) context, mInputSurface.getWidth(), mInputSurface.getHeight());
        mMonoVideoForwardMappingRenderer = new MonoVideoForwardMappingRenderer(context);
        mMonoVideoBackwardMappingRenderer= new MonoVideoBackwardMappingRenderer(context);
        mMonoVideoNewFragmentForwardMappingRenderer = new MonoVideoFragmentForwardMappingRenderer(context, mHTiles, mVTiles);
        // The SurfaceTexture buffer, the frame buffer slots and the converter all use the same
        // fixed 1000 by 1000 size.
        mSurfaceTexture.setDefaultBufferSize(1000, 1000);

        // Builds the CircularFrameBuffer when the configured delay is positive, so drawFrame can
        // use it from the first frame.
        setRgbFrameDelay(mFrameDelay);

        bitmapConverter = new BitmapTextureConverter(context, new Size(1000, 1000));
        // Handed out only after every renderer exists; each frame that arrives after the listener
        // is set wakes drawLoop through requestRender.
        mSurfaceTextureCallback.onSurfaceTextureReady(mSurfaceTexture);
        mSurfaceTexture.setOnFrameAvailableListener(surfaceTexture -> requestRender());

        GlUtils.checkGlError();
        mInputSurface.makeUnCurrent();
    }

    /**
     * Sets the flag before locking, so drawLoop sees it at its next loop check; the call blocks
     * while a frame is being drawn.
     */
    public void release() {
        mReleased = true;
        synchronized (mSyncObject) {
            mSyncObject.notifyAll();
        }
    }

    /**
     * Reached from the SurfaceTexture listener for each new camera frame, or called directly to
     * force a redraw.
     */
    public void requestRender() {
        mRenderRequested = true;
        synchronized (mSyncObject) {
            mSyncObject.notifyAll();
        }
    }

    /**
     * This and the setters below write fields without locking; the next drawFrame reads them.
     */
    public void setConvergence(float value) {
        mConvergence = value;
    }

    public void setGainConst(float value) {
        mGainConst = value;
    }

    public void setGainLower(float value) {
        mGainLower = value;
    }

    public void setGainMultiplier(float value) {
        mGainMultiplier = value;
    }

    public void setGainUpper(float value) {
        mGainUpper = value;
    }

    /**
     * FORWARD selects one of the forward renderers; every other value uses backward mapping.
     */
    public void setMappingMode(MappingMode mode) {
        mMappingMode = mode;
    }

    public void setMirrorHorizontal(boolean value) {
        mMirrorHorizontal = value;
    }

    public void setMirrorVertical(boolean value) {
        mMirrorVertical = value;
    }

    public void setRaycastingForwardMappingEnabled(boolean value) {
        mUseRaycastingForwardMapping = value;
    }

    /**
     * A positive delay creates the buffer on first use or resizes it, so 3 builds a buffer of
     * capacity 3 at 1000 by 1000; zero or less keeps any existing buffer, but drawFrame then
     * bypasses it.
     */
    public void setRgbFrameDelay(int frameDelay) {
        // drawFrame runs under the same lock, so a frame never sees a delay without its buffer.
        synchronized (mSyncObject) {
            this.mFrameDelay = frameDelay;
            if (frameBuffer == null && frameDelay > 0) {
                frameBuffer = new CircularFrameBuffer(frameDelay, new Size(1000, 1000));
            } else if (frameDelay > 0){
                frameBuffer.updateCapacity(frameDelay);
            }
        }
    }

}
