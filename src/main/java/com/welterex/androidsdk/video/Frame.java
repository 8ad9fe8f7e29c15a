package com.welterex.androidsdk.video;

import android.graphics.Bitmap;
import android.util.Size;

/**
 * One slot of a {@link CircularFrameBuffer}: a preallocated ARGB_8888 bitmap and the time it was
 * filled.
 */
public class Frame {
    private final Bitmap bitmap;
    private long timestamp;

    public Frame(Size size) {
        this.bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
