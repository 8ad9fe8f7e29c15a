/*
 * Robolectric tests that attach a QuadView to a built Activity, then pass its depth view an
 * 800x480 SurfaceTexture through the view's own SurfaceTextureListener so the GL renderer starts
 * drawing on its thread. Because drawing is off the main thread, waitUntil idles the main looper
 * and polls, and settled treats the renderer as idle once its draw matrix has stayed the same
 * array for 300 ms. Each composited view and its window are recorded at the same index, so
 * tearDown can destroy every surface before the activities are paused, stopped and destroyed.
 * Tests read renderer fields directly to check sizes, layouts, matrices and ACT settings.
 */
package com.welterex.androidsdk.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.depthview.AlternateEightViewActSettings;
import app.depthview.DisplayConfig;
import app.depthview.EightViewActSettings;
import app.depthview.FourViewActSettings;
import app.depthview.RenderSurfaceTexture;
import com.welterex.androidsdk.display.LeiaDisplayManager;
import com.welterex.androidsdk.display.LeiaDisplayManager.BacklightMode;
import com.welterex.androidsdk.display.LeiaSDK;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

/** QuadView as the player and photo callers use it; the test plays the compositor. */
@RunWith(RobolectricTestRunner.class)
public class QuadViewTest {
    /**
     * Kept index-aligned with windows: entry i was composited with window i.
     */
    private final List<QuadView> composited = new ArrayList<>();
    private final List<SurfaceTexture> windows = new ArrayList<>();
    private final List<ActivityController<Activity>> activities = new ArrayList<>();

    /**
     * Idles the main looper before each check so posted work runs, fails once 10 s have passed,
     * and sleeps 10 ms between rounds for the GL thread; a condition that holds at the deadline
     * still passes, since it is checked first.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private QuadView attached() {
        // setup() takes the activity through create, start and resume.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        activities.add(controller);
        QuadView quadView = new QuadView(controller.get());
        controller.get().setContentView(quadView);
        // Idling lets the view be laid out, so the depth view has a size before the surface
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        return quadView;
    }

    /** Hands the view a window surface of 800x480, as the compositor would. */
    private void composite(QuadView quadView) {
        composited.add(quadView);
        // Stored before use so tearDown can destroy this window.
        windows.add(new SurfaceTexture(0));
        quadView.depthView.getSurfaceTextureListener().onSurfaceTextureAvailable(windows.get(windows.size() - 1), 800, 480);
    }

    /** Waits until the GL thread has drawn and then stays idle for 300 ms; returns the last draw's matrix. */
    private static float[] settled(QuadView quadView) throws InterruptedException {
        DepthViewRenderer renderer = quadView.depthView.renderer;
        float[][] last = {null};
        long[] since = {0};
        // A draw is seen only when the renderer stores a new matrix array, as arrays are compared
        // by identity; since starts at 0, so while no matrix exists the 300 ms test already holds
        // and only a positive surface width holds the wait back.
        waitUntil(() -> {
            float[] now = renderer.mDrawMatrixInRenderSpace;
            if (now != last[0]) {
                last[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return renderer.mSurfaceWidth > 0 && System.currentTimeMillis() - since[0] > 300;
        });
        // A renderer that threw ends the GL thread, which releases the texture.
        assertNotNull("GL thread died", renderer.mSurfaceTexture);
        return last[0];
    }

    @After
    public void tearDown() {
        for (int i = 0; i < composited.size(); i++) {
            // Each window is destroyed through the same listener that received it, before any
            // activity is torn down.
            composited.get(i).depthView.getSurfaceTextureListener().onSurfaceTextureDestroyed(windows.get(i));
        }
        for (ActivityController<Activity> controller : activities) controller.pause().stop().destroy();
    }

    private static void toggleBacklight(LeiaDisplayManager displayManager) {
        // Flips between 2D and 3D, whichever is current.
        displayManager.requestBacklightMode(
                displayManager.getBacklightMode() == BacklightMode.MODE_3D ? BacklightMode.MODE_2D : BacklightMode.MODE_3D);
    }

    @Test
    public void playerPictureIsSizedToTheViewAndRedrawnOnFramesAndBacklightChanges() throws Exception {
        QuadView quadView = attached();
        quadView.setScaleType(ScaleType.FIT_CENTER);
        AtomicReference<SurfaceTexture> input = new AtomicReference<>();
        // The callback gets the input texture only once the surface exists, so it is waited for
        // after composite.
        quadView.getInputSurfaceTexture(input::set);
        composite(quadView);
        waitUntil(() -> input.get() != null);
        RenderSurfaceTexture texture = (RenderSurfaceTexture) input.get();
        assertTrue(quadView.depthView.getWidth() > 0);
        // The input texture takes the depth view's size.
        assertEquals(quadView.depthView.getWidth(), texture.width);
        assertEquals(quadView.depthView.getHeight(), texture.height);

        float[] idle = settled(quadView);
        // Calls SurfaceTexture's private static method that the framework's native side uses to
        // report a new frame, so the texture's frame listener runs as for a decoded frame.
        Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<>(texture));
        // A different matrix array means the renderer drew again; the same wait follows the
        // backlight change.
        waitUntil(() -> quadView.depthView.renderer.mDrawMatrixInRenderSpace != idle);

        float[] afterFrame = settled(quadView);
        toggleBacklight(LeiaSDK.getDisplayManager(quadView.getContext()));
        waitUntil(() -> quadView.depthView.renderer.mDrawMatrixInRenderSpace != afterFrame);
        settled(quadView);

        // A draw of the view draws its picture once, on the screen's 4-pixel grid.
        int[] childDraws = {0};
        // Subclass that counts drawChild calls; one software draw onto an 8x8 bitmap must reach
        // exactly one child draw.
        QuadView counted = new QuadView(quadView.getContext()) {
            @Override
            protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
                childDraws[0]++;
                return super.drawChild(canvas, child, drawingTime);
            }
        };
        counted.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals(1, childDraws[0]);
    }

