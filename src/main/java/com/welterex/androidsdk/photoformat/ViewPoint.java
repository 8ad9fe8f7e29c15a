package com.welterex.androidsdk.photoformat;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * One view of a {@link MultiviewImage}: its albedo (colour), its disparity map and where the view
 * was taken, in view spacings from the primary view. Disparity maps are grey bitmaps whose level
 * 0..255 stands for a disparity of 0..1, larger meaning nearer; they may be smaller than the albedo.
 */
public class ViewPoint {

    private Bitmap albedo;
    private Bitmap monoDisparity;
    private Bitmap disparity;
    private final PointF location;

    /**
     * @param monoDisparity raw single-image depth estimate, from which the disparity can be made
     */
    public ViewPoint(Bitmap albedo, Bitmap monoDisparity, Bitmap disparity, float x, float y) {
        this.albedo = albedo;
        this.monoDisparity = monoDisparity;
        this.disparity = disparity;
        this.location = new PointF(x, y);
    }

    public ViewPoint(Bitmap albedo, Bitmap disparity, float x, float y) {
        this(albedo, null, disparity, x, y);
    }

    /**
     * Shares the bitmaps, which the setters replace rather than change.
     */
    public ViewPoint(ViewPoint other) {
        this(other.albedo, other.monoDisparity, other.disparity, other.location.x, other.location.y);
    }

    public Bitmap getAlbedo() {
        return albedo;
    }

    public void setAlbedo(Bitmap albedo) {
        this.albedo = albedo;
    }

    public Bitmap getMonoDisparity() {
        return monoDisparity;
    }

    public void setMonoDisparity(Bitmap monoDisparity) {
        this.monoDisparity = monoDisparity;
    }

    /**
     * Null until a disparity map has been estimated for this view.
     */
    public Bitmap getDisparity() {
        return disparity;
    }

    public void setDisparity(Bitmap disparity) {
        this.disparity = disparity;
    }

    /**
     * x grows to the right and y downwards; the primary view is at the origin.
     */
    public PointF getLocation() {
        return location;
    }
}
