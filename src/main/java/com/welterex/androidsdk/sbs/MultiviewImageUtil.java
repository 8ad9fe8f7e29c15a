package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

import java.util.function.IntUnaryOperator;

/**
 * Checks and conversions of MultiviewImage used by the synthesizer and its processors.
 */
final class MultiviewImageUtil {

    private MultiviewImageUtil() {
    }

    /**
     * True when the primary view already has a single-image depth estimate or a disparity map.
     */
    static boolean checkHasMonoDepth(MultiviewImage image) {
        ViewPoint primary = image.getViewPoints().get(0);
        return primary.getMonoDisparity() != null || primary.getDisparity() != null;
    }

    /**
     * True when every albedo of both images has the size of the first image's first albedo.
     */
    static boolean checkSizeMatch(MultiviewImage first, MultiviewImage second) {
        Bitmap reference = first.getViewPoints().get(0).getAlbedo();
        for (MultiviewImage image : new MultiviewImage[]{first, second}) {
            for (ViewPoint vp : image.getViewPoints()) {
                if (vp.getAlbedo().getWidth() != reference.getWidth()
                        || vp.getAlbedo().getHeight() != reference.getHeight()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Replaces every bitmap of the views that is not ARGB_8888 by an ARGB_8888 copy.
     */
    static void convertToARGB_8888(MultiviewImage image) {
        for (ViewPoint vp : image.getViewPoints()) {
            vp.setAlbedo(toARGB_8888(vp.getAlbedo()));
            vp.setDisparity(toARGB_8888(vp.getDisparity()));
            vp.setMonoDisparity(toARGB_8888(vp.getMonoDisparity()));
        }
    }

    /**
     * Undoes the preconvergence of a stereo image: returns a copy whose second view's albedo and
     * disparity are moved back left, with the convergence adjusted to match and no preconvergence.
     * Any other image is returned as it is.
     */
    static MultiviewImage reconvergeCAIImageAndDisparity(MultiviewImage image) {
        Float preConvergence = image.getPreConvergence();
        if (preConvergence == null || preConvergence == 0 || image.getViewPoints().size() < 2) {
            return image;
        }
        MultiviewImage result = new MultiviewImage(image);
        ViewPoint secondary = new ViewPoint(image.getViewPoints().get(1));
        secondary.setAlbedo(shiftHorizontally(secondary.getAlbedo(), -preConvergence));
        if (secondary.getDisparity() != null) {
            secondary.setDisparity(shiftHorizontally(secondary.getDisparity(), -preConvergence));
        }
        result.getViewPoints().set(1, secondary);
        // Moving the second view left by p adds p to every shift between the views.
        if (image.getGain() != null && image.getConvergence() != null && image.getGain() != 0) {
            result.setConvergence(image.getConvergence() - preConvergence / image.getGain());
        }
        result.setPreConvergence(null);
        return result;
    }

    /**
     * True when a view has no disparity map.
     */
    static boolean requiresDisparityMapEstimate(MultiviewImage image) {
        for (ViewPoint vp : image.getViewPoints()) {
            if (vp.getDisparity() == null) {
                return true;
            }
        }
        return false;
    }

    static boolean requiresGainConvergenceEstimate(MultiviewImage image) {
        return image.getGain() == null || image.getConvergence() == null;
    }

    static boolean checkHasSingleView(MultiviewImage image) {
        return image.getViewPoints().size() == 1;
    }

    private static Bitmap toARGB_8888(Bitmap bitmap) {
        if (bitmap == null || bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            return bitmap;
        }
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * A copy moved right by the given percent of its width, the edge columns repeated.
     */
    private static Bitmap shiftHorizontally(Bitmap source, float percentOfWidth) {
        int width = source.getWidth();
        int shift = Math.round(percentOfWidth * width / 100f);
        return remapColumns(source, x -> Math.min(width - 1, Math.max(0, x - shift)));
    }

    /**
     * An ARGB_8888 copy whose column x is the source's column column.applyAsInt(x).
     */
    static Bitmap remapColumns(Bitmap source, IntUnaryOperator column) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] in = new int[width * height];
        int[] out = new int[width * height];
        source.getPixels(in, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[y * width + x] = in[y * width + column.applyAsInt(x)];
            }
        }
        Bitmap remapped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        remapped.setPixels(out, 0, width, 0, 0, width, height);
        return remapped;
    }
}
