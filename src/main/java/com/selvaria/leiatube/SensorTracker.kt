/*
 * Turns rotation-vector sensor events into a yaw-and-pitch rotation matrix for a VrVideoRenderer.
 * onResume starts event delivery and onPause stops it, so the two calls should be paired. For each
 * event, the private listener builds a rotation matrix, remaps its axes, extracts angles, converts
 * them to degrees and passes the result on. Roll is dropped, and 0 is always passed as the roll.
 */
package com.selvaria.leiatube

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.opengl.Matrix

// Simple yaw + pitch tracking for mobile sensors
class SensorTracker(context: Context, callback: VrVideoRenderer) {
    private var sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * The game rotation vector fuses the gyroscope and accelerometer without the magnetometer, so
     * yaw is relative to an arbitrary start heading rather than north.
     */
    private val orientationSensor: Sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
    private val phoneOrientationListener = PhoneOrientationListener(callback)

    fun onResume() {
        // The fastest delivery rate keeps head tracking responsive; the listener reuses its arrays
        // instead of allocating on each event.
        sensorManager.registerListener(phoneOrientationListener, orientationSensor, SensorManager.SENSOR_DELAY_FASTEST)
    }

    fun onPause() {
        sensorManager.unregisterListener(phoneOrientationListener)
    }

    private class PhoneOrientationListener(private val callback: VrVideoRenderer) : SensorEventListener {
        private val phoneInWorldSpaceMatrix = FloatArray(16)
        private val remappedPhoneMatrix = FloatArray(16)
        private val outMatrix = FloatArray(16)
        private val angles = FloatArray(3)

        override fun onSensorChanged(event: SensorEvent) {
            SensorManager.getRotationMatrixFromVector(phoneInWorldSpaceMatrix, event.values)
            // Remapping X to X and Y to minus Z measures angles as if the phone is held upright
            // with its back facing the scene.
            SensorManager.remapCoordinateSystem(
                phoneInWorldSpaceMatrix,
                SensorManager.AXIS_X,
                SensorManager.AXIS_MINUS_Z,
                remappedPhoneMatrix
            )
            // Fills angles with azimuth, pitch and roll in radians; only the first two are used
            // below.
            SensorManager.getOrientation(remappedPhoneMatrix, angles)
            // Offset the yaw by 90 degrees
            val yaw = angles[0] + Math.PI.toFloat() / 2
            // Convert radians to degrees
            val azimuth = yaw * 360 / (2.0f * Math.PI.toFloat())
            // For example, 0.5 radians becomes 0.5 * 360 / 6.283, about 28.6 degrees.
            val pitch = angles[1] * 360 / (2.0f * Math.PI.toFloat())

            Matrix.setIdentityM(outMatrix, 0)
            // rotateM post-multiplies, so the result is Rx(-pitch) times Ry(azimuth): points are
            // turned by yaw first, then by pitch.
            Matrix.rotateM(outMatrix, 0, -pitch, 1f, 0f, 0f)
            Matrix.rotateM(outMatrix, 0, azimuth, 0f, 1f, 0f)
            // The same outMatrix array is passed on every event.
            callback.setDeviceOrientation(outMatrix, 0f)
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }
}
