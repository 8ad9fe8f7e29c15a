package com.welterex.layoutdetection;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Tells the layout of a video frame from its pixels, on the CPU. The frame is averaged down to a
 * grid of colour cells. Left and right halves that show one picture, up to a small horizontal
 * shift, make a side-by-side frame; a frame whose left and right edges join up is a 360 one, top
 * and bottom stereo when its top and bottom halves show one picture, else mono if it is 2:1.
 * Results are VideoType ordinals: 0 MONO, 1 STEREO_HALF, 3 VR, 4 STEREO_VR; -1 when a frame is
 * too small or too plain to tell.
 */
public class ImageLayoutDetector {
    static final int UNDECIDED = -1;
    static final int MONO = 0;
    static final int STEREO_HALF = 1;
    static final int VR = 3;
    static final int STEREO_VR = 4;

    /** Cells on each side of the grid. */
    private static final int GRID = 64;
    /** Largest disparity searched between two views, in cells (6% of a view's width). */
    private static final int MAX_SHIFT = 2;
    /** Spread, in levels of 255, below which a picture has no structure to compare. */
    private static final float MIN_LEVEL = 2f;
    /** Cosine similarity from which two halves show the same picture. */
    private static final float MIN_SIMILARITY = 0.7f;
    /** How many times a neighbour-column difference the difference across the seam may be. */
    private static final float SEAM_FACTOR = 2f;
    /** Aspect ratios within this of 2:1 count as equirectangular. */
    private static final float ASPECT_TOLERANCE = 0.1f;

    private static ImageLayoutDetector sInstance;

    private ImageLayoutDetector() {
    }

    public static synchronized ImageLayoutDetector getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageLayoutDetector();
        }
        return sInstance;
    }

    /**
     * @param bitmap   an ARGB_8888 frame
     * @param settings the detection settings; the app passes 0, the defaults, and this detector
     *                 has no others, so the value is not read
     * @return -1 or the VideoType ordinal of the frame's layout
     */
    public int detectLayout(Bitmap bitmap, int settings) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return layoutOf(pixels, width, height);
    }

    /** The layout of a width x height frame of ARGB pixels, row by row. */
    static int layoutOf(int[] argb, int width, int height) {
        if (width < GRID || height < GRID) {
            return UNDECIDED;
        }
        float[][][] cells = cellMeans(argb, width, height);
        if (spread(cells) < MIN_LEVEL) {
            return UNDECIDED;
        }
        if (halvesMatch(withoutMeans(cells, true), true)) {
            return STEREO_HALF;
        }
        boolean wraps = wrapsAround(cells);
        if (wraps && halvesMatch(withoutMeans(cells, false), false)) {
            return STEREO_VR;
        }
        if (wraps && Math.abs((float) width / height - 2f) <= ASPECT_TOLERANCE) {
            return VR;
        }
        return MONO;
    }

    /** Averages red, green and blue, 0 to 255, over GRID x GRID cells: [channel][row][column]. */
    private static float[][][] cellMeans(int[] argb, int width, int height) {
        float[][][] cells = new float[3][GRID][GRID];
        int[][] count = new int[GRID][GRID];
        for (int y = 0; y < height; y++) {
            int row = y * GRID / height;
            for (int x = 0; x < width; x++) {
                int column = x * GRID / width;
                int pixel = argb[y * width + x];
                cells[0][row][column] += (pixel >> 16) & 0xff;
                cells[1][row][column] += (pixel >> 8) & 0xff;
                cells[2][row][column] += pixel & 0xff;
                count[row][column]++;
            }
        }
        for (float[][] plane : cells) {
            for (int row = 0; row < GRID; row++) {
                for (int column = 0; column < GRID; column++) {
                    plane[row][column] /= count[row][column];
                }
            }
        }
        return cells;
    }

    /** The standard deviation of the cells, averaged over the channels. */
    private static float spread(float[][][] cells) {
        double sum = 0;
        for (float[][] plane : cells) {
            double mean = 0;
            double meanOfSquares = 0;
            for (float[] row : plane) {
                for (float value : row) {
                    mean += value;
                    meanOfSquares += value * value;
                }
            }
            mean /= GRID * GRID;
            meanOfSquares /= GRID * GRID;
            sum += Math.sqrt(Math.max(0, meanOfSquares - mean * mean));
        }
        return (float) (sum / cells.length);
    }

    /**
     * The cells less the mean of their whole row (ofRows) or column, channel by channel. What the
     * two halves share only because they lie side by side (a horizon) or one above the other
     * (vertical bars) drops out, while a difference in level between the halves stays.
     */
    private static float[][][] withoutMeans(float[][][] cells, boolean ofRows) {
        float[][][] out = new float[3][GRID][GRID];
        for (int channel = 0; channel < 3; channel++) {
            for (int i = 0; i < GRID; i++) {
                float mean = 0;
                for (int j = 0; j < GRID; j++) {
                    mean += ofRows ? cells[channel][i][j] : cells[channel][j][i];
                }
                mean /= GRID;
                for (int j = 0; j < GRID; j++) {
                    if (ofRows) {
                        out[channel][i][j] = cells[channel][i][j] - mean;
                    } else {
                        out[channel][j][i] = cells[channel][j][i] - mean;
                    }
                }
            }
        }
        return out;
    }

    /**
     * Whether the left and right halves (sideBySide) or the top and bottom halves of the residual
     * cells show one picture: their cosine similarity reaches MIN_SIMILARITY at a horizontal shift
     * of at most MAX_SHIFT cells.
     */
    private static boolean halvesMatch(float[][][] residual, boolean sideBySide) {
        int half = GRID / 2;
        int rows = sideBySide ? GRID : half;
        int columns = sideBySide ? half : GRID;
        int rowOffset = sideBySide ? 0 : half;
        int columnOffset = sideBySide ? half : 0;
        for (int shift = -MAX_SHIFT; shift <= MAX_SHIFT; shift++) {
            double ab = 0, aa = 0, bb = 0;
            int n = 0;
            for (float[][] plane : residual) {
                for (int row = 0; row < rows; row++) {
                    int end = Math.min(columns, columns - shift);
                    for (int column = Math.max(0, -shift); column < end; column++) {
                        double a = plane[row][column];
                        double b = plane[row + rowOffset][column + columnOffset + shift];
                        ab += a * b;
                        aa += a * a;
                        bb += b * b;
                        n++;
                    }
                }
            }
            if (Math.sqrt(aa / n) < MIN_LEVEL || Math.sqrt(bb / n) < MIN_LEVEL) {
                return false;
            }
            if (ab / Math.sqrt(aa * bb) >= MIN_SIMILARITY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the left and right edges join up as in a 360 frame: the step across the seam is at
     * most SEAM_FACTOR times the steps beside it.
     */
    private static boolean wrapsAround(float[][][] cells) {
        int last = GRID - 1;
        float seam = 0;
        float neighbours = 0;
        for (float[][] plane : cells) {
            for (float[] row : plane) {
                seam += Math.abs(row[0] - row[last]);
                neighbours += Math.abs(row[0] - row[1]) + Math.abs(row[last - 1] - row[last]);
            }
        }
        int n = 3 * GRID;
        return seam / n <= SEAM_FACTOR * neighbours / (2 * n) + MIN_LEVEL;
    }
}
