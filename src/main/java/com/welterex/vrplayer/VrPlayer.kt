/*
 * Bundles an EquirectToStereoRenderer with a RenderLoop that draws into outputSurface. The
 * renderer is built first and then handed to the loop. Orientation setters go straight to the
 * renderer, and release shuts down the render loop.
 */
package com.welterex.vrplayer

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import com.welterex.vrplayer.glutils.RenderLoop

public class VrPlayer(
    context: Context,
    stereo3dType: Stereo3DType,
    onInputSurfaceReady: (SurfaceTexture) -> Unit,
    outputSurface: Surface,
) {
    private val renderer = EquirectToStereoRenderer(context, stereo3dType, onInputSurfaceReady)
    /**
     * The loop owns the output surface drawing and calls the renderer's surface and frame
     * callbacks.
     */
    private val renderLoop = RenderLoop(outputSurface, renderer)

    fun setPitchOffset(pitchOffset: Float) {
        renderer.setPitchOffset(pitchOffset)
    }

    fun setYawOffset(yawOffset: Float) {
        renderer.setYawOffset(yawOffset)
    }

    fun setRoll(roll: Float) {
        renderer.setRoll(roll)
    }

    fun setDeviceOrientation(matrix: FloatArray?, deviceRoll: Float) {
        renderer.setDeviceOrientation(matrix, deviceRoll)
    }

    fun release() {
        renderLoop.release()
    }
}
