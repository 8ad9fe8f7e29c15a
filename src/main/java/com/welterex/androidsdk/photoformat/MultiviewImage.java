package com.welterex.androidsdk.photoformat;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo as one or more views, the first of them the primary view at the origin. Gain and
 * convergence turn a disparity d (0..1) into pixel shifts: the view at location x shows a pixel
 * shifted by -x * gain * (d - convergence) percent of the image width. Null means not yet known.
 */
public class MultiviewImage {

    private final List<ViewPoint> viewPoints;
    private DisparitySource disparitySource;
    private Float gain;
    private Float convergence;
    private Float depthOfFieldMultiplier;
    private Float preConvergence;

    public MultiviewImage() {
        viewPoints = new ArrayList<>();
    }

    /**
     * Copies the view list, so views can be added or removed without touching the source; the
     * views themselves are shared.
     */
    public MultiviewImage(MultiviewImage other) {
        viewPoints = new ArrayList<>(other.viewPoints);
        disparitySource = other.disparitySource;
        gain = other.gain;
        convergence = other.convergence;
        depthOfFieldMultiplier = other.depthOfFieldMultiplier;
        preConvergence = other.preConvergence;
    }

    public List<ViewPoint> getViewPoints() {
        return viewPoints;
    }

    public DisparitySource getDisparitySource() {
        return disparitySource;
    }

    public void setDisparitySource(DisparitySource disparitySource) {
        this.disparitySource = disparitySource;
    }

    public Float getGain() {
        return gain;
    }

    public void setGain(Float gain) {
        this.gain = gain;
    }

    public Float getConvergence() {
        return convergence;
    }

    public void setConvergence(Float convergence) {
        this.convergence = convergence;
    }

    /**
     * Strength of the depth of field blur; null or 0 means none.
     */
    public Float getDepthOfFieldMultiplier() {
        return depthOfFieldMultiplier;
    }

    public void setDepthOfFieldMultiplier(Float depthOfFieldMultiplier) {
        this.depthOfFieldMultiplier = depthOfFieldMultiplier;
    }

    /**
     * Shift, in percent of the width, by which the second view was stored moved to the right to
     * converge the pair; null when it was stored as taken.
     */
    public Float getPreConvergence() {
        return preConvergence;
    }

    public void setPreConvergence(Float preConvergence) {
        this.preConvergence = preConvergence;
    }

    /**
     * Throws IllegalStateException unless there is a view, every view has an albedo and the first
     * view is at the origin.
     */
    public void validateFields() {
        if (viewPoints.isEmpty()) {
            throw new IllegalStateException("A multiview image needs at least one view.");
        }
        for (ViewPoint vp : viewPoints) {
            if (vp.getAlbedo() == null) {
                throw new IllegalStateException("Every view needs an albedo.");
            }
        }
        if (!viewPoints.get(0).getLocation().equals(0, 0)) {
            throw new IllegalStateException("The primary view must be at the origin.");
        }
    }
}
