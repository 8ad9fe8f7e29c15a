package com.welterex.androidsdk.video.glutils;

import android.opengl.GLES20;

/**
 * A GL texture name, generated in the GL context current at construction.
 */
public class Texture {
    private int handle;

    public Texture() {
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        handle = names[0];
    }

    public int getHandle() {
        return handle;
    }

    public void release() {
        GLES20.glDeleteTextures(1, new int[]{handle}, 0);
        handle = 0;
    }
}
