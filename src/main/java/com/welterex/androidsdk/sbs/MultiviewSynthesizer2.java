/*
 * Turns one- or two-view MultiviewImage inputs into synthesized multiview images and tiled
 * bitmaps. synthesizeViews reconverges and rebuilds the input, then runs applyDepthOfField, which
 * populates disparity through the mono or stereo processor only when a positive depth-of-field
 * multiplier is set. It then checks the views and has the native library render the requested
 * number of views. toQuadBitmap and toOctBitmap check the resulting count and tile the views
 * through the same native library. The useNeuralDisparity flag is passed to the stereo processor
 * on each disparity population.
 */
package com.welterex.androidsdk.sbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;
import com.welterex.dof.DofProcessor;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

public class MultiviewSynthesizer2 {

    private final WeakReference<Context> contextRef;

    private final DisparityProcessor multiviewLib;
    private DisparityMapEstimator stereoProcessor;
    private MonoDisparityProcessorImpl monoProcessor;
    private final BitmapSizeValidator sizeValidator;
    /**
     * Starts true and is read by populateDisparityMaps, which hands it to the stereo processor to
     * choose neural estimation over the native one.
     */
    private boolean useNeuralDisparity = true;

    MultiviewSynthesizer2(Context context, DisparityProcessor multiviewLib, DisparityMapEstimator stereoProcessor, MonoDisparityProcessorImpl monoProcessor, BitmapSizeValidator sizeValidator) {
        this.contextRef = new WeakReference<>(context);
        this.monoProcessor = monoProcessor;
        this.stereoProcessor = stereoProcessor;
        this.multiviewLib = multiviewLib;
        this.sizeValidator = sizeValidator;
    }

    /**
     * All collaborators share one NativeMultiviewLibImpl, so the mono and stereo paths call the
     * same native instance.
     */
    public static MultiviewSynthesizer2 createMultiviewSynthesizer(Context context) {
        DisparityProcessor lib = new NativeMultiviewLibImpl();
        DisparityMapEstimator stereoProcessor = new StereoDisparityProcessorImpl(context, lib);
        MonoDisparityProcessorImpl monoProcessor = new MonoDisparityProcessorImpl(context, lib);
        BitmapSizeValidator sizeValidator = new BitmapSizeValidator(lib);
        return new MultiviewSynthesizer2(context, lib, stereoProcessor, monoProcessor, sizeValidator);
    }

    /**
     * Apply depth of field effect for the image and using the given depth of field multiplier.
     * Return the depth of field image if it has been applied, or return the input image by default.
     */
    public MultiviewImage applyDepthOfField(MultiviewImage animationImage) {
        // Take a copy of the inputImage
        MultiviewImage multiviewImage = new MultiviewImage(animationImage);

        // Without a positive multiplier the copy is returned as is, with no disparity population
        // and no depth-of-field work.
        if (multiviewImage.getDepthOfFieldMultiplier() == null
                || multiviewImage.getDepthOfFieldMultiplier() <= 0) {
            return multiviewImage;
        }

        // Double-ensure that neural disparity is populated to the inputImage
        multiviewImage = populateDisparityMaps(multiviewImage);

        // The copy's view list is cleared and refilled by the loop from animationImage's views.
        // Gain, convergence and the multiplier are read from the populated copy.
        multiviewImage.getViewPoints().clear();

        // Unboxing through requireNonNull throws NullPointerException if population left gain or
        // convergence unset.
        float gain = Objects.requireNonNull(multiviewImage.getGain());
        float convergence = Objects.requireNonNull(multiviewImage.getConvergence());
        float depthOfFieldMultiplier = Objects.requireNonNull(multiviewImage.getDepthOfFieldMultiplier());

        for (ViewPoint vp : animationImage.getViewPoints()) {

            Bitmap dofAlbedo = vp.getAlbedo();

            if (depthOfFieldMultiplier > 0) {
                // Apply depth of field to the input inputImage and keep for output
                // Initialize with albedo in case disparity is null
                Context context = contextRef.get();
                // If the context has been collected, the method returns null, and synthesizeViews
                // then fails at its requireNonNull check.
                if (context == null) {
                    return null;
                }
                // A fresh DofProcessor is sized to each view's albedo and released after that
                // view, so views of different sizes are handled one by one.
                final DofProcessor dof = new DofProcessor(context, dofAlbedo.getWidth(), dofAlbedo.getHeight());
                Bitmap disparity = vp.getDisparity();

                // A view without disparity keeps its original albedo.
                if (disparity != null) {
                    dofAlbedo = dof.process(dofAlbedo, disparity, gain, convergence, depthOfFieldMultiplier);
                }
                dof.release();
            }

            // Add the albedo to output inputImage
            ViewPoint dofViewPoint = new ViewPoint(vp);
            dofViewPoint.setAlbedo(dofAlbedo);
            multiviewImage.getViewPoints().add(dofViewPoint);
        }

        // Reset dof multiplier
        multiviewImage.setDepthOfFieldMultiplier(null);

        return multiviewImage;
    }

