package com.selvaria.leiatube;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

/** EGL14 whose window surfaces report 640x360, so renderers that skip a 0x0 surface draw. */
@Implements(EGL14.class)
public class SizedEgl14 extends ShadowEGL14 {
    @Implementation
    protected static boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int what, int[] value, int offset) {
        value[offset] = what == EGL14.EGL_WIDTH ? 640 : 360;
        return true;
    }
}
