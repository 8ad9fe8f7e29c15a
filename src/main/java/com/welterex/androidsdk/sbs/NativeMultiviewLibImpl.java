/*
 * Binds the DisparityProcessor operations to native methods in the "androidmediasdk" library, so
 * every call here goes straight into native code.
 */
package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.MultiviewImage;

class NativeMultiviewLibImpl implements DisparityProcessor {

  static {
    // The static block loads the library once, when the class is first initialized. A missing
    // library fails at that point with UnsatisfiedLinkError.
    System.loadLibrary("androidmediasdk");
  }

  @Override
  public native MultiviewImage process(MultiviewImage images, int numViews, float gain, float convergence);

  @Override
  public native Bitmap toTiledBitmap(MultiviewImage images);

  @Override
  public native float[] getDisparityMinMax(MultiviewImage images);

  @Override
  public native void getEvenlySpacedViewpointPatternFixedFov(float[] viewpointArrangement);

  @Override
  public native void populateDisparityInfo(MultiviewImage images, boolean completeGainAndConvergenceValues);

  @Override
  public native void nativePopulateMonoDisparityInfo(MultiviewImage images);
}
