package com.welterex.androidsdk.core;

import android.graphics.SurfaceTexture;

/**
 * Receives the depth view's input texture on the main thread, once it exists and again after each
 * surface change.
 */
public interface SurfaceTextureReadyCallback {
    void onSurfaceTextureReady(SurfaceTexture surfaceTexture);
}
