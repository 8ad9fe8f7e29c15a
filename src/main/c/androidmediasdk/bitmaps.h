/*
 * Pixel access for android.graphics.Bitmap through its Java methods (getPixels, setPixels,
 * createBitmap), so that the library needs no libjnigraphics. Pixels are ARGB ints, row by row.
 */
#ifndef ANDROIDMEDIASDK_BITMAPS_H
#define ANDROIDMEDIASDK_BITMAPS_H

#include <jni.h>
#include <math.h>
#include <stdlib.h>

static inline int bitmap_width(JNIEnv *env, jobject bitmap) {
    jclass c = (*env)->GetObjectClass(env, bitmap);
    return (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getWidth", "()I"));
}

static inline int bitmap_height(JNIEnv *env, jobject bitmap) {
    jclass c = (*env)->GetObjectClass(env, bitmap);
    return (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getHeight", "()I"));
}

/* Returns the bitmap's pixels in a malloc'ed array that the caller frees, and its size. */
static inline jint *bitmap_read(JNIEnv *env, jobject bitmap, int *width, int *height) {
    int w = bitmap_width(env, bitmap), h = bitmap_height(env, bitmap);
    jintArray array = (*env)->NewIntArray(env, w * h);
    jclass c = (*env)->GetObjectClass(env, bitmap);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V"),
                           array, 0, w, 0, 0, w, h);
    jint *pixels = malloc(sizeof(jint) * (size_t) (w * h > 0 ? w * h : 1));
    (*env)->GetIntArrayRegion(env, array, 0, w * h, pixels);
    (*env)->DeleteLocalRef(env, array);
    *width = w;
    *height = h;
    return pixels;
}

/* Writes w*h ARGB pixels into a mutable bitmap of that size. */
static inline void bitmap_write(JNIEnv *env, jobject bitmap, const jint *pixels, int w, int h) {
    jintArray array = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, array, 0, w * h, pixels);
    jclass c = (*env)->GetObjectClass(env, bitmap);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V"),
                           array, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, array);
}

/* A new mutable ARGB_8888 bitmap holding the given pixels. */
static inline jobject bitmap_create(JNIEnv *env, const jint *pixels, int w, int h) {
    jclass config = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, config, (*env)->GetStaticFieldID(
            env, config, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jclass c = (*env)->FindClass(env, "android/graphics/Bitmap");
    jobject bitmap = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(
            env, c, "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
            w, h, argb);
    if (pixels != NULL) bitmap_write(env, bitmap, pixels, w, h);
    return bitmap;
}

static inline int argb_red(jint p) { return (p >> 16) & 0xff; }
static inline int argb_green(jint p) { return (p >> 8) & 0xff; }
static inline int argb_blue(jint p) { return p & 0xff; }
/* v rounded to the nearest channel level 0..255. */
static inline int clamp255(float v) {
    int i = (int) lroundf(v);
    return i < 0 ? 0 : i > 255 ? 255 : i;
}

static inline jint argb_pack(int a, int r, int g, int b) {
    return (jint) (((unsigned) a << 24) | ((unsigned) r << 16) | ((unsigned) g << 8) | (unsigned) b);
}

#endif
