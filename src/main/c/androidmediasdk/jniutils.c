/*
 * JniUtils: arithmetic on the pixels of grey maps and images. A pixel's grey is the mean of its
 * red, green and blue. Disparity maps are grey with 128 for no disparity.
 */
#include <jni.h>
#include <math.h>
#include "bitmaps.h"

#define SIGMOID_STEEPNESS 6.0f
/* Largest shift calculateReconvergence tries, as a share of the width. */
#define MAX_RECONVERGENCE 0.1f

static inline float grey(jint p) {
    return (float) (argb_red(p) + argb_green(p) + argb_blue(p)) / 3.0f;
}

static float *grey_read(JNIEnv *env, jobject bitmap, int *w, int *h) {
    jint *pixels = bitmap_read(env, bitmap, w, h);
    float *g = malloc(sizeof(float) * (size_t) (*w * *h > 0 ? *w * *h : 1));
    for (int i = 0; i < *w * *h; i++) g[i] = grey(pixels[i]);
    free(pixels);
    return g;
}

/* Applies f to each colour channel of each pixel, keeping alpha. */
static void map_channels(JNIEnv *env, jobject bitmap, float (*f)(float, float), float arg) {
    int w, h;
    jint *pixels = bitmap_read(env, bitmap, &w, &h);
    for (int i = 0; i < w * h; i++) {
        jint p = pixels[i];
        pixels[i] = argb_pack((p >> 24) & 0xff, clamp255(f(argb_red(p), arg)),
                              clamp255(f(argb_green(p), arg)), clamp255(f(argb_blue(p), arg)));
    }
    bitmap_write(env, bitmap, pixels, w, h);
    free(pixels);
}

static float sigmoid(float x) {
    return 1.0f / (1.0f + expf(-x));
}

/* An S curve through (0, 0), (127.5, 127.5) and (255, 255): middle values spread, ends compressed. */
static float sigmoid_compress(float v, float unused) {
    float low = sigmoid(-SIGMOID_STEEPNESS / 2), high = sigmoid(SIGMOID_STEEPNESS / 2);
    return 255.0f * (sigmoid(SIGMOID_STEEPNESS * (v / 255.0f - 0.5f)) - low) / (high - low);
}

static float decay(float v, float factor) {
    return 128.0f + (v - 128.0f) * factor;
}

JNIEXPORT jfloat JNICALL
Java_com_welterex_androidsdk_video_JniUtils_calculateStdDeviation(JNIEnv *env, jclass clazz, jobject bitmap) {
    int w, h;
    float *g = grey_read(env, bitmap, &w, &h);
    int n = w * h;
    double sum = 0, squares = 0;
    for (int i = 0; i < n; i++) {
        sum += g[i];
        squares += (double) g[i] * g[i];
    }
    free(g);
    if (n == 0) return 0;
    double mean = sum / n, variance = squares / n - mean * mean;
    return (jfloat) sqrt(variance > 0 ? variance : 0);
}

JNIEXPORT void JNICALL
Java_com_welterex_androidsdk_video_JniUtils_applySigmoidCompression(JNIEnv *env, jclass clazz, jobject bitmap) {
    map_channels(env, bitmap, sigmoid_compress, 0);
}

/*
 * The horizontal offset r, as a share of the width, for which the second image at x best matches
 * the first at x + r (least mean absolute grey difference over the overlap, |r| up to
 * MAX_RECONVERGENCE; a tie goes to the smaller |r|). Given the two eyes of a pair, right then left,
 * it is what the convergence is still off by.
 */
JNIEXPORT jfloat JNICALL
Java_com_welterex_androidsdk_video_JniUtils_calculateReconvergence(JNIEnv *env, jclass clazz,
                                                                   jobject disparityBitmap,
                                                                   jobject opticalFlowBitmap) {
    int wa, ha, wb, hb;
    float *a = grey_read(env, disparityBitmap, &wa, &ha);
    float *b = grey_read(env, opticalFlowBitmap, &wb, &hb);
    int w = wa < wb ? wa : wb, h = ha < hb ? ha : hb;
    int range = (int) (MAX_RECONVERGENCE * (float) w);
    int best = 0;
    double best_cost = INFINITY;
    for (int k = 0; k <= 2 * range; k++) {
        int s = (k + 1) / 2 * (k % 2 ? 1 : -1);
        int from = s < 0 ? -s : 0, to = s > 0 ? w - s : w;
        if (to <= from) continue;
        double cost = 0;
        for (int y = 0; y < h; y++)
            for (int x = from; x < to; x++) cost += fabsf(b[y * wb + x] - a[y * wa + x + s]);
        cost /= (double) (to - from) * (h > 0 ? h : 1);
        if (cost < best_cost) {
            best_cost = cost;
            best = s;
        }
    }
    free(a);
    free(b);
    return w > 0 ? (jfloat) best / (jfloat) w : 0.0f;
}

/* Moves every disparity towards none (128) by the factor: 0 clears the map, 1 keeps it. */
JNIEXPORT void JNICALL
Java_com_welterex_androidsdk_video_JniUtils_decayDisparityMap(JNIEnv *env, jclass clazz, jobject disparityMap,
                                                              jfloat decayFactor) {
    map_channels(env, disparityMap, decay, decayFactor);
}

/* Adds the second map's disparities to the first's, in the first. */
JNIEXPORT void JNICALL
Java_com_welterex_androidsdk_video_JniUtils_addDisparityMaps(JNIEnv *env, jclass clazz, jobject firstDisparityMap,
                                                             jobject secondDisparityMap) {
    int w1, h1, w2, h2;
    jint *a = bitmap_read(env, firstDisparityMap, &w1, &h1);
    jint *b = bitmap_read(env, secondDisparityMap, &w2, &h2);
    int w = w1 < w2 ? w1 : w2, h = h1 < h2 ? h1 : h2;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            jint p = a[y * w1 + x], q = b[y * w2 + x];
            a[y * w1 + x] = argb_pack((p >> 24) & 0xff, clamp255(argb_red(p) + argb_red(q) - 128),
                                      clamp255(argb_green(p) + argb_green(q) - 128),
                                      clamp255(argb_blue(p) + argb_blue(q) - 128));
        }
    }
    bitmap_write(env, firstDisparityMap, a, w1, h1);
    free(a);
    free(b);
}
