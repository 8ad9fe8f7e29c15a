package com.welterex.androidsdk.video.mono;

/**
 * How MonoVideoSurfaceRenderer turns a frame and its depth map into views: FORWARD moves each
 * source pixel to where it lands in a view, BACKWARD looks up the source pixel for each view pixel.
 */
public enum MappingMode {
    FORWARD,
    BACKWARD
}
