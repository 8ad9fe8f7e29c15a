/*
 * Classifies a bitmap into an integer layout index with the single shared LAYOUT_256_256 network.
 * Each call makes sure that network is loaded, converts the bitmap to ARGB_8888 if it uses another
 * config, runs it and logs the result.
 */
package com.welterex.androidsdk.lib2dto3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.WeakReference;

public class LayoutDetection {
    private final WeakReference<Context> contextRef;
    public LayoutDetection(Context context) {
        contextRef = new WeakReference<>(context);
    }
    public int LayoutMode(Bitmap bitmap) {
        LayoutDetectionModel LayoutModel = LayoutDetectionModel.LAYOUT_256_256;
        // Only the first successful load builds the network, and later calls return at once.
        LayoutModel.loadNetwork(contextRef.get());
        Bitmap image;
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            image = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        } else {
            image = bitmap;
        }

        int layoutMode = LayoutModel.execute(image);
        Log.i("LayoutDetection", "layoutMode=" + layoutMode);
        return layoutMode;
    }
}
