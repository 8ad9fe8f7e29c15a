/*
 * Stand-in for the 3D display device's LeiaDisplayManager (part of the display SDK, which talks to
 * the display's service on the device and is not shipped with the app). This display does what
 * it is asked: it keeps the backlight mode last requested and tells the registered listeners, on
 * the requesting thread, when the mode changes.
 */
package com.welterex.androidsdk.display;

import java.util.concurrent.CopyOnWriteArrayList;

public class LeiaDisplayManager {

    public enum BacklightMode {
        MODE_2D,
        MODE_3D
    }

    private final CopyOnWriteArrayList<BacklightEventListener> listeners =
            new CopyOnWriteArrayList<>();
    private volatile BacklightMode backlightMode = BacklightMode.MODE_2D;

    LeiaDisplayManager() {
    }

    /** Safe to call from any thread, e.g. a GL thread each frame. */
    public BacklightMode getBacklightMode() {
        return backlightMode;
    }

    public void requestBacklightMode(BacklightMode mode) {
        BacklightMode previous;
        synchronized (this) {
            previous = backlightMode;
            backlightMode = mode;
        }
        if (previous != mode) {
            for (BacklightEventListener listener : listeners) {
                listener.onBacklightModeChanged(mode);
            }
        }
    }

    public void registerBacklightEventListener(BacklightEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void deregisterBacklightEventListener(BacklightEventListener listener) {
        listeners.remove(listener);
    }
}