    @Test
    public void tiledBitmapIsDrawnAndPlacedByScaleTypeOrMatrix() throws Exception {
        QuadView quadView = attached();
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[400 * 200];
        // Opaque pixels from a multiplying pattern, so the image is not uniform.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | (i * 7919);
        bitmap.setPixels(pixels, 0, 400, 0, 0, 400, 200);
        AtomicInteger draws = new AtomicInteger();
        // 2x4 layout; the callback runs on each draw and is counted by draws.
        quadView.setBitmap(bitmap, QuadView.ViewLayout.VIEW_2x4, draws::incrementAndGet);
        composite(quadView);
        waitUntil(() -> draws.get() > 0);
        DepthViewRenderer renderer = quadView.depthView.renderer;
        assertEquals(QuadView.ViewLayout.VIEW_2x4, renderer.mViewLayout);
        // The texture takes the bitmap's 400x200, not the view's size.
        assertEquals(400, renderer.mSurfaceTexture.width);
        assertEquals(200, renderer.mSurfaceTexture.height);

        quadView.setScaleType(ScaleType.FIT_CENTER);
        Matrix fit = new Matrix();
        // FIT_CENTER for 400x200 in 800x480: scale min(800/400, 480/200) = 2 gives 800x400,
        // centred with (480 − 400) / 2 = 40 at the top.
        fit.setScale(2, 2);
        fit.postTranslate(0, 40);
        waitUntil(() -> fit.equals(quadView.getImageMatrix()));

        quadView.setScaleType(ScaleType.MATRIX);
        Matrix rotated = new Matrix();
        rotated.setRotate(30);
        // A rotation and a negative x scale are both refused with IllegalStateException; the
        // scale-and-translate matrix after them is accepted.
        assertThrows(IllegalStateException.class, () -> quadView.setImageMatrix(rotated));
        Matrix mirrored = new Matrix();
        mirrored.setScale(-1, 1);
        assertThrows(IllegalStateException.class, () -> quadView.setImageMatrix(mirrored));
        Matrix placed = new Matrix();
        placed.setScale(0.5f, 0.5f);
        placed.postTranslate(10, 20);
        quadView.setImageMatrix(placed);
        // Waited for rather than asserted at once, then settled checks that the GL thread survived
        // the change.
        waitUntil(() -> placed.equals(quadView.getImageMatrix()));
        settled(quadView);

        int before = draws.get();
        // Same bitmap given as a quad: the renderer switches to the 2x2 layout.
        quadView.setQuadBitmap(bitmap, draws::incrementAndGet);
        waitUntil(() -> draws.get() > before);
        assertEquals(QuadView.ViewLayout.VIEW_2x2, renderer.mViewLayout);
        settled(quadView);
    }

    @Test
    public void actTuningReachesTheRendererAndTheLpd20wHasThe3x3Renderer() throws Exception {
        QuadView quadView = attached();
        composite(quadView);
        DepthViewRenderer renderer = quadView.depthView.renderer;
        // ACT settings appear only after the surface is handed over; the default here is
        // four-view.
        waitUntil(() -> renderer.mACTSettings != null);
        assertTrue(renderer.mACTSettings instanceof FourViewActSettings);
        quadView.setBeta(0.7f);
        quadView.setGamma(2.4f);
        quadView.setCoefficient(1, 2, 3, 4);
        quadView.setACTEnabled(false);
        // Checked right after the setters with no wait, so they write to the renderer at once.
        assertEquals(0.7f, renderer.mACTSettings.mBeta, 0);
        assertEquals(2.4f, renderer.mACTSettings.mGamma, 0);
        assertArrayEquals(new float[]{1, 2, 3, 4}, renderer.mACTSettings.mSharpeningX, 0);
        assertFalse(renderer.mShouldApplyACT);

        // The model is set before the panel is built; that panel's getter returns the same 3x3
        // interlacing parameters object its renderer holds.
        ShadowBuild.setModel("LPD-20W");
        QuadView panel = attached();
        assertSame(panel.depthView.renderer.mInterlacingParameters3X3, panel.getInterlacingParameters3X3());
        // Gamma set before the surface exists still reaches the ACT settings created once it does:
        // 2.2 in, 2.2 read back.
        panel.setGamma(2.2f);
        composite(panel);
        settled(panel);
        assertEquals(2.2f, panel.depthView.renderer.mACTSettings.mGamma, 0);
    }

