/*
 * Quantize and dequantize of the video models (MonoModel, SbsModel) and LayoutDetectionModel.
 * Input tensors hold one byte per channel, channels last: q stands for q * STEP (zero point 0),
 * so a pixel's 0..255 becomes 0..1. Output bytes q stand for min + q * step.
 */
#include <jni.h>
#include "bitmaps.h"

#define STEP (1.0f / 255.0f)

static void quantize(JNIEnv *env, jobject bitmap, jbyteArray out, jfloatArray params, int channels) {
    int w, h;
    jint *pixels = bitmap_read(env, bitmap, &w, &h);
    int n = w * h;
    int capacity = (*env)->GetArrayLength(env, out) / channels;
    if (n > capacity) n = capacity;
    jbyte *bytes = malloc((size_t) (n > 0 ? n * channels : 1));
    for (int i = 0; i < n; i++) {
        jint p = pixels[i];
        if (channels == 1) {
            bytes[i] = (jbyte) ((299 * argb_red(p) + 587 * argb_green(p) + 114 * argb_blue(p) + 500) / 1000);
        } else {
            bytes[3 * i] = (jbyte) argb_red(p);
            bytes[3 * i + 1] = (jbyte) argb_green(p);
            bytes[3 * i + 2] = (jbyte) argb_blue(p);
        }
    }
    (*env)->SetByteArrayRegion(env, out, 0, n * channels, bytes);
    jfloat stepAndZero[2] = {STEP, 0.0f};
    (*env)->SetFloatArrayRegion(env, params, 0, 2, stepAndZero);
    free(bytes);
    free(pixels);
}

enum grey_scale {
    /* The map's own range spread over 0..255: a depth map, brighter is nearer. */
    GREY_NORMALIZED,
    /* A disparity in pixels of the map: 128 is none, one level 1/255 of the map's width. */
    GREY_DISPARITY
};

static void dequantize(JNIEnv *env, jbyteArray in, jfloat min, jfloat step, jfloatArray out,
                       jobject bitmap, enum grey_scale scale) {
    int n = (*env)->GetArrayLength(env, out);
    int available = (*env)->GetArrayLength(env, in);
    if (n > available) n = available;
    jbyte *bytes = (*env)->GetByteArrayElements(env, in, NULL);
    jfloat *values = malloc(sizeof(jfloat) * (size_t) (n > 0 ? n : 1));
    for (int i = 0; i < n; i++) values[i] = min + step * (float) (unsigned char) bytes[i];
    (*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
    (*env)->SetFloatArrayRegion(env, out, 0, n, values);

    if (bitmap != NULL) {
        int w = bitmap_width(env, bitmap), h = bitmap_height(env, bitmap);
        int m = w * h < n ? w * h : n;
        float lo = 0, hi = 0;
        for (int i = 0; i < m; i++) {
            if (i == 0 || values[i] < lo) lo = values[i];
            if (i == 0 || values[i] > hi) hi = values[i];
        }
        jint *pixels = calloc((size_t) (w * h > 0 ? w * h : 1), sizeof(jint));
        for (int i = 0; i < m; i++) {
            float g = scale == GREY_NORMALIZED
                      ? (hi > lo ? 255.0f * (values[i] - lo) / (hi - lo) : 0.0f)
                      : 128.0f + values[i] * 255.0f / (float) w;
            int grey = clamp255(g);
            pixels[i] = argb_pack(255, grey, grey, grey);
        }
        bitmap_write(env, bitmap, pixels, w, h);
        free(pixels);
    }
    free(values);
}

JNIEXPORT void JNICALL
Java_com_welterex_androidsdk_video_mono_MonoModel_quantize(JNIEnv *env, jobject thiz, jobject bitmap,
                                                           jbyteArray buffer, jfloatArray params) {
    quantize(env, bitmap, buffer, params, 3);
}

JNIEXPORT void JNICALL
Java_com_welterex_androidsdk_video_mono_MonoModel_dequantize(JNIEnv *env, jobject thiz, jbyteArray buffer,
                                                             jfloat min, jfloat step, jfloatArray out,
                                                             jobject bitmap) {
    dequantize(env, buffer, min, step, out, bitmap, GREY_NORMALIZED);
}

JNIEXPORT void JNICALL
Java_com_welterex_androidsdk_video_sbs_SbsModel_quantize(JNIEnv *env, jobject thiz, jobject bitmap,
                                                         jbyteArray buffer, jfloatArray params) {
    quantize(env, bitmap, buffer, params, 3);
}

JNIEXPORT void JNICALL
Java_com_welterex_androidsdk_video_sbs_SbsModel_dequantize(JNIEnv *env, jobject thiz, jbyteArray buffer,
                                                           jfloat min, jfloat step, jfloatArray out,
                                                           jobject bitmap) {
    dequantize(env, buffer, min, step, out, bitmap, GREY_DISPARITY);
}

JNIEXPORT void JNICALL
Java_com_welterex_androidsdk_lib2dto3d_LayoutDetectionModel_quantize(JNIEnv *env, jobject thiz, jobject bitmap,
                                                                     jbyteArray buffer, jfloatArray params) {
    quantize(env, bitmap, buffer, params, 1);
}

JNIEXPORT void JNICALL
Java_com_welterex_androidsdk_lib2dto3d_LayoutDetectionModel_dequantize(JNIEnv *env, jobject thiz,
                                                                       jbyteArray buffer, jfloat min,
                                                                       jfloat step, jfloatArray out,
                                                                       jobject bitmap) {
    dequantize(env, buffer, min, step, out, bitmap, GREY_NORMALIZED);
}
