/*
 * Mutable render settings: tile grid, base disparity and frame delay. Defaults depend on the
 * device model: one model gets a 3×3 grid, 0.5 and 2 frames, and all others get 2×2, 1.0 and 3.
 */
package com.welterex.androidsdk.video;

import android.os.Build;

public class RenderConfig {
    public int hTiles;
    public int vTiles;
    public float baseDisparity;
    public int frameDelay;

    public RenderConfig(int hTiles, int vTiles, float baseDisparity, int frameDelay) {
        this.hTiles = hTiles;
        this.vTiles = vTiles;
        this.baseDisparity = baseDisparity;
        this.frameDelay = frameDelay;
    }

    public static RenderConfig getDefaultRenderConfig() {
        if (Build.MODEL.equals("LPD-20W")) {
            return new RenderConfig(3, 3, 0.5f, 2);
        } else {
            return new RenderConfig(2, 2, 1.0f, 3);
        }
    }
}
