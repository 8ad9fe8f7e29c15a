/*
 * Fills disparity maps for two-view images. With neural disparity off, the native library does all
 * the estimating. With it on, both albedos are scaled to about TARGET_NUMBER_OF_PIXELS and turned
 * into a horizontal pair according to the image's disparity orientation. The pair is run through
 * the StereoDisparityEstimator, turned back and stored as each view's disparity, after which the
 * native library fills gain and convergence. The estimator is built by a background task started
 * in initializeStereoDisparityNN, every neural run waits on that task first, and the input is
 * changed in place and returned.
 */
package com.welterex.androidsdk.sbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Pair;

import com.welterex.androidsdk.photoformat.DisparitySource;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

import java.lang.ref.WeakReference;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class StereoDisparityProcessorImpl implements DisparityMapEstimator {

  private WeakReference<Context> contextRef;
  /**
   * Null until initializeStereoDisparityNN runs, and each call replaces it with a new task that
   * builds a new estimator.
   */
  private CompletableFuture<Void> initFuture;
  private StereoDisparityEstimator estimator;
  private DisparityProcessor multiviewLib;

  StereoDisparityProcessorImpl(Context context, DisparityProcessor multiviewLib) {
    this.multiviewLib = multiviewLib;
    this.contextRef = new WeakReference<>(context);
  }

  @Override
  public void initializeStereoDisparityNN() {
    // runAsync without an executor uses the common ForkJoinPool. The estimator written inside the
    // task is visible once initFuture.get() returns. If the context has been collected, estimator
    // stays null and the neural path throws IllegalStateException.
    initFuture = CompletableFuture.runAsync(() -> {
      Context context = contextRef.get();
      if (context != null) {
        estimator = new StereoDisparityEstimator(context);
      }
    });
  }

  @Override
  public MultiviewImage populateDisparityMap(MultiviewImage input, boolean isUsingNeuralDisparity, boolean shouldPopulateDisparity) {
    final ViewPoint primaryViewPoint = input.getViewPoints().get(0);
    // Index 1 must exist, so a single-view image throws IndexOutOfBoundsException here.
    final ViewPoint secondaryViewPoint = input.getViewPoints().get(1);

    BitmapSizeValidator.checkSameSize(primaryViewPoint.getAlbedo(), secondaryViewPoint.getAlbedo());

    // Native path: completeGainAndConvergenceValues is false, and the method returns before the
    // later native call.
    if (!isUsingNeuralDisparity) {
      // Use SBS library to populate the disparity map for CAI-Stereo
      input.setDisparitySource(DisparitySource.LEIA_STEREO);
      multiviewLib.populateDisparityInfo(input, false);
      return input;
    }

    // Use neural disparity if populating for CAI-Stereo
    if (shouldPopulateDisparity) {

      // Resize bitmap
      Bitmap albedoPrimary = primaryViewPoint.getAlbedo();
      Bitmap albedoSecondary = secondaryViewPoint.getAlbedo();

      int width = albedoPrimary.getWidth();
      int height = albedoPrimary.getHeight();

      final int TARGET_NUMBER_OF_PIXELS = 230400;
      // Scales so that width times height lands near the target. 1920x1080 gives
      // sqrt(230400/2073600) = 1/3, so 640x360. 320x240 gives sqrt(3) ≈ 1.732, which upscales to
      // 554x415 after truncation.
      final float scalingFactor = (float) Math.sqrt(TARGET_NUMBER_OF_PIXELS /(float) (width*height));

      int targetWidth = (int) (width * scalingFactor);
      int targetHeight = (int) (height * scalingFactor);

      Bitmap resizedAlbedoPrimary =
              Bitmap.createScaledBitmap(albedoPrimary, targetWidth, targetHeight, true);
      // The secondary is scaled to the primary's resized size, so the two estimator inputs match
      // exactly.
      Bitmap resizedAlbedoSecondary =
              Bitmap.createScaledBitmap(albedoSecondary, resizedAlbedoPrimary.getWidth(), resizedAlbedoPrimary.getHeight(), true);

      // Get the orientation of the input image
      DisparityOrientation originDisparityOrientation = DisparityOrientation.getDisparityOrientationForImage(input);

      // Starts the build if it was never started. get() then blocks until the build ends and wraps
      // any failure or interrupt in a RuntimeException.
      if (initFuture == null) {
        initializeStereoDisparityNN();
      }
      try {
        initFuture.get();
      } catch (InterruptedException | ExecutionException e) {
        throw new RuntimeException(e);
      }
      if (estimator == null) {
        throw new IllegalStateException("Stereo Disparity Estimator not initialized");
      }

      Pair<Bitmap, Bitmap> resultPair;
      // Each case gives the estimator a horizontal pair in its expected order and yields (primary,
      // secondary) disparities.
      switch (originDisparityOrientation) {
        case HORIZONTAL:
          resultPair = estimator.estimateDisparity(resizedAlbedoPrimary, resizedAlbedoSecondary);
          break;
        // Inputs are rotated by rotationDegrees and the outputs are turned back by the negative
        // angle.
        case VERTICAL:
          //-- Rotate bitmaps to horizontal
          resultPair = estimator.estimateDisparity(
                  rotateBitmap(resizedAlbedoPrimary, originDisparityOrientation.rotationDegrees),
                  rotateBitmap(resizedAlbedoSecondary, originDisparityOrientation.rotationDegrees));
          // Rotate the returned disparities to match input orientation
          resultPair = new Pair<>(
                  rotateBitmap(resultPair.first, -originDisparityOrientation.rotationDegrees),
                  rotateBitmap(resultPair.second, -originDisparityOrientation.rotationDegrees));
          break;
        // The secondary is fed first, and the results are swapped so the first map stays the
        // primary's.
        case HORIZONTAL_SWAPPED:
          resultPair = estimator.estimateDisparity(resizedAlbedoSecondary, resizedAlbedoPrimary);
          // NOTE: swap the inputs and the disparities rather than rotate
          resultPair = new Pair<>(resultPair.second, resultPair.first);
          break;
        // Combines both adjustments: rotation by the negative angle with the inputs swapped, then
        // rotation back and the order restored.
        case VERTICAL_SWAPPED:
          //-- Rotate bitmaps to horizontal with the order flipped
          Pair<Bitmap, Bitmap> rotated = estimator.estimateDisparity(
                  rotateBitmap(resizedAlbedoSecondary, -originDisparityOrientation.rotationDegrees),
                  rotateBitmap(resizedAlbedoPrimary, -originDisparityOrientation.rotationDegrees));
          // Rotate the returned disparities back and restore the order
          resultPair = new Pair<>(
                  rotateBitmap(rotated.second, originDisparityOrientation.rotationDegrees),
                  rotateBitmap(rotated.first, originDisparityOrientation.rotationDegrees));
          break;
        // Any other orientation is treated like HORIZONTAL.
        default:
          resultPair = estimator.estimateDisparity(resizedAlbedoPrimary, resizedAlbedoSecondary);
      }

      Bitmap rawDepth0;
      Bitmap rawDepth1;
      // Only the first map's size is compared. When it differs, both maps are scaled to the
      // resized primary size; otherwise both become mutable ARGB_8888 copies.
      if (resultPair.first.getHeight() != resizedAlbedoPrimary.getHeight() ||
              resultPair.first.getWidth() != resizedAlbedoPrimary.getWidth()) {
        rawDepth0 =
                Bitmap.createScaledBitmap(
                        resultPair.first, resizedAlbedoPrimary.getWidth(), resizedAlbedoPrimary.getHeight(), true);
        rawDepth1 =
                Bitmap.createScaledBitmap(
                        resultPair.second, resizedAlbedoPrimary.getWidth(), resizedAlbedoPrimary.getHeight(), true);
      } else {
        rawDepth0 = resultPair.first.copy(Bitmap.Config.ARGB_8888, true);
        rawDepth1 = resultPair.second.copy(Bitmap.Config.ARGB_8888, true);
      }

      // Both maps must match the resized albedos, not the originals, so the stored disparity is at
      // the reduced resolution.
      BitmapSizeValidator.checkSameSize(resizedAlbedoPrimary, rawDepth0);
      BitmapSizeValidator.checkSameSize(resizedAlbedoSecondary, rawDepth1);


      if (rawDepth0.isRecycled() || rawDepth1.isRecycled()) {
        throw new IllegalStateException("bitmaps recycled");
      }

      primaryViewPoint.setDisparity(rawDepth0);
      secondaryViewPoint.setDisparity(rawDepth1);
      input.setDisparitySource(DisparitySource.NEURAL_STEREO);
    }

    // After populating the disparity map for CAI-Stereo, we populate the convergence/gain values using SBS
    multiviewLib.populateDisparityInfo(input, true);

    return input;
  }

  /**
   * Rotates with filtering, and a 90-degree turn swaps the sides, so 640x360 becomes 360x640.
   */
  private static Bitmap rotateBitmap(Bitmap source, float angle) {
    Matrix matrix = new Matrix();
    matrix.postRotate(angle);
    return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
  }
}
