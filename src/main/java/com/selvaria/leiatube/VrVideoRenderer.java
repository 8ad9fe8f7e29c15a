/*
 * Accepts device orientation plus yaw, pitch and roll adjustments for rendering.
 */
package com.selvaria.leiatube;

public interface VrVideoRenderer {

  void setDeviceOrientation(float[] matrix, float roll);

  void setYawOffset(float yawOffset);

  void setPitchOffset(float pitchDegrees);

  void setRoll(float roll);
}
