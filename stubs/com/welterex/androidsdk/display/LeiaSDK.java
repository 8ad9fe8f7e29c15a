/*
 * Stand-in for the 3D display device's LeiaSDK entry point (part of the display SDK, which talks
 * to the display's service on the device and is not shipped with the app).
 */
package com.welterex.androidsdk.display;

import android.content.Context;

public class LeiaSDK {
    private static final LeiaDisplayManager DISPLAY_MANAGER = new LeiaDisplayManager();

    private LeiaSDK() {
    }

    /**
     * The display's manager, one per process; callers treat null as "no 3D display", which the
     * stand-in never returns.
     */
    public static LeiaDisplayManager getDisplayManager(Context context) {
        return DISPLAY_MANAGER;
    }
}
