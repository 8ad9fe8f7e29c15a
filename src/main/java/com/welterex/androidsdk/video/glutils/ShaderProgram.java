package com.welterex.androidsdk.video.glutils;

import android.content.Context;
import android.opengl.GLES20;

import app.depthview.GlUtil;

/**
 * A GL program linked from a vertex and a fragment shader held in raw resources.
 */
public class ShaderProgram {
    private int handle;

    public ShaderProgram(Context context, int vertexRawRes, int fragmentRawRes) {
        handle = GlUtil.createProgram(context, vertexRawRes, fragmentRawRes);
    }

    public int getHandle() {
        return handle;
    }

    public void release() {
        GLES20.glDeleteProgram(handle);
        handle = 0;
    }
}