    /**
     * Synthesize eight views and return them as a tiled bitmap.
     *
     * @param inputImage a multiview images with 1 or 2 views.
     */
    public Bitmap toOctBitmap(MultiviewImage inputImage) {
        MultiviewImage monoOctMultiviewImage = synthesizeEightViews(inputImage);
        // An input that already has eight or more views comes back unchanged, so any count other
        // than exactly eight, e.g. nine, throws here.
        if (monoOctMultiviewImage.getViewPoints().size() != 8) {
            throw new IllegalStateException();
        }
        return toTiledBitmap(monoOctMultiviewImage);
    }

    /**
     * Synthesize four views and return them as a tiled bitmap.
     *
     * @param inputImage a multiview images with 1 or 2 views.
     */
    public Bitmap toQuadBitmap(MultiviewImage inputImage) {
        MultiviewImage monoQuadMultiviewImage = synthesizeFourViews(inputImage);
        if (monoQuadMultiviewImage.getViewPoints().size() != 4) {
            throw new IllegalStateException();
        }
        // The four synthesized views must also match the input's size as judged by checkSizeMatch.
        if(!MultiviewImageUtil.checkSizeMatch(monoQuadMultiviewImage, inputImage)) {
            throw new IllegalStateException();
        }
        return toTiledBitmap(monoQuadMultiviewImage);
    }

    /**
     * Convert a multiview inputImage object into a tiled bitmap.
     * All albedos must have the same resolution.
     */
    public Bitmap toTiledBitmap(MultiviewImage multiviewImage) {
        List<ViewPoint> viewPoints = multiviewImage.getViewPoints();

        if (viewPoints.size() == 0) {
            throw new IllegalArgumentException("Number of views cannot be less than 1.");
        }

        int width = viewPoints.get(0).getAlbedo().getWidth();
        int height = viewPoints.get(0).getAlbedo().getHeight();

        // Every albedo is compared with the first, so a 640x360 view beside a 640x480 one throws.
        for (ViewPoint vp : viewPoints) {
            if (vp.getAlbedo().getWidth() != width || vp.getAlbedo().getHeight() != height) {
                throw new IllegalArgumentException("Albedos must be of same resolution");
            }
        }

        // The tiling call receives the image only after its bitmaps are converted to ARGB_8888.
        MultiviewImageUtil.convertToARGB_8888(multiviewImage);

        return multiviewLib.toTiledBitmap(multiviewImage);
    }

    public Pair<Float, Float> getDisparityMinMax(MultiviewImage input) {
        MultiviewImage reconverged = MultiviewImageUtil.reconvergeCAIImageAndDisparity(input);

        // The native call returns a two-element array, read as (min, max) for the reconverged
        // image.
        float[] minMax = multiviewLib.getDisparityMinMax(reconverged);
        return new Pair<>(minMax[0], minMax[1]);
    }

    public void initializeStereoDisparityNN() {
        // Builds the stereo estimator in the background. Calling this early shortens the wait in
        // the first neural stereo population, which starts the build itself if this was never
        // called.
        stereoProcessor.initializeStereoDisparityNN();
    }

    public boolean isUsingNeuralDisparity() {
        return useNeuralDisparity;
    }

    /**
     * Returns the reconverged image untouched when it needs neither a disparity map nor
     * gain/convergence. Single-view images go to the mono processor, and all others take the
     * stereo path, which reads views 0 and 1.
     */
    public MultiviewImage populateDisparityMaps(MultiviewImage input) {
        MultiviewImage reconverged = MultiviewImageUtil.reconvergeCAIImageAndDisparity(input);

        boolean shouldPopulateDisparity = MultiviewImageUtil.requiresDisparityMapEstimate(reconverged);

        if (!shouldPopulateDisparity && !MultiviewImageUtil.requiresGainConvergenceEstimate(reconverged))
            return reconverged;

        if (monoProcessor != null && MultiviewImageUtil.checkHasSingleView(reconverged)) {
            return monoProcessor.populateDisparityMap(reconverged);
        }

        // Gain and convergence already on the input then replace the values the stereo path
        // estimated.
        MultiviewImage multiviewImage = stereoProcessor.populateDisparityMap(reconverged, useNeuralDisparity, shouldPopulateDisparity);

        // Reuse convergence and gain if they exist
        if (reconverged.getConvergence() != null) {
            multiviewImage.setConvergence(reconverged.getConvergence());
        }
        if (reconverged.getGain() != null) {
            multiviewImage.setGain(reconverged.getGain());
        }

        return multiviewImage;
    }

