/*
 * Draws video frames, received through a SurfaceTexture backed by a GL texture, onto a UV sphere
 * mesh. It draws either one full-surface view or two side-by-side eye viewports with different
 * mesh indices. The render loop first calls onSurfaceCreated, which creates the texture,
 * SurfaceTexture and mesh GL state, and then onDrawFrame. Setters called from other threads change
 * the touch yaw, touch pitch and device orientation matrices under this object's monitor. Each
 * frame combines those matrices with a fixed projection.
 */
package com.welterex.vrplayer

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES20.GL_COLOR_BUFFER_BIT
import android.opengl.GLES20.glClear
import android.opengl.GLES20.glClearColor
import android.opengl.GLES20.glGenTextures
import android.opengl.GLES20.glViewport
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import com.welterex.vrplayer.glutils.FpsMeter
import com.welterex.vrplayer.glutils.GlUtils.checkGlError
import com.welterex.vrplayer.glutils.RenderLoop
import kotlin.math.cos
import kotlin.math.sin

class EquirectToStereoRenderer(
    private val context: Context,
    private val stereo3dType: Stereo3DType,
    private val onInputSurfaceReady: (SurfaceTexture) -> Unit,
) : RenderLoop.Renderer {
    /**
     * This is created in onSurfaceCreated, so onDrawFrame must not run before it.
     */
    private lateinit var inputSurfaceTexture: SurfaceTexture

    private val textures = IntArray(1)
    private val fpsMeter = FpsMeter("TextureBufferRenderer")

    /**
     * Both stay 0 until onSurfaceChanged, and every viewport is sized from them.
     */
    private var mSurfaceWidth = 0
    private var mSurfaceHeight = 0
    private val uvMesh: UvMesh
    // Current yaw position of our touch look controls
    private val touchYawMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    private val tempMatrix = FloatArray(16)
    private val viewProjectionMatrix = FloatArray(16)
    private val projectionMatrix = FloatArray(16)
    // The directional position of the mobile device
    private val deviceOrientationMatrix = FloatArray(16)
    // Current pitch position of our touch look controls
    private val touchPitchMatrix = FloatArray(16)
    /**
     * In degrees; updatePitchMatrix applies it negated.
     */
    private var touchPitch = 0f
    /**
     * Read as radians by updatePitchMatrix; at 0 the pitch axis is the plain x axis.
     */
    var deviceRoll = 0f
    /**
     * Counts drawn frames; it is incremented once per onDrawFrame.
     */
    var frame = 0

    init {

        val latitudeSpanDegrees = if (stereo3dType == Stereo3DType.LeftRight180) 180f else 360f
        // Left-right layouts map to 1, Unknown maps to 0, and the remaining TopBottom360 maps to
        // 2.
        val mode =
            if (stereo3dType == Stereo3DType.LeftRight180 || stereo3dType == Stereo3DType.LeftRight360)
                1
            else if (stereo3dType == Stereo3DType.Unknown)
                0
            else
                2

        // Only CPU-side construction happens here; GL setup waits for glInit in onSurfaceCreated,
        // once a context exists.
        uvMesh = UvMesh.createUvSphere(50.0f, 64, 64, 180.0f, latitudeSpanDegrees, mode)
        Matrix.setIdentityM(touchYawMatrix, 0)
        Matrix.setIdentityM(viewMatrix, 0)
        Matrix.setIdentityM(tempMatrix, 0)
        Matrix.setIdentityM(viewProjectionMatrix, 0)
        Matrix.setIdentityM(deviceOrientationMatrix, 0)
        Matrix.setIdentityM(touchPitchMatrix, 0)

        // 70 degree vertical field of view with a fixed 16:10 aspect that ignores the actual
        // surface size, and depth clipped to the range 20 to 100.
        Matrix.perspectiveM(projectionMatrix, 0, 70f, 16f / 10f, 20f, 100f)
    }

    override fun onSurfaceCreated() {
        // Create a texture to receive the input frames
        glGenTextures(1, textures, 0)
        checkGlError()

        inputSurfaceTexture = SurfaceTexture(textures[0])
            .apply {
                // Producers that never set their own size get 100 by 100 buffers.
                setDefaultBufferSize(100, 100)
            }

        // Notify that the SurfaceTexture is ready
        Handler(Looper.getMainLooper()).post {
            onInputSurfaceReady(inputSurfaceTexture)
        }

        uvMesh.glInit(textures[0])
        checkGlError()
    }

    override fun onSurfaceChanged(width: Int, height: Int) {
        mSurfaceWidth = width
        mSurfaceHeight = height
    }

    override fun onDrawFrame(): Boolean {
        checkGlError()

        // Latches the newest queued video frame into the texture; it must run on the thread that
        // owns the GL context.
        inputSurfaceTexture.updateTexImage()
        checkGlError()

        // Clear to black
        glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        glClear(GL_COLOR_BUFFER_BIT)
        checkGlError()

        frame++
        synchronized(this) {
            // View = TouchPitch x DeviceOrientation x TouchYaw
            Matrix.multiplyMM(tempMatrix, 0, deviceOrientationMatrix, 0, touchYawMatrix, 0)
            Matrix.multiplyMM(viewMatrix, 0, touchPitchMatrix, 0, tempMatrix, 0)
        }
        // Done outside the lock because viewMatrix is only written on this thread.
        Matrix.multiplyMM(viewProjectionMatrix, 0, projectionMatrix, 0, viewMatrix, 0)

        if (stereo3dType == Stereo3DType.Unknown) {
            // Draw 2D
            glViewport(0, 0, mSurfaceWidth, mSurfaceHeight)
            // A mono frame uses the same mesh index 1 as the left eye.
            uvMesh.glDraw(viewProjectionMatrix, 1)
        } else {
            // Draw an eye for the left side
            glViewport(0, 0, mSurfaceWidth / 2, mSurfaceHeight)
            uvMesh.glDraw(viewProjectionMatrix, 1)

            // Draw an eye for the right side
            glViewport(mSurfaceWidth / 2, 0, mSurfaceWidth / 2, mSurfaceHeight)
            uvMesh.glDraw(viewProjectionMatrix, 2)
        }
        fpsMeter.logFrame()
        return true
    }

    fun setPitchOffset(pitchOffset: Float) {
        synchronized(this) {
            touchPitch = pitchOffset
            updatePitchMatrix()
        }
    }

    fun setYawOffset(yawOffset: Float) {
        synchronized(this) {
            // Replaces the yaw rotation outright, so offsets are absolute angles in degrees, not
            // increments.
            Matrix.setRotateM(touchYawMatrix, 0, yawOffset, 0f, 1f, 0f)
        }
    }
    fun setDeviceOrientation(matrix: FloatArray?, deviceRoll: Float) {
        synchronized(this) {
            // Copies exactly 16 floats, so the caller may reuse its array; a null or shorter array
            // throws.
            System.arraycopy(matrix!!, 0, deviceOrientationMatrix, 0, deviceOrientationMatrix.size)
            this.deviceRoll = 0f
            updatePitchMatrix()
        }
    }

    /**
     * Callers hold the monitor. The axis is (cos roll, sin roll, 0); for example, roll 0 gives the
     * x axis.
     */
    private fun updatePitchMatrix() {
        // Rotate about the horizontal axis, tilted by the device roll
        Matrix.setRotateM(
            touchPitchMatrix,
            0,
            -touchPitch,
            cos(deviceRoll.toDouble()).toFloat(),
            sin(deviceRoll.toDouble()).toFloat(),
            0f
        )
    }

    // Roll is not applied
    fun setRoll(roll: Float) {
    }
}
