/*
 * Stand-in for the 3D display device's BacklightDisableReason (part of the display SDK, which
 * talks to the display's service on the device and is not shipped with the app).
 */
package com.welterex.androidsdk.display;

/**
 * Why the display keeps its 3D backlight off. The stand-in display never disables it, so it names
 * no reason.
 */
public enum BacklightDisableReason {
}
