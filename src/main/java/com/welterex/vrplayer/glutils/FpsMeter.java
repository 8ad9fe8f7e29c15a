/*
 * Keeps a sliding window of recent frame timestamps under a lock and logs the average frame rate
 * every 120 calls to logFrame.
 */
package com.welterex.vrplayer.glutils;

import android.util.Log;

import java.util.LinkedList;

/**
 * A helper class that computes frames-per-second average and periodically prints it to the logcat.
 */
public class FpsMeter {
  private static final String TAG = FpsMeter.class.getSimpleName();
  private static final int SLIDING_WINDOW_SIZE = 20;

  private final LinkedList<Long> mTimestamps = new LinkedList<>();
  private final Object mTimestampLock = new Object();
  private String mLabel;
  private int mLogSkipCount;

  public FpsMeter(String label) {
    mLabel = label;
  }

  public void logFrame() {
    synchronized (mTimestampLock) {
      // Trimming before adding caps the list at 21 timestamps; 21 timestamps spanning 400 ms give
      // getFps 20 / 0.4 = 50 fps.
      while (mTimestamps.size() > SLIDING_WINDOW_SIZE) {
        mTimestamps.remove();
      }
      mTimestamps.add(System.currentTimeMillis());
    }
    if (mLogSkipCount % 120 == 0) {
      Log.i(TAG, mLabel + "' fps: " + getFps());
    }
    mLogSkipCount++;
  }

  float getFps() {
    synchronized (mTimestampLock) {
      if (mTimestamps.size() < 2) {
        return 0;
      }
      float deltaSeconds = (float) (mTimestamps.getLast() - mTimestamps.getFirst()) / 1000.0f;
      // N timestamps span N - 1 frame intervals.
      return (mTimestamps.size() - 1) / deltaSeconds;
    }
  }
}
