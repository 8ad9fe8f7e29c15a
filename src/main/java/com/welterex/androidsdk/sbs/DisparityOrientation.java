package com.welterex.androidsdk.sbs;

import android.graphics.PointF;

import com.welterex.androidsdk.photoformat.MultiviewImage;

/**
 * Where the second view of a stereo image lies from the first. The stereo network takes a
 * horizontal pair, left view first; rotationDegrees turns the pair so.
 */
enum DisparityOrientation {
    /** Second view to the right: used as it is. */
    HORIZONTAL(0f),
    /** Second view above: rotating by rotationDegrees puts it to the right. */
    VERTICAL(90f),
    /** Second view to the left: the views are swapped. */
    HORIZONTAL_SWAPPED(0f),
    /** Second view below: rotating by -rotationDegrees puts it to the left, and the views are swapped. */
    VERTICAL_SWAPPED(-90f);

    final float rotationDegrees;

    DisparityOrientation(float rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }

    /**
     * Picks the orientation from the second view's location relative to the first (y grows
     * downwards); an image with one view is horizontal.
     */
    static DisparityOrientation getDisparityOrientationForImage(MultiviewImage image) {
        if (image.getViewPoints().size() < 2) {
            return HORIZONTAL;
        }
        PointF first = image.getViewPoints().get(0).getLocation();
        PointF second = image.getViewPoints().get(1).getLocation();
        float dx = second.x - first.x;
        float dy = second.y - first.y;
        if (Math.abs(dx) >= Math.abs(dy)) {
            return dx >= 0 ? HORIZONTAL : HORIZONTAL_SWAPPED;
        }
        return dy < 0 ? VERTICAL : VERTICAL_SWAPPED;
    }
}
