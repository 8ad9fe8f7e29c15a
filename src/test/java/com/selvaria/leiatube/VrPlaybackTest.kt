/*
 * Robolectric tests for 360 and 180 degree playback: playVr plays the test clip as a VR type,
 * waits for the playback's VrPlayer and returns its renderer, whose state is then read by field
 * name. One Playback is built lazily per test with window focus and reused by later playVr calls,
 * so the first test switches types within one playback. Checks cover the layout per type, the
 * surface chain from player through VrPlayer into the mono or side-by-side pipeline, touch drags
 * and taps, rotation-sensor events and their registration across pause and resume, and layout
 * detection from raw file bytes.
 */
package com.selvaria.leiatube

import android.opengl.Matrix
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import com.google.android.exoplayer2.ui.StyledPlayerControlView
import com.selvaria.leiatube.Harness.field
import com.selvaria.leiatube.Harness.waitUntil
import com.selvaria.leiatube.VideoType.*
import com.welterex.androidsdk.video.mono.MonoVideoSurfaceRenderer
import com.welterex.androidsdk.video.sbs.RenderMode
import com.welterex.androidsdk.video.sbs.SbsVideoSurfaceRenderer
import com.welterex.vrplayer.Stereo3DType
import com.welterex.vrplayer.VrFileTypeChecker
import com.welterex.vrplayer.VrPlayer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import java.io.ByteArrayInputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VrPlaybackTest {
    /**
     * Both are set up as fields before any Playback exists, so the rotation sensor is present when
     * playback starts.
     */
    private val sensors = Harness.sensors()
    private val rotationSensor = Harness.addRotationSensor()
    /**
     * Null until the first playVr, so close() does nothing for a test that never played.
     */
    private var playback: Playback? = null

    @After
    fun close() {
        playback?.close()
    }

    /** Plays a clip as [type] until VrPlayer runs; returns VrPlayer's renderer. */
    private fun playVr(type: VideoType): Any {
        val p = playback ?: Playback().also { playback = it; it.controller.windowFocusChanged(true) }
        // Every type plays the same mono clip, so the layout checked later follows the type
        // passed, not the file.
        p.play(TestMedia.mono(), type)
        waitUntil(what = "VR player") { p.of<VrPlayer?>("vrPlayer") != null }
        return field(p.of<VrPlayer>("vrPlayer"), "renderer")
    }

    private fun matrix(name: String, renderer: Any): FloatArray = field(renderer, name)

    @Test
    fun vrTypesPlayThroughVrPlayerOnTheirPipelines() {
        // Each VR type paired with the layout its renderer must report.
        for ((type, layout) in listOf(
            VR to Stereo3DType.Unknown, STEREO_VR to Stereo3DType.TopBottom360, _180_VR to Stereo3DType.LeftRight180
        )) {
            val renderer = playVr(type)
            val p = playback!!
            assertEquals(layout, field(renderer, "stereo3dType"))
            // Before any touch or turn the view looks straight ahead.
            val frames = field<Int>(renderer, "frame")
            // Waiting for the frame counter to move makes the matrix read next come from a drawn
            // frame.
            waitUntil(what = "a drawn frame") { field<Int>(renderer, "frame") > frames }
            assertArrayEquals(FloatArray(16).also { Matrix.setIdentityM(it, 0) }, matrix("viewMatrix", renderer), 0f)
            // VrPlayer draws into the texture of the 3D pipeline that PlayerView picked for the type.
            val pipelineTexture = if (type == VR) field<Any>(p.of<MonoVideoSurfaceRenderer>("mMonoVideoSurfaceRenderer"), "mSurfaceTexture")
            else p.of<SbsVideoSurfaceRenderer>("mSbsVideoSurfaceRenderer").let { sbs ->
                waitUntil(what = "stereo render mode") { sbs.requestRender(); sbs.renderMode == RenderMode.STEREO }
                field<Any>(sbs, "surfaceTexture")
            }
            val output = field<Surface>(field(p.of<VrPlayer>("vrPlayer"), "renderLoop"), "mSurface")
            // The render loop's output Surface must wrap the pipeline's texture; the shadow
            // exposes the SurfaceTexture it was made from.
            assertSame(pipelineTexture, shadowOf(output).surfaceTexture)
            waitUntil(what = "prepared player") { p.prepared() }
            // The player decodes into VrPlayer's input texture, completing the chain player,
            // VrPlayer, 3D pipeline.
            assertSame(field(renderer, "inputSurfaceTexture"), p.playerTexture())
        }
    }

    @Test
    fun dragTurnsViewAndTapTogglesControls() {
        val renderer = playVr(STEREO_VR)
        val view = playback!!.view
        val holder = view.findViewById<View>(R.id.quad_holder)
        val controls = view.findViewById<StyledPlayerControlView>(R.id.player_control_view)
        val topBar = view.findViewById<View>(R.id.top_bar_group)
        // The buffering icon goes away once playback runs.
        waitUntil(what = "playing") { view.findViewById<View>(R.id.buffering_icon).visibility == View.GONE }
        fun touch(action: Int, x: Float, y: Float) {
            // Down time and event time 0, no meta state.
            holder.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)) // control animations
        }

        touch(MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(MotionEvent.ACTION_MOVE, 100f, 0f)
        // A 100-pixel drag to the right gives a yaw of -4 degrees about y, so -0.04 degrees per
        // pixel.
        val yaw = FloatArray(16).also { Matrix.setRotateM(it, 0, -4f, 0f, 1f, 0f) }
        assertArrayEquals(yaw, matrix("touchYawMatrix", renderer), 1e-6f)
        touch(MotionEvent.ACTION_MOVE, 0f, 2000f)
        // After a 2000-pixel move down, pitch reads 45 degrees.
        assertEquals(45f, field(renderer, "touchPitch"))
        // Lifting at the end of a drag leaves the controls and top bar hidden.
        touch(MotionEvent.ACTION_UP, 0f, 2000f)
        assertEquals(false to View.GONE, controls.isVisible to topBar.visibility)

        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        // A 10-pixel move between down and up still counts as a tap and shows the controls; the
        // next tap hides them again.
        touch(MotionEvent.ACTION_UP, 20f, 10f)
        assertEquals(true to View.VISIBLE, controls.isVisible to topBar.visibility)
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_UP, 10f, 10f)
        assertEquals(false to View.GONE, controls.isVisible to topBar.visibility)
    }

    @Test
    fun deviceTurnsViewWhileResumed() {
        val renderer = playVr(STEREO_VR)
        // Upright, looking north and 30 degrees up (120 degrees about x): the remapped frame's y axis,
        // the screen's normal towards the viewer, has azimuth 180 and pitch 30.
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(rotationSensor).setValues(floatArrayOf(0.866025f, 0f, 0f, 0.5f)).build()
        )
        // Built as -30 degrees about x for the 30-degree pitch, multiplied on the right by 270
        // about y for azimuth 180 plus 90.
        val expected = FloatArray(16)
        Matrix.setRotateM(expected, 0, -30f, 1f, 0f, 0f)
        Matrix.rotateM(expected, 0, 180f + 90f, 0f, 1f, 0f)
        assertArrayEquals(expected, matrix("deviceOrientationMatrix", renderer), 1e-5f)

        playback!!.controller.pause()
        // Pausing unregisters the sensor listener and resuming registers one again, so the view
        // follows the device only while resumed.
        assertEquals(0, shadowOf(sensors).listeners.size)
        playback!!.controller.resume()
        assertEquals(1, shadowOf(sensors).listeners.size)
    }

    @Test
    fun vrLayoutIsToldFromFileBytes() {
        // Turns ints into bytes so values such as 0x40 can be written directly.
        fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
        // Padded at both ends, unless [end] is 0: the checker reads the byte after a pattern.
        fun type(vararg parts: Any, end: Int = 64) = VrFileTypeChecker.getStereo3DType(ByteArrayInputStream(
            parts.fold(ByteArray(64)) { acc, part -> acc + ((part as? String)?.toByteArray() ?: part as ByteArray) } + ByteArray(end)
        ))
        val st3d = "st3d"
        // st3d, four zero bytes, then the mode byte: 2 gives LeftRight360 and 1 gives
        // TopBottom360.
        assertEquals(Stereo3DType.LeftRight360, type(st3d, bytes(0, 0, 0, 0, 2)))
        assertEquals(Stereo3DType.TopBottom360, type(st3d, bytes(0, 0, 0, 0, 1)))
        // Adding equi, twelve zero bytes and 0x40 turns the left-right 360 layout into 180.
        assertEquals(Stereo3DType.LeftRight180, type(st3d, bytes(0, 0, 0, 0, 2), "equi", ByteArray(12) + 0x40))
        // Text metadata is matched as well; bytes with none of the patterns give Unknown.
        assertEquals(Stereo3DType.TopBottom360, type("<GSpherical:StereoMode>top-bottom</GSpherical:StereoMode>"))
        assertEquals(Stereo3DType.LeftRight180, type("<rdf:SphericalVideo>"))
        assertEquals(Stereo3DType.Unknown, type("ftypmoov"))
        // A pattern that ends the bytes has no mode byte after it and doesn't count.
        assertEquals(Stereo3DType.Unknown, type(st3d, ByteArray(4), end = 0))
        // Here equi and its twelve zeros end the stream, so no byte follows and the layout stays
        // 360.
        assertEquals(Stereo3DType.LeftRight360, type(st3d, bytes(0, 0, 0, 0, 2), "equi", ByteArray(12), end = 0))
        // Only the last 500,000 bytes are searched.
        assertEquals(Stereo3DType.TopBottom360, type(ByteArray(600_000), st3d, bytes(0, 0, 0, 0, 1)))
        // The pattern lies more than 600,000 bytes before the end, outside the searched tail; in
        // the case above it lies within the last 73 bytes.
        assertEquals(Stereo3DType.Unknown, type(st3d, bytes(0, 0, 0, 0, 1), ByteArray(600_000)))
    }
}
