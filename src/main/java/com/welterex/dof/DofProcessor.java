package com.welterex.dof;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Depth of field for one view, on the CPU. A pixel is blurred over a radius that grows with the
 * distance of its disparity from the focal disparity (the convergence): the radius is the
 * multiplier times the pixel's shift between neighbouring views, gain * |d - convergence| percent
 * of the width. The blur is a box, horizontal then vertical, with fractional radii blended.
 */
public class DofProcessor {

    private final int width;
    private final int height;
    private int[] pixels;
    private float[] radii;
    private float[] plane;

    /**
     * Sized for albedos of width x height; the context is not needed on the CPU.
     */
    public DofProcessor(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        radii = new float[width * height];
        plane = new float[width * height];
    }

    /**
     * Returns a new blurred copy of albedo; disparity may be of another size and is sampled to the
     * albedo's. Values 0..255 of its red channel stand for disparities 0..1.
     */
    public Bitmap process(Bitmap albedo, Bitmap disparity, float gain, float convergence, float depthOfFieldMultiplier) {
        albedo.getPixels(pixels, 0, width, 0, 0, width, height);
        int dw = disparity.getWidth();
        int dh = disparity.getHeight();
        int[] disparityPixels = new int[dw * dh];
        disparity.getPixels(disparityPixels, 0, dw, 0, 0, dw, dh);
        float pixelsPerPercent = width / 100f;
        for (int y = 0; y < height; y++) {
            int dy = (int) ((long) y * dh / height);
            for (int x = 0; x < width; x++) {
                int dx = (int) ((long) x * dw / width);
                float d = ((disparityPixels[dy * dw + dx] >> 16) & 0xff) / 255f;
                radii[y * width + x] = depthOfFieldMultiplier * Math.abs(gain * (d - convergence)) * pixelsPerPercent;
            }
        }
        // One channel at a time, its byte of each pixel replaced by the blurred value.
        for (int shift = 0; shift < 32; shift += 8) {
            for (int i = 0; i < width * height; i++) {
                plane[i] = (pixels[i] >>> shift) & 0xff;
            }
            blur(1, width, width, height);
            blur(width, 1, height, width);
            for (int i = 0; i < width * height; i++) {
                int v = Math.min(255, Math.max(0, Math.round(plane[i])));
                pixels[i] = (pixels[i] & ~(0xff << shift)) | (v << shift);
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    public void release() {
        pixels = null;
        radii = null;
        plane = null;
    }

    /**
     * Box-blurs the plane along lines of the given length, step apart, the pixels of a line stride
     * apart, each pixel over its own radius.
     */
    private void blur(int stride, int step, int length, int lines) {
        double[] prefix = new double[length + 1];
        for (int line = 0; line < lines; line++) {
            int start = line * step;
            for (int i = 0; i < length; i++) {
                prefix[i + 1] = prefix[i] + plane[start + i * stride];
            }
            for (int i = 0; i < length; i++) {
                float radius = Math.min(radii[start + i * stride], length);
                int inner = (int) radius;
                float fraction = radius - inner;
                float value = boxMean(prefix, length, i, inner);
                if (fraction > 0) {
                    value += fraction * (boxMean(prefix, length, i, inner + 1) - value);
                }
                plane[start + i * stride] = value;
            }
        }
    }

    /**
     * Mean over i - radius .. i + radius, cut at the ends of the line. Reads the unblurred line,
     * kept in prefix.
     */
    private static float boxMean(double[] prefix, int length, int i, int radius) {
        int lo = Math.max(0, i - radius);
        int hi = Math.min(length, i + radius + 1);
        return (float) ((prefix[hi] - prefix[lo]) / (hi - lo));
    }
}
