package com.welterex.androidsdk.photoformat;

/**
 * Where the disparity maps of a {@link MultiviewImage} came from.
 */
public enum DisparitySource {
    /** Estimated from a single view by the 2D-to-3D network. */
    NEURAL_2DTO3D,
    /** Block-matched between the two views of a stereo pair by the native library. */
    LEIA_STEREO,
    /** Estimated from a stereo pair by the stereo disparity network. */
    NEURAL_STEREO,
}
