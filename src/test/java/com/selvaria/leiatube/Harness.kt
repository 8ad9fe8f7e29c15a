package com.selvaria.leiatube

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.welterex.androidsdk.core.GLTextureView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

/** Drives the app the way the system and the compositor would under Robolectric. */
object Harness {
    /** Runs the main looper until [done] holds, failing after [seconds]. */
    fun waitUntil(seconds: Int = 60, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** As [waitUntil], with the clock moving on, so the player's timed work happens. */
    fun waitPlaying(seconds: Int = 60, what: String, done: () -> Boolean) = waitUntil(seconds, what) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        done()
    }

    fun sensors() = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /** Gives the SensorManager the rotation-vector sensor that a device has and VR playback turns with. */
    fun addRotationSensor(): Sensor =
        ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR).also { shadowOf(sensors()).addSensor(it) }

    fun share(text: String): ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    ).setup()

    /** The view's player; null before setVideoInfo and after a release. */
    fun player(view: PlayerView): SimpleExoPlayer? = field(view, "player")

    /** True once the view's player has been prepared (left STATE_IDLE). */
    fun prepared(view: PlayerView) = player(view)?.playbackState.let { it != null && it != Player.STATE_IDLE }

    /** Reads a private field, looking up the class chain. */
    @Suppress("UNCHECKED_CAST")
    fun <T> field(target: Any, name: String): T {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            try {
                return type.getDeclaredField(name).apply { isAccessible = true }.get(target) as T
            } catch (e: NoSuchFieldException) {
                type = type.superclass
            }
        }
        throw NoSuchFieldException(name)
    }

    /** Plays the compositor: hands each GL texture view under [root] a window surface of its size. */
    fun composite(root: View) {
        if (root is GLTextureView && root.surfaceTexture == null) {
            val window = SurfaceTexture(0)
            root.surfaceTextureListener!!.onSurfaceTextureAvailable(
                window, maxOf(root.width, 1), maxOf(root.height, 1)
            )
        }
        if (root is ViewGroup) for (i in 0 until root.childCount) composite(root.getChildAt(i))
    }
}
