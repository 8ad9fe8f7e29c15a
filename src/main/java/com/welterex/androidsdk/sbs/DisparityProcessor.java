/*
 * Package-private contract over MultiviewImage: produce a processed image for a requested view
 * count, gain and convergence, render one as a tiled Bitmap, and read or fill its disparity data.
 */
package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.MultiviewImage;

interface DisparityProcessor {
    MultiviewImage process(MultiviewImage multiviewImage, int numViewsOut, float gain, float convergence);

    Bitmap toTiledBitmap(MultiviewImage multiviewImage);

    void nativePopulateMonoDisparityInfo(MultiviewImage multiviewImage);

    void getEvenlySpacedViewpointPatternFixedFov(float[]viewPatterns);

    float[] getDisparityMinMax(MultiviewImage multiviewImage);

    void populateDisparityInfo(MultiviewImage multiviewImage, boolean forceGenerate);
}
