package com.welterex.androidsdk.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

import com.welterex.androidsdk.video.glutils.InputSurface;

import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that renders with OpenGL ES on its own thread, like GLSurfaceView. The thread runs
 * while the view is attached and its surface texture is available: it makes an InputSurface over
 * that texture and drives the Renderer. Render modes are GLSurfaceView's.
 */
public class GLTextureView extends TextureView {

    /**
     * Callbacks on the GL thread. The context is an EGL14 one, which has no GL10 or EGL10 config
     * objects, so {@code gl} and {@code config} are null: draw through GLES20 and its kin.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        /** Returns whether a frame was drawn; only then are the buffers swapped. */
        boolean onDrawFrame(GL10 gl);

        /** Called with the context still current, just before it is destroyed. */
        void onSurfaceDestroyed();
    }

    // Guards the fields that the GL thread reads: size, render mode and the three flags.
    private final Object mLock = new Object();
    private int mClientVersion = 2;
    private int[] mConfigSizes = {8, 8, 8, 0, 16, 0};
    private Renderer mRenderer;
    private SurfaceTexture mSurfaceTexture;
    private GLThread mGLThread;
    private int mWidth;
    private int mHeight;
    private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean mSizeChanged;
    private boolean mRenderRequested;
    private boolean mExit;

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                mSurfaceTexture = surface;
                onSurfaceTextureSizeChanged(surface, width, height);
                startGLThread();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                synchronized (mLock) {
                    mWidth = width;
                    mHeight = height;
                    mSizeChanged = true;
                    mLock.notifyAll();
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                stopGLThread();
                mSurfaceTexture = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    public void setEGLContextClientVersion(int version) {
        mClientVersion = version;
    }

    public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        mConfigSizes = new int[]{redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize};
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
        startGLThread();
    }

    public void setRenderMode(int renderMode) {
        synchronized (mLock) {
            mRenderMode = renderMode;
            mLock.notifyAll();
        }
    }

    /** Asks the GL thread for one more frame. */
    public void requestRender() {
        synchronized (mLock) {
            mRenderRequested = true;
            mLock.notifyAll();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startGLThread();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopGLThread();
        super.onDetachedFromWindow();
    }

    private void startGLThread() {
        if (mGLThread != null || mRenderer == null || mSurfaceTexture == null || !isAttachedToWindow()) {
            return;
        }
        synchronized (mLock) {
            mExit = false;
            mSizeChanged = true;
            mRenderRequested = true;
        }
        mGLThread = new GLThread(mSurfaceTexture, mRenderer);
        mGLThread.start();
    }

    /**
     * Returns once the GL thread has called onSurfaceDestroyed and let go of EGL, so the surface
     * texture can be released after it.
     */
    private void stopGLThread() {
        GLThread thread = mGLThread;
        if (thread == null) {
            return;
        }
        mGLThread = null;
        synchronized (mLock) {
            mExit = true;
            mLock.notifyAll();
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private class GLThread extends Thread {
        private final SurfaceTexture mWindow;
        private final Renderer mThreadRenderer;

        GLThread(SurfaceTexture window, Renderer renderer) {
            super("GLTextureView");
            mWindow = window;
            mThreadRenderer = renderer;
        }

        @Override
        public void run() {
            InputSurface egl = new InputSurface(mWindow, mClientVersion, mConfigSizes);
            egl.makeCurrent();
            try {
                mThreadRenderer.onSurfaceCreated(null, null);
                while (true) {
                    boolean sizeChanged;
                    int width;
                    int height;
                    synchronized (mLock) {
                        while (!mExit && !mSizeChanged && !mRenderRequested
                                && mRenderMode != GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                            mLock.wait();
                        }
                        if (mExit) {
                            break;
                        }
                        sizeChanged = mSizeChanged;
                        width = mWidth;
                        height = mHeight;
                        mSizeChanged = false;
                        mRenderRequested = false;
                    }
                    if (sizeChanged) {
                        mThreadRenderer.onSurfaceChanged(null, width, height);
                    }
                    if (mThreadRenderer.onDrawFrame(null)) {
                        egl.swapBuffers();
                    }
                }
            } catch (InterruptedException e) {
                // Only stopGLThread ends this thread, through mExit; an interrupt ends it the same way.
            } finally {
                mThreadRenderer.onSurfaceDestroyed();
                egl.makeUnCurrent();
                egl.release();
            }
        }
    }
}