    @Test
    public void scaleTypesPlaceTheTextureInRenderSpace() {
        // 400x200 texture on an 800x480 surface; [0] and [5] are the quad's x and y scales in clip space.
        float[] fill = ScaleType.convertToRenderSpace(ScaleType.FILL.getMatrixScreenSpace(800, 480, 400, 200), 800, 480, 400, 200);
        // FILL stretches the texture over the whole surface, so render space is the identity.
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, fill, 1e-5f);
        float[] fit = ScaleType.convertToRenderSpace(ScaleType.FIT_CENTER.getMatrixScreenSpace(800, 480, 400, 200), 800, 480, 400, 200);
        // Fit: scale 2 gives 800x400, full width so x scale 1, y scale 400/480, and centred so the
        // y offset [13] is 0.
        assertEquals(1f, fit[0], 1e-5f);
        assertEquals(400f / 480, fit[5], 1e-5f);
        assertEquals(0f, fit[13], 1e-5f);
        float[] crop = ScaleType.convertToRenderSpace(ScaleType.CROP_FILL.getMatrixScreenSpace(800, 480, 400, 200), 800, 480, 400, 200);
        // Crop: scale 2.4 gives 960x480, so x scale 960/800 = 1.2 and y scale 1.
        assertEquals(960f / 800, crop[0], 1e-5f);
        assertEquals(1f, crop[5], 1e-5f);
        // A portrait texture fits by height, centred.
        Matrix portrait = ScaleType.FIT_CENTER.getMatrixScreenSpace(800, 480, 100, 200);
        float[] values = new float[9];
        portrait.getValues(values);
        // Portrait 100x200: scale min(8, 2.4) = 2.4 makes it 240 wide, centred at (800 − 240) / 2
        // = 280.
        assertEquals(2.4f, values[Matrix.MSCALE_X], 1e-5f);
        assertEquals(280f, values[Matrix.MTRANS_X], 1e-4f);
        // An offset screen matrix moves the quad: 10 px right of 800 is 0.025 of clip space's 2.
        Matrix moved = new Matrix();
        moved.setScale(2, 2.4f);
        moved.postTranslate(10, 0);
        assertEquals(0.025f, ScaleType.convertToRenderSpace(moved, 800, 480, 400, 200)[12], 1e-5f);
        // Before the texture's size is known every type leaves the texture filling the surface.
        assertTrue(ScaleType.CROP_FILL.getMatrixScreenSpace(800, 480, 0, 0).isIdentity());
    }

    @Test
    public void largePanelsInterlaceEightViewsInTheirOrientation() throws Exception {
        // The three arrays line up by index: landscape expects the 8x1 landscape config with
        // EightViewActSettings, portrait the 8x1 portrait config with
        // AlternateEightViewActSettings.
        String[] qualifiers = {"sw800dp-w1280dp-h800dp-land", "sw800dp-w800dp-h1280dp-port"};
        DisplayConfig[] configs = {DisplayConfig.DISPLAY_8x1_LANDSCAPE, DisplayConfig.DISPLAY_8x1_PORTRAIT};
        Class<?>[] act = {EightViewActSettings.class, AlternateEightViewActSettings.class};
        LeiaDisplayManager displayManager = LeiaSDK.getDisplayManager(RuntimeEnvironment.getApplication());
        // Requested once before the loop, so both views are built with the backlight in 3D.
        displayManager.requestBacklightMode(BacklightMode.MODE_3D);
        for (int i = 0; i < 2; i++) {
            // Set before attached(), so the new activity and view use that screen.
            RuntimeEnvironment.setQualifiers(qualifiers[i]);
            QuadView quadView = attached();
            DepthViewRenderer renderer = quadView.depthView.renderer;
            assertEquals(configs[i], renderer.mDisplayConfig);
            quadView.setBitmap(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888), QuadView.ViewLayout.VIEW_2x4);
            composite(quadView);
            settled(quadView);
            // ACT settings are read only after settling, when the renderer has created them.
            assertEquals(act[i], renderer.mACTSettings.getClass());
        }
    }
}
