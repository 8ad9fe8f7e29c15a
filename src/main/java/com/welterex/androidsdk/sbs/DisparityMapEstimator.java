/*
 * Contract for preparing a stereo disparity network and filling the disparity map of a
 * MultiviewImage.
 */
package com.welterex.androidsdk.sbs;

import com.welterex.androidsdk.photoformat.MultiviewImage;

interface DisparityMapEstimator {

    void initializeStereoDisparityNN();

    MultiviewImage populateDisparityMap(MultiviewImage image, boolean isUsingNeuralDisparity, boolean shouldPopulateDisparity);
}
