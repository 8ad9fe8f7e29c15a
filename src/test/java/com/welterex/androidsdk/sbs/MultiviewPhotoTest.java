/*
 * Robolectric tests that call SingleImageDisparityEstimator and MultiviewSynthesizer2 on synthetic
 * photos and compare pixels. photo() builds each picture from fixed seeds, so two calls with the
 * same size and shift give identical pixels; parallax relies on that to rebuild its reference and
 * measure how far a view's middle square has moved. The tests check disparity sources, output
 * sizes, tile placement in quad and oct bitmaps, even interpolation across a stereo pair, and
 * depth-of-field blur with its disparity range.
 */
package com.welterex.androidsdk.sbs;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.welterex.androidsdk.lib2dto3d.SingleImageDisparityEstimator;
import com.welterex.androidsdk.photoformat.DisparitySource;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's photo calls as a caller makes them. */
@RunWith(RobolectricTestRunner.class)
public class MultiviewPhotoTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A textured photo with a textured square in the middle, moved right by {@code shift} pixels. */
    static Bitmap photo(int w, int h, int shift) {
        // Fixed seeds make the picture repeatable, so parallax can rebuild it as a reference.
        Random background = new Random(7), square = new Random(11);
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int v = background.nextInt(256);
            // Red v, green 255 − v, blue v / 2, fully opaque.
            px[i] = 0xff000000 | v << 16 | (255 - v) << 8 | v / 2;
        }
        for (int y = h / 4; y < 3 * h / 4; y++) {
            for (int x = w / 4; x < 3 * w / 4; x++) {
                int v = square.nextInt(256);
                // The square covers the middle half, written shift pixels along the row; for w =
                // 128 and shift −12, x runs 20 to 83 instead of 32 to 95, and the background stays
                // where the square no longer reaches. A shift of at most w / 4 either way keeps
                // writes within the row.
                px[y * w + x + shift] = 0xff000000 | v << 8 | v;
            }
        }
        return bitmap(px, w, h);
    }

    static Bitmap bitmap(int[] px, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, w, 0, 0, w, h);
        return b;
    }

    static int[] pixels(Bitmap b, int x, int y, int w, int h) {
        int[] px = new int[w * h];
        // Reads a w×h region at (x, y) with stride w.
        b.getPixels(px, 0, w, x, y, w, h);
        return px;
    }

    static int[] pixels(Bitmap b) {
        return pixels(b, 0, 0, b.getWidth(), b.getHeight());
    }

    /** The horizontal shift, -16..4 pixels, that best matches view's middle square to photo(128, 96, 0)'s. */
    static int parallax(Bitmap view) {
        Bitmap ref = photo(128, 96, 0);
        int best = 0;
        long bestError = Long.MAX_VALUE;
        for (int s = -16; s <= 4; s++) {
            long error = 0;
            for (int y = 30; y < 66; y++) {
                // Only the blue byte is compared, over x 40 to 87 and y 30 to 65, inside the
                // reference square; shifts from −16 to 4 keep x + s within 24 to 91.
                for (int x = 40; x < 88; x++) error += Math.abs((ref.getPixel(x, y) & 0xff) - (view.getPixel(x + s, y) & 0xff));
            }
            // Strict less-than keeps the more negative shift on a tie.
            if (error < bestError) {
                bestError = error;
                best = s;
            }
        }
        return best;
    }

    static MultiviewImage image(ViewPoint... views) {
        MultiviewImage image = new MultiviewImage();
        // ViewPoints are added to the image's own list in the order given.
        image.getViewPoints().addAll(Arrays.asList(views));
        return image;
    }

    @Test
    public void photoBecomesADepthImage() {
        Bitmap photo = photo(100, 60, 0);
        SingleImageDisparityEstimator estimator = new SingleImageDisparityEstimator(ctx);
        MultiviewImage image = estimator.createMonoImageWithDepth(photo);
        assertEquals(DisparitySource.NEURAL_2DTO3D, image.getDisparitySource());
        ViewPoint view = image.getViewPoints().get(0);
        // The depth image keeps the photo as its albedo, pixel for pixel, with a 100x60 disparity
        // map that is not constant.
        assertArrayEquals(pixels(photo), pixels(view.getAlbedo()));
        int[] disparity = pixels(view.getDisparity());
        assertEquals(100 * 60, disparity.length);
        assertTrue(Arrays.stream(disparity).distinct().count() > 1);
        // Passing true gives a map of the same size with different values.
        int[] compressed = pixels(estimator.createMonoImageWithDepth(photo, true).getViewPoints().get(0).getDisparity());
        assertEquals(disparity.length, compressed.length);
        assertFalse(Arrays.equals(disparity, compressed));
        // A 100x20 photo, 5:1, gets null instead of a depth image.
        assertNull(estimator.createMonoImageWithDepth(photo(100, 20, 0)));
        // Small but not narrow, or narrow but not small, is estimated.
        assertNotNull(estimator.createMonoImageWithDepth(photo(24, 24, 0)));
        assertNotNull(estimator.createMonoImageWithDepth(photo(300, 40, 0)));
    }

    @Test
    public void photoBecomesFourAndEightTiledViews() {
        Bitmap photo = photo(100, 60, 0);
        MultiviewSynthesizer2 synth = MultiviewSynthesizer2.createMultiviewSynthesizer(ctx);
        MultiviewImage depth = synth.populateDisparityMaps(image(new ViewPoint(photo, null, 0, 0)));
        assertEquals(DisparitySource.NEURAL_2DTO3D, depth.getDisparitySource());
        // The disparity map keeps the photo's 100-pixel width, and gain and convergence are filled
        // in.
        assertEquals(100, depth.getViewPoints().get(0).getDisparity().getWidth());
        assertNotNull(depth.getGain());
        assertNotNull(depth.getConvergence());

        MultiviewImage four = synth.synthesizeFourViews(depth);
        assertEquals(4, four.getViewPoints().size());
        // Of the four views, the first is the input photo and the last differs from it.
        assertArrayEquals(pixels(photo), pixels(four.getViewPoints().get(0).getAlbedo()));
        assertFalse(Arrays.equals(pixels(photo), pixels(four.getViewPoints().get(3).getAlbedo())));

        Bitmap quad = synth.toQuadBitmap(depth);
        assertEquals(200, quad.getWidth());
        assertEquals(120, quad.getHeight());
        for (int k = 0; k < 4; k++) {
            // Quad tiles are 100x60 in two columns: view k sits at column k % 2 and row k / 2, so
            // view 3 starts at (100, 60).
            assertArrayEquals(pixels(four.getViewPoints().get(k).getAlbedo()), pixels(quad, k % 2 * 100, k / 2 * 60, 100, 60));
        }
        Bitmap oct = synth.toOctBitmap(depth);
        // Oct is 400x120, four 100x60 tiles per row in two rows, with the photo first.
        assertEquals(400, oct.getWidth());
        assertEquals(120, oct.getHeight());
        assertArrayEquals(pixels(photo), pixels(oct, 0, 0, 100, 60));
    }

    @Test
    public void stereoPairBecomesViewsWithAndWithoutNeuralDisparity() {
        // The right image's square sits 12 pixels left of the left image's.
        Bitmap left = photo(128, 96, 0), right = photo(128, 96, -12);
        MultiviewSynthesizer2 synth = MultiviewSynthesizer2.createMultiviewSynthesizer(ctx);
        for (boolean neural : new boolean[]{false, true}) {
            // The same synthesizer is reused with neural disparity off, then on; the source
            // reports which was used.
            synth.setUsingNeuralDisparity(neural);
            MultiviewImage pair = synth.populateDisparityMaps(image(new ViewPoint(left, null, 0, 0), new ViewPoint(right, null, 1, 0)));
            assertEquals(neural ? DisparitySource.NEURAL_STEREO : DisparitySource.LEIA_STEREO, pair.getDisparitySource());
            assertNotNull(pair.getViewPoints().get(1).getDisparity());
            assertNotNull(pair.getGain());
            assertNotNull(pair.getConvergence());
            MultiviewImage views = synth.synthesizeViews(pair, 4);
            assertEquals(4, views.getViewPoints().size());
            assertArrayEquals(pixels(left), pixels(views.getViewPoints().get(0).getAlbedo()));
            // End views reproduce the inputs exactly.
            assertArrayEquals(pixels(right), pixels(views.getViewPoints().get(3).getAlbedo()));
            // The views between move the near square evenly from the left view's place to the right's.
            int[] shifts = new int[4];
            for (int k = 0; k < 4; k++) shifts[k] = parallax(views.getViewPoints().get(k).getAlbedo());
            for (int k = 1; k < 4; k++) {
                assertTrue(Arrays.toString(shifts), shifts[k] < shifts[k - 1]);
                // Shifts must fall strictly from view to view; without neural disparity view k
                // lands within 1 of −4k, that is 0, −4, −8, −12, splitting the pair's 12 pixels
                // evenly.
                if (!neural) assertEquals(Arrays.toString(shifts), -4 * k, shifts[k], 1);
            }
        }
        MultiviewImage mismatched = image(new ViewPoint(left, null, 0, 0), new ViewPoint(photo(64, 96, 0), null, 1, 0));
        // A 64-wide view beside a 128-wide one is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> synth.populateDisparityMaps(mismatched));
    }

    @Test
    public void depthOfFieldBlursAwayFromFocusOnlyAboveZeroAndRangeFollowsGainAndConvergence() {
        // Left half at disparity 0.6, right half at 0.2; the focus is on the left half.
        int w = 80, h = 40;
        int[] d = new int[w * h];
        for (int i = 0; i < d.length; i++) {
            // Grey values 153 and 51 are 0.6 × 255 and 0.2 × 255.
            int v = i % w < w / 2 ? 153 : 51;
            d[i] = 0xff000000 | v << 16 | v << 8 | v;
        }
        Bitmap photo = photo(w, h, 0);
        MultiviewImage image = image(new ViewPoint(photo, null, bitmap(d, w, h), 0, 0));
        image.setGain(2f);
        image.setConvergence(0.6f);
        MultiviewSynthesizer2 synth = MultiviewSynthesizer2.createMultiviewSynthesizer(ctx);
        Pair<Float, Float> range = synth.getDisparityMinMax(image);
        // The asserted range matches (disparity − convergence) × gain: (0.2 − 0.6) × 2 = −0.8 and
        // (0.6 − 0.6) × 2 = 0.
        assertEquals(-0.8f, range.first, 1e-3f);
        assertEquals(0f, range.second, 1e-3f);

        // With no multiplier set, and then with 0, the albedo comes back unchanged.
        assertArrayEquals(pixels(photo), pixels(synth.applyDepthOfField(image).getViewPoints().get(0).getAlbedo()));
        image.setDepthOfFieldMultiplier(0f);
        assertArrayEquals(pixels(photo), pixels(synth.applyDepthOfField(image).getViewPoints().get(0).getAlbedo()));
        image.setDepthOfFieldMultiplier(4f);
        MultiviewImage blurred = synth.applyDepthOfField(image);
        Bitmap albedo = blurred.getViewPoints().get(0).getAlbedo();
        // The left quarter, at the focused 0.6, stays identical while the right quarter at 0.2 is
        // blurred; quarters keep clear of the edge between halves at x = 40.
        assertArrayEquals(pixels(photo, 0, 0, w / 4, h), pixels(albedo, 0, 0, w / 4, h));
        assertFalse(Arrays.equals(pixels(photo, 3 * w / 4, 0, w / 4, h), pixels(albedo, 3 * w / 4, 0, w / 4, h)));
        // The returned image no longer carries a multiplier.
        assertNull(blurred.getDepthOfFieldMultiplier());
    }
}