    public boolean setUsingNeuralDisparity(boolean isUsingNeuralDisparity) {
        this.useNeuralDisparity = isUsingNeuralDisparity;
        // Returns the value just stored.
        return this.useNeuralDisparity;
    }

    public MultiviewImage synthesizeEightViews(MultiviewImage input) {
        return synthesizeViews(input, 8);
    }

    public MultiviewImage synthesizeFourViews(MultiviewImage input) {
        return synthesizeViews(input, 4);
    }

    /**
     * The optional blocking argument defaults to true and only its first element is read. An input
     * with at least numViews views is returned unchanged, with no synthesis.
     */
    public MultiviewImage synthesizeViews(MultiviewImage input, int numViews, boolean ...blocking) {
        if (numViews < 1) {
            throw new IllegalArgumentException("Number of views cannot be less than 1.");
        }

        if(input.getViewPoints().size() >= numViews) {
            return input;
        }

        float[] viewpointLocations = new float[numViews];
        // The native call fills all numViews slots with evenly spaced viewpoint locations, and the
        // array length later fixes the view count that is rendered.
        multiviewLib.getEvenlySpacedViewpointPatternFixedFov(viewpointLocations);

        if (blocking.length == 0) {
            // Gain 0 is passed to the overload.
            return synthesizeViews(input, viewpointLocations, 0, true);
        } else {
            return synthesizeViews(input, viewpointLocations, 0, blocking[0]);
        }
    }

    public MultiviewImage synthesizeViews(MultiviewImage input, float[] viewpointLocations, float gain, boolean blocking) {
        MultiviewImage reconverged = MultiviewImageUtil.reconvergeCAIImageAndDisparity(input);

        if (viewpointLocations.length < 1) {
            throw new IllegalArgumentException("Number of views cannot be less than 1.");
        }

        // New ViewPoint objects are built from each view's albedo, disparity and location, and
        // every image-level field is carried over. Later steps therefore change this image's view
        // list, not the reconverged one's.
        MultiviewImage preconverged = new MultiviewImage();
        for (ViewPoint viewPoint : reconverged.getViewPoints()) {
            // Make a copy of Albedo
            Bitmap albedo = Bitmap.createBitmap(viewPoint.getAlbedo());
            // Make disparity copies only when it exists
            Bitmap disparity = viewPoint.getDisparity();
            // A view without disparity keeps null here, and the check after depth of field rejects
            // it.
            if (disparity != null) {
                disparity = Bitmap.createBitmap(viewPoint.getDisparity());
            }
            ViewPoint vp = new ViewPoint(albedo, disparity, viewPoint.getLocation().x, viewPoint.getLocation().y);
            preconverged.getViewPoints().add(vp);
        }
        preconverged.setGain(reconverged.getGain());
        preconverged.setConvergence(reconverged.getConvergence());
        preconverged.setDisparitySource(reconverged.getDisparitySource());
        preconverged.setDepthOfFieldMultiplier(reconverged.getDepthOfFieldMultiplier());
        preconverged.setPreConvergence(reconverged.getPreConvergence());

        // Apply Depth of Field to the preconverged multiview inputImage
        MultiviewImage multiview = applyDepthOfField(preconverged);
        Objects.requireNonNull(sizeValidator);
        Objects.requireNonNull(multiview);

        // After depth of field, only mono (one view) or stereo (two views) images are accepted.
        if (multiview.getViewPoints().size() < 1 || multiview.getViewPoints().size() > 2) {
            throw new IllegalArgumentException("We currently only support stereo or mono inputs.");
        }

        for (ViewPoint vp : multiview.getViewPoints()) {
            if (vp.getDisparity() == null) {
                throw new IllegalArgumentException("All input views must have disparity.");
            }
        }

        final ViewPoint primaryViewpoint = multiview.getViewPoints().get(0);
        // View 0 must sit at location (0, 0).
        if (!primaryViewpoint.getLocation().equals(0, 0)) {
            throw new IllegalStateException("The primary view is expected to be at the origin");
        }

        // Convert image to ARGB_8888
        MultiviewImageUtil.convertToARGB_8888(multiview);

        // Synthesize views
        MultiviewImage multiviewImage = multiviewLib.process(multiview, viewpointLocations.length, 1.3f, 0);
        multiviewImage.setConvergence(0f);
        multiviewImage.setGain(1.3f);

        return multiviewImage;
    }

    public native void nativeCrash();

}
