/*
 * Runs a dedicated thread that creates an InputSurface on the given Surface, makes it current, and
 * calls onSurfaceCreated once. It then loops: it reports size changes, draws, swaps buffers when
 * onDrawFrame returns true, and paces each pass to about 16 ms. All Renderer callbacks run on that
 * thread. release() stops the loop and blocks until the thread has released the surface, with
 * mReleaseLock and mSurfaceReleased carrying that handoff.
 */
package com.welterex.vrplayer.glutils;

import android.view.Surface;
import com.welterex.androidsdk.video.glutils.InputSurface;

import java.util.Objects;

public class RenderLoop {
  public interface Renderer {
    void onSurfaceCreated();
    void onSurfaceChanged(int width, int height);
    boolean onDrawFrame();
  }

  private final Surface mSurface;
  private final Renderer mRenderer;

  private Thread mThread;
  private volatile boolean mIsReleased = false;
  private final Object mReleaseLock = new Object();
  private boolean mSurfaceReleased = false;

  private InputSurface mInputSurface;
  private int mLastWidth = -1;
  private int mLastHeight = -1;

  public RenderLoop(Surface surface, Renderer renderer) {
    mSurface = Objects.requireNonNull(surface);
    mRenderer = Objects.requireNonNull(renderer);

    initializeDrawThread();
  }

  private void initializeDrawThread() {
    mThread = new Thread() {
      @Override
      public void run() {
        mInputSurface = new InputSurface(mSurface);
        mInputSurface.makeCurrent();
        mRenderer.onSurfaceCreated();
        // mIsReleased is volatile so the flag set by release() is seen here. The -1 starting sizes
        // make the first pass call onSurfaceChanged with the real size.
        while (!mIsReleased) {
          long nowMs = System.currentTimeMillis();

          if (mLastWidth != mInputSurface.getWidth() || mLastHeight != mInputSurface.getHeight()) {
            mLastWidth = mInputSurface.getWidth();
            mLastHeight = mInputSurface.getHeight();
            mRenderer.onSurfaceChanged(mLastWidth, mLastHeight);
          }

          if (mRenderer.onDrawFrame()) {
            mInputSurface.swapBuffers();
          }

          // Sleeps out the rest of a 16 ms budget: a 5 ms frame sleeps 11 ms, and a 20 ms frame
          // sleeps 0. An interrupt breaks the loop and leads into the release block below.
          long remainingMs = 16 - (System.currentTimeMillis() - nowMs);
          try { Thread.sleep(Math.max(remainingMs, 0)); } catch (InterruptedException e) { break; }
        }
        synchronized (mReleaseLock) {
          mInputSurface.makeUnCurrent();
          mInputSurface.release();
          mSurfaceReleased = true;
          mReleaseLock.notifyAll();
        }
      }
    };
    mThread.setName("RenderLoop");
    mThread.start();
  }

  public void release() {
    // A second call returns at once; a thread always exists to interrupt because the constructor
    // starts it.
    if (mIsReleased) {
      return;
    }
    mIsReleased = true;
    // interrupt() wakes the sleep; wait() blocks until the render thread has made the surface
    // uncurrent and released it, unless it has done so already.
    synchronized (mReleaseLock) {
      mThread.interrupt();
      try { while (!mSurfaceReleased) mReleaseLock.wait(); } catch (InterruptedException e) { throw new RuntimeException(e); };
    }
  }
}
