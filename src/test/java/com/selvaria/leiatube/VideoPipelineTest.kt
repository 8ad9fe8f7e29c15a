/*
 * Robolectric tests that play the test clips through one Playback and then read the chosen
 * renderer's state by field name with Harness.field and Playback.of. Rendering and playback run on
 * other threads, so each check first polls with waitUntil until a renderer, its model or the
 * prepared player exists, and only then asserts. The checks follow clip type to renderer kind,
 * renderer to loaded network, and renderer texture to the player's output texture. They also cover
 * convergence steps, the gain slider and renderers released at once.
 */
package com.selvaria.leiatube

import android.graphics.SurfaceTexture
import android.view.Surface
import android.widget.SeekBar
import android.widget.TextView
import com.selvaria.leiatube.Harness.field
import com.selvaria.leiatube.Harness.waitUntil
import com.selvaria.leiatube.VideoType.*
import com.welterex.androidsdk.video.RenderConfig
import com.welterex.androidsdk.video.mono.MappingMode
import com.welterex.androidsdk.video.mono.MonoVideoSurfaceRenderer
import com.welterex.androidsdk.video.sbs.RenderMode
import com.welterex.androidsdk.video.sbs.SbsVideoSurfaceRenderer
import com.welterex.androidsdk.video.sbs.TextureShape
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoPipelineTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own Playback, which
     * close() ends afterwards.
     */
    private val playback = Playback()

    @After
    fun close() = playback.close()

    /**
     * Read again on every call, so a polling lambda sees the renderer once it exists; null until
     * then.
     */
    private fun mono() = playback.of<MonoVideoSurfaceRenderer?>("mMonoVideoSurfaceRenderer")
    private fun sbs() = playback.of<SbsVideoSurfaceRenderer?>("mSbsVideoSurfaceRenderer")
    /**
     * Null when either the model or its network is missing, which keeps the waits below polling
     * until both exist.
     */
    private fun network(model: Any?): Any? = model?.let { field(it, "mNeuralNetwork") }

    @Test
    fun monoVideoPlaysThroughDepthEstimator() {
        playback.play(TestMedia.mono(), MONO)
        waitUntil(what = "mono renderer") { mono() != null }
        val renderer = mono()!!
        waitUntil(what = "depth model") {
            network(field<Any?>(renderer, "mVideoDepthEstimator")?.let { field(it, "model") }) != null
        }
        assertEquals(MappingMode.FORWARD, field(renderer, "mMappingMode"))
        waitUntil(what = "prepared player") { playback.prepared() }
        // assertSame checks identity: the player must decode into the renderer's own
        // SurfaceTexture.
        assertSame(field(renderer, "mSurfaceTexture"), playback.playerTexture())
    }

    @Test
    fun sideBySideVideoPlaysThroughDisparityEstimatorWithLowPassedConvergence() {
        playback.play(TestMedia.sideBySide(), STEREO_HALF)
        waitUntil(what = "side-by-side renderer") { sbs() != null }
        val renderer = sbs()!!
        waitUntil(what = "disparity model") {
            // Each poll asks for a frame so the render thread keeps drawing while the model is
            // awaited.
            renderer.requestRender()
            network(field<Any?>(renderer, "renderer")?.let { field(field(it, "disparityEstimator"), "model") }) != null
        }
        assertEquals(RenderMode.GO4V, renderer.renderMode)
        waitUntil(what = "prepared player") { playback.prepared() }
        assertSame(field(renderer, "surfaceTexture"), playback.playerTexture())

        // Blank frames (GL draws nothing here) give a reconvergence of 0: the target is the renderer's value.
        fun step(target: Float): Float {
            // Each step reads the playback's convergence, sets a target, waits for that value to
            // change, and checks that the renderer reports the same value.
            val before = playback.of<Float>("mConvergence")
            renderer.setConvergence(target)
            waitUntil(what = "convergence step") { renderer.requestRender(); playback.of<Float>("mConvergence") != before }
            assertEquals(playback.of<Float>("mConvergence"), renderer.convergence)
            return renderer.convergence
        }
        // A target of 0.05 comes back as 0.005 after one step, so the change is not applied at
        // once; a target of 5 comes back as exactly 0.1, compared with no tolerance.
        assertEquals(0.005f, step(0.05f), 1e-6f)
        assertEquals(0.1f, step(5f))
    }

    @Test
    fun gainSliderSetsRendererGainAndShownValue() {
        val slider = playback.view.findViewById<SeekBar>(R.id.gain_multiplier_slider)
        val shown = playback.view.findViewById<TextView>(R.id.gain_text_view)
        playback.play(TestMedia.mono(), MONO)
        // Prepared: the mono renderer's texture callback has run, so none is left for the reload.
        waitUntil(what = "mono pipeline") { playback.prepared() }
        // Mono: the shown value is progress / 50 (50 gives 1.00, 75 gives 1.50, 25 gives 0.75),
        // while the renderer gain is 0.4 times it (0.6 and 0.3).
        assertEquals(50, slider.progress)
        assertEquals("1.00", shown.text.toString())
        slider.progress = 75
        assertEquals(0.6f, field<Float>(mono()!!, "mGainMultiplier"), 1e-6f)
        assertEquals("1.50", shown.text.toString())
        slider.progress = 25
        assertEquals(0.3f, field<Float>(mono()!!, "mGainMultiplier"), 1e-6f)
        assertEquals("0.75", shown.text.toString())

        // A second clip in the same Playback switches to the side-by-side renderer and moves the
        // slider to 100.
        playback.play(TestMedia.sideBySide(), STEREO_FULL)
        waitUntil(what = "side-by-side renderer") { sbs() != null }
        assertEquals(100, slider.progress)
        assertEquals(1f, sbs()!!.gain)
        assertEquals("1.00", shown.text.toString())
        slider.progress = 75
        // Here the shown value is the renderer gain itself, rounded to two places: 0.875 shows as
        // 0.88.
        assertEquals(0.875f, sbs()!!.gain, 1e-6f)
        assertEquals("0.88", shown.text.toString())
    }

    /** Builds a renderer with [make] and returns it with the render thread named [name] that it started. */
    private fun <T> started(name: String, make: () -> T): Pair<T, Thread> {
        // Thread snapshot taken before construction, so only threads the renderer starts count as
        // new.
        val before = Thread.getAllStackTraces().keys
        val renderer = make()
        // single() throws unless exactly one new thread has the name, so the renderer must have
        // started it by the time make returns.
        return renderer to Thread.getAllStackTraces().keys.single { it.name == name && it !in before }
    }

    @Test
    fun renderersReleasedBeforeTheirLoopWaitsStillDrawAndFreeThePipeline() {
        val activity = playback.controller.get()
        // Each is released at once, before its render thread first waits.
        val (mono, monoThread) = started("MonoVideoSurfaceRenderer") {
            // Released straight after construction, with a no-op callback.
            MonoVideoSurfaceRenderer(activity, Surface(SurfaceTexture(0))) {}.apply { release() }
        }
        monoThread.join(30_000)
        // join waits up to 30 s; the thread must have ended on its own after release.
        assertFalse(monoThread.isAlive)
        // After release the depth model holds no network.
        assertNull(network(field(field<Any>(mono, "mVideoDepthEstimator"), "model")))

        val (sbs, sbsThread) = started("go4v_renderer") {
            SbsVideoSurfaceRenderer(activity, Surface(SurfaceTexture(0)), TextureShape.LANDSCAPE,
                RenderConfig(3, 3, 1f, 3), {}, null).apply { requestRender(); release() }
        }
        sbsThread.join(30_000)
        assertFalse(sbsThread.isAlive)
        assertEquals(3, field<Int>(field(sbs, "renderer"), "hTiles"))
    }
}
