/*
 * Static entry points into the androidmediasdk native library, which is loaded once when the class
 * initializes: some measure bitmaps and return a float, others operate on bitmaps and return
 * nothing. The private constructor stops the class from being instantiated.
 */
package com.welterex.androidsdk.video;

import android.graphics.Bitmap;

public class JniUtils {
    private JniUtils() {
    }

    static {
        System.loadLibrary("androidmediasdk");
    }

    public static native float calculateStdDeviation(Bitmap bitmap);

    public static native float calculateSimilarity(Bitmap bitmap1, Bitmap bitmap2);

    public static native void applySigmoidCompression(Bitmap bitmap);

    public static native float calculateReconvergence(Bitmap disparityBitmap, Bitmap opticalFlowBitmap);

    public static native void decayDisparityMap(Bitmap disparityMap, float decayFactor);

    public static native void addDisparityMaps(Bitmap firstDisparityMap, Bitmap secondDisparityMap);
}
