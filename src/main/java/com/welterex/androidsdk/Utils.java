package com.welterex.androidsdk;

import android.util.Size;

public class Utils {
    private Utils() {
    }

    /**
     * The size a network takes for an image of the given size: the longer side 320, the other
     * scaled to keep the aspect ratio and rounded to a multiple of 32 (at least 32). For example,
     * 1920x1080 gives 320x192, 1280x1024 gives 320x256 and a square gives 320x320.
     */
    public static Size getSize32Aligned320(Size size) {
        int width = size.getWidth();
        int height = size.getHeight();
        if (width >= height) {
            return new Size(320, align32(320f * height / width));
        }
        return new Size(align32(320f * width / height), 320);
    }

    private static int align32(float value) {
        return Math.max(32, Math.round(value / 32f) * 32);
    }
}
