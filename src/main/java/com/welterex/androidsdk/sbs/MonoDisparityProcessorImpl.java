/*
 * Supplies disparity for single-view images. When the input lacks mono depth, it estimates a depth
 * map from the first view's albedo, stores that as the view's mono disparity and marks the source
 * NEURAL_2DTO3D. It then always passes the image to the native library, and the same input object
 * is changed and returned.
 */
package com.welterex.androidsdk.sbs;

import android.content.Context;
import android.graphics.Bitmap;

import com.welterex.androidsdk.lib2dto3d.SingleImageDisparityEstimator;
import com.welterex.androidsdk.photoformat.DisparitySource;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

public class MonoDisparityProcessorImpl {

  private final SingleImageDisparityEstimator monoEstimator;
  private final DisparityProcessor multiviewLib;

  public MonoDisparityProcessorImpl(Context context, DisparityProcessor multiviewLib) {
    this.multiviewLib = multiviewLib;
    this.monoEstimator = new SingleImageDisparityEstimator(context);
  }

  public MultiviewImage populateDisparityMap(MultiviewImage input) {

    if (!MultiviewImageUtil.checkHasMonoDepth(input)) {
      ViewPoint primaryViewPoint = input.getViewPoints().iterator().next();
      MultiviewImage monoDepth = monoEstimator.createMonoImageWithDepth(primaryViewPoint.getAlbedo());
      // A null estimate, such as for a very elongated image with a side under 32 pixels, leaves
      // the input unchanged before the native call.
      if (monoDepth != null) {
        Bitmap rawDepth = monoDepth.getViewPoints().iterator().next().getDisparity();
        primaryViewPoint.setMonoDisparity(rawDepth);
        input.setDisparitySource(DisparitySource.NEURAL_2DTO3D);

      }
    }

    multiviewLib.nativePopulateMonoDisparityInfo(input);

    return input;
  }
}
