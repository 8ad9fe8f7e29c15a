/*
 * Stand-in for the 3D display device's BacklightEventListener (part of the display SDK, which
 * talks to the display's service on the device and is not shipped with the app).
 */
package com.welterex.androidsdk.display;

import java.util.Set;

/** Told by {@link LeiaDisplayManager} when the backlight changes. */
public interface BacklightEventListener {

    void onBacklightModeChanged(LeiaDisplayManager.BacklightMode backlightMode);

    void onBacklightDisableReasonChanged(Set<BacklightDisableReason> reasons);
}
