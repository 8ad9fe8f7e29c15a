package com.welterex.androidsdk.video.sbs;

/**
 * Receives, on the estimator's worker thread, the result of each disparity estimate: the
 * reconvergence (the horizontal offset, in image widths, still left between the two eyes) and the
 * spread of the disparity, mapped to [0.2, 1].
 */
public interface DisparityAnalysisCallback {
    void onDisparityAnalysis(float reconvergence, float stddev);
}
