/*
 * Multiview photo natives of NativeMultiviewLibImpl and MultiviewSynthesizer2.
 *
 * A disparity map is a grey bitmap: level 0..255 of its red channel is a disparity d of 0..1,
 * larger meaning nearer. Gain g and convergence c of a MultiviewImage make it a shift: the view at
 * location x shows a pixel moved by -x * g * (d - c) percent of the width. Views are located in
 * view spacings from the primary view, x to the right and y downwards.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include "bitmaps.h"

#define DEFAULT_GAIN 1.3f    /* the synthesizer's gain, for images with no measured one */
#define WORK_SIZE 320        /* longer side of the images that block matching runs on */
#define BLOCK_RADIUS 3       /* block matching compares (2 * BLOCK_RADIUS + 1)^2 pixels */
#define SEARCH_FRACTION 6    /* block matching searches 1/SEARCH_FRACTION of the side */
#define MIN_TEXTURE 0.02f    /* mean gradient along the baseline a block needs to be trusted */
#define RANGE_PERCENTILE 2   /* percent of block matching shifts at either end taken as outliers */

#define BITMAP "Landroid/graphics/Bitmap;"
#define FLOAT_OBJ "Ljava/lang/Float;"
#define SOURCE "Lcom/welterex/androidsdk/photoformat/DisparitySource;"

/* ---- Java access: MultiviewImage and ViewPoint through their getters and setters ---- */

static jobject get_object(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jobject r = (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, c, name, sig));
    (*env)->DeleteLocalRef(env, c);
    return r;
}

static void set_object(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value) {
    jclass c = (*env)->GetObjectClass(env, obj);
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, c, name, sig), value);
    (*env)->DeleteLocalRef(env, c);
}

static jobject view_list(JNIEnv *env, jobject image) {
    return get_object(env, image, "getViewPoints", "()Ljava/util/List;");
}

static int list_size(JNIEnv *env, jobject list) {
    jclass c = (*env)->FindClass(env, "java/util/List");
    return (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, c, "size", "()I"));
}

static jobject list_get(JNIEnv *env, jobject list, int i) {
    jclass c = (*env)->FindClass(env, "java/util/List");
    return (*env)->CallObjectMethod(env, list, (*env)->GetMethodID(env, c, "get", "(I)Ljava/lang/Object;"), i);
}

static void list_add(JNIEnv *env, jobject list, jobject item) {
    jclass c = (*env)->FindClass(env, "java/util/List");
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, c, "add", "(Ljava/lang/Object;)Z"), item);
}

/* Reads a Float property into *out; returns 0, leaving *out, when it is null. */
static int get_float(JNIEnv *env, jobject obj, const char *getter, float *out) {
    jobject f = get_object(env, obj, getter, "()" FLOAT_OBJ);
    if (f == NULL) return 0;
    jclass c = (*env)->GetObjectClass(env, f);
    *out = (*env)->CallFloatMethod(env, f, (*env)->GetMethodID(env, c, "floatValue", "()F"));
    return 1;
}

static void set_float(JNIEnv *env, jobject obj, const char *setter, float value) {
    jclass c = (*env)->FindClass(env, "java/lang/Float");
    jobject f = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(
            env, c, "valueOf", "(F)" FLOAT_OBJ), value);
    set_object(env, obj, setter, "(" FLOAT_OBJ ")V", f);
}

static void view_location(JNIEnv *env, jobject view, float *x, float *y) {
    jobject p = get_object(env, view, "getLocation", "()Landroid/graphics/PointF;");
    jclass c = (*env)->GetObjectClass(env, p);
    *x = (*env)->GetFloatField(env, p, (*env)->GetFieldID(env, c, "x", "F"));
    *y = (*env)->GetFloatField(env, p, (*env)->GetFieldID(env, c, "y", "F"));
}

/* ---- Pixels ---- */

static int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

/* The bitmap's pixels, sampled (nearest) to w x h; malloc'ed. */
static jint *read_sampled(JNIEnv *env, jobject bitmap, int w, int h) {
    int bw, bh;
    jint *px = bitmap_read(env, bitmap, &bw, &bh);
    if (bw == w && bh == h) return px;
    jint *out = malloc(sizeof(jint) * (size_t) w * h);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            out[y * w + x] = px[(long) y * bh / h * bw + (long) x * bw / w];
    free(px);
    return out;
}

/* A disparity map as values 0..1, sampled to w x h; malloc'ed. */
static float *read_disparity(JNIEnv *env, jobject bitmap, int w, int h) {
    jint *px = read_sampled(env, bitmap, w, h);
    float *d = malloc(sizeof(float) * (size_t) w * h);
    for (int i = 0; i < w * h; i++) d[i] = argb_red(px[i]) / 255.0f;
    free(px);
    return d;
}

static jobject disparity_bitmap(JNIEnv *env, const float *d, int w, int h) {
    jint *px = malloc(sizeof(jint) * (size_t) w * h);
    for (int i = 0; i < w * h; i++) {
        int v = clamp255(d[i] * 255.0f);
        px[i] = argb_pack(255, v, v, v);
    }
    jobject bitmap = bitmap_create(env, px, w, h);
    free(px);
    return bitmap;
}

/* Locations 0..1 evenly spaced, so the views span the baseline of a stereo pair. */
static void evenly_spaced(float *out, int n) {
    for (int i = 0; i < n; i++) out[i] = n > 1 ? (float) i / (float) (n - 1) : 0.0f;
}

/* ---- View synthesis ---- */

/*
 * Renders a view `offset` view spacings from a source view. The disparity is forward-mapped first,
 * nearer pixels winning and holes taking their farther row neighbour; each pixel is then fetched
 * from the source, interpolated along the row.
 */
static void warp(const jint *src, const float *disp, int w, int h, float offset, float gain,
                 float convergence, jint *out, float *out_disp) {
    float scale = -offset * gain * (float) w / 100.0f;
    for (int i = 0; i < w * h; i++) out_disp[i] = -1.0f;
    for (int y = 0; y < h; y++) {
        const float *row = disp + (long) y * w;
        float *orow = out_disp + (long) y * w;
        for (int x = 0; x < w; x++) {
            float tx = (float) x + scale * (row[x] - convergence);
            for (int t = (int) floorf(tx); t <= (int) ceilf(tx); t++)
                if (t >= 0 && t < w && row[x] > orow[t]) orow[t] = row[x];
        }
        for (int x = 0; x < w; x++) {
            if (orow[x] >= 0.0f) continue;
            float left = -1.0f, right = -1.0f;
            for (int l = x - 1; l >= 0; l--) if (orow[l] >= 0.0f) { left = orow[l]; break; }
            for (int r = x + 1; r < w; r++) if (orow[r] >= 0.0f) { right = orow[r]; break; }
            if (left < 0.0f) orow[x] = right < 0.0f ? convergence : right;
            else orow[x] = right < 0.0f || left < right ? left : right;
        }
        const jint *srow = src + (long) y * w;
        for (int x = 0; x < w; x++) {
            float sx = (float) x - scale * (orow[x] - convergence);
            if (sx < 0.0f) sx = 0.0f;
            if (sx > (float) (w - 1)) sx = (float) (w - 1);
            int x0 = (int) sx, x1 = x0 + 1 < w ? x0 + 1 : x0;
            float f = sx - (float) x0;
            jint a = srow[x0], b = srow[x1];
            int ch[4];
            for (int k = 0; k < 4; k++) {
                int shift = 24 - 8 * k;
                float va = (float) ((a >> shift) & 0xff), vb = (float) ((b >> shift) & 0xff);
                ch[k] = clamp255(va + f * (vb - va));
            }
            out[(long) y * w + x] = argb_pack(ch[0], ch[1], ch[2], ch[3]);
        }
    }
}

JNIEXPORT jobject JNICALL
Java_com_welterex_androidsdk_sbs_NativeMultiviewLibImpl_process(JNIEnv *env, jobject thiz, jobject images,
                                                                 jint numViews, jfloat gain, jfloat convergence) {
    jobject list = view_list(env, images);
    int n = list_size(env, list);
    jobject primary = list_get(env, list, 0);
    /* The views' shifts are the image's own; the arguments stand in where it has none. */
    get_float(env, images, "getGain", &gain);
    get_float(env, images, "getConvergence", &convergence);
    jobject albedo = get_object(env, primary, "getAlbedo", "()" BITMAP);
    int w = bitmap_width(env, albedo), h = bitmap_height(env, albedo);

    jint **src = malloc(sizeof(jint *) * n);
    float **disp = malloc(sizeof(float *) * n);
    float *lx = malloc(sizeof(float) * n), *ly = malloc(sizeof(float) * n);
    for (int j = 0; j < n; j++) {
        (*env)->PushLocalFrame(env, 16);
        jobject view = list_get(env, list, j);
        src[j] = read_sampled(env, get_object(env, view, "getAlbedo", "()" BITMAP), w, h);
        disp[j] = read_disparity(env, get_object(env, view, "getDisparity", "()" BITMAP), w, h);
        view_location(env, view, &lx[j], &ly[j]);
        (*env)->PopLocalFrame(env, NULL);
    }

    jclass image_class = (*env)->GetObjectClass(env, images);
    jobject result = (*env)->NewObject(env, image_class, (*env)->GetMethodID(env, image_class, "<init>", "()V"));
    set_object(env, result, "setDisparitySource", "(" SOURCE ")V",
               get_object(env, images, "getDisparitySource", "()" SOURCE));
    jobject out_list = view_list(env, result);
    jclass view_class = (*env)->GetObjectClass(env, primary);
    jmethodID view_init = (*env)->GetMethodID(env, view_class, "<init>", "(" BITMAP BITMAP "FF)V");

    float *locations = malloc(sizeof(float) * (numViews > 0 ? numViews : 1));
    evenly_spaced(locations, numViews);
    jint *out = malloc(sizeof(jint) * (size_t) w * h);
    float *out_disp = malloc(sizeof(float) * (size_t) w * h);
    for (int i = 0; i < numViews; i++) {
        /* Each view is rendered from the nearest source view. */
        int best = 0;
        float best_dist = INFINITY;
        for (int j = 0; j < n; j++) {
            float dist = hypotf(locations[i] - lx[j], ly[j]);
            if (dist < best_dist) { best_dist = dist; best = j; }
        }
        warp(src[best], disp[best], w, h, locations[i] - lx[best], gain, convergence, out, out_disp);
        (*env)->PushLocalFrame(env, 16);
        jobject view = (*env)->NewObject(env, view_class, view_init, bitmap_create(env, out, w, h),
                                         disparity_bitmap(env, out_disp, w, h), locations[i], 0.0f);
        list_add(env, out_list, view);
        (*env)->PopLocalFrame(env, NULL);
    }

    for (int j = 0; j < n; j++) { free(src[j]); free(disp[j]); }
    free(src); free(disp); free(lx); free(ly); free(locations); free(out); free(out_disp);
    return result;
}

/* ---- Tiling, ranges and view patterns ---- */

JNIEXPORT jobject JNICALL
Java_com_welterex_androidsdk_sbs_NativeMultiviewLibImpl_toTiledBitmap(JNIEnv *env, jobject thiz, jobject images) {
    jobject list = view_list(env, images);
    int n = list_size(env, list);
    /* As many rows as fit evenly up to the square root: 4 views make 2x2, 8 make 4x2, 9 make 3x3. */
    int rows = (int) sqrt((double) n);
    while (rows > 1 && n % rows != 0) rows--;
    int cols = n / rows;
    jobject first = get_object(env, list_get(env, list, 0), "getAlbedo", "()" BITMAP);
    int w = bitmap_width(env, first), h = bitmap_height(env, first);
    int tw = w * cols;
    jint *tiled = malloc(sizeof(jint) * (size_t) tw * h * rows);
    for (int k = 0; k < n; k++) {
        int vw, vh;
        (*env)->PushLocalFrame(env, 16);
        jint *px = bitmap_read(env, get_object(env, list_get(env, list, k), "getAlbedo", "()" BITMAP), &vw, &vh);
        int ox = (k % cols) * w, oy = (k / cols) * h;
        for (int y = 0; y < h; y++)
            memcpy(tiled + (long) (oy + y) * tw + ox, px + (long) y * w, sizeof(jint) * (size_t) w);
        free(px);
        (*env)->PopLocalFrame(env, NULL);
    }
    jobject bitmap = bitmap_create(env, tiled, tw, h * rows);
    free(tiled);
    return bitmap;
}

/* The least and greatest gain * (d - convergence) over every view's disparity (gain 1 and
 * convergence 0 when unknown), i.e. the shifts per view spacing in percent of the width. */
JNIEXPORT jfloatArray JNICALL
Java_com_welterex_androidsdk_sbs_NativeMultiviewLibImpl_getDisparityMinMax(JNIEnv *env, jobject thiz, jobject images) {
    float gain = 1.0f, convergence = 0.0f;
    get_float(env, images, "getGain", &gain);
    get_float(env, images, "getConvergence", &convergence);
    float range[2] = {INFINITY, -INFINITY};
    jobject list = view_list(env, images);
    int n = list_size(env, list);
    for (int k = 0; k < n; k++) {
        (*env)->PushLocalFrame(env, 16);
        jobject bitmap = get_object(env, list_get(env, list, k), "getDisparity", "()" BITMAP);
        int w = 0, h = 0;
        jint *px = bitmap != NULL ? bitmap_read(env, bitmap, &w, &h) : NULL;
        for (int i = 0; i < w * h; i++) {
            float v = gain * (argb_red(px[i]) / 255.0f - convergence);
            if (v < range[0]) range[0] = v;
            if (v > range[1]) range[1] = v;
        }
        free(px);
        (*env)->PopLocalFrame(env, NULL);
    }
    if (range[0] > range[1]) range[0] = range[1] = 0.0f;
    jfloatArray result = (*env)->NewFloatArray(env, 2);
    (*env)->SetFloatArrayRegion(env, result, 0, 2, range);
    return result;
}

JNIEXPORT void JNICALL
Java_com_welterex_androidsdk_sbs_NativeMultiviewLibImpl_getEvenlySpacedViewpointPatternFixedFov(
        JNIEnv *env, jobject thiz, jfloatArray viewpointArrangement) {
    int n = (*env)->GetArrayLength(env, viewpointArrangement);
    float *locations = malloc(sizeof(float) * (n > 0 ? n : 1));
    evenly_spaced(locations, n);
    (*env)->SetFloatArrayRegion(env, viewpointArrangement, 0, n, locations);
    free(locations);
}

/* ---- Stereo disparity ---- */

typedef struct {
    int w, h;     /* working size */
    float *luma;  /* 0..1 */
} gray;

/* The luma of the bitmap sampled to ow x oh, box-averaged down to at most WORK_SIZE on its longer side. */
static gray read_gray(JNIEnv *env, jobject bitmap, int ow, int oh) {
    jint *px = read_sampled(env, bitmap, ow, oh);
    int longer = ow > oh ? ow : oh;
    int f = longer > WORK_SIZE ? (longer + WORK_SIZE - 1) / WORK_SIZE : 1;
    gray g = {ow / f > 0 ? ow / f : 1, oh / f > 0 ? oh / f : 1, NULL};
    int fx = ow < f ? ow : f, fy = oh < f ? oh : f;
    g.luma = calloc((size_t) g.w * g.h, sizeof(float));
    for (int y = 0; y < g.h * fy; y++)
        for (int x = 0; x < g.w * fx; x++) {
            jint p = px[(long) y * ow + x];
            g.luma[(y / fy) * g.w + x / fx] += (0.299f * argb_red(p) + 0.587f * argb_green(p)
                                                + 0.114f * argb_blue(p)) / (255.0f * fx * fy);
        }
    free(px);
    return g;
}

/* Replaces v (w x h) by its mean over blocks of BLOCK_RADIUS, cut at the borders. */
static void box_mean(float *v, double *integral, int w, int h) {
    int stride = w + 1;
    for (int x = 0; x <= w; x++) integral[x] = 0.0;
    for (int y = 0; y < h; y++) {
        double row = 0.0;
        integral[(y + 1) * stride] = 0.0;
        for (int x = 0; x < w; x++) {
            row += v[y * w + x];
            integral[(y + 1) * stride + x + 1] = integral[y * stride + x + 1] + row;
        }
    }
    for (int y = 0; y < h; y++) {
        int y0 = y - BLOCK_RADIUS < 0 ? 0 : y - BLOCK_RADIUS, y1 = y + BLOCK_RADIUS + 1 > h ? h : y + BLOCK_RADIUS + 1;
        for (int x = 0; x < w; x++) {
            int x0 = x - BLOCK_RADIUS < 0 ? 0 : x - BLOCK_RADIUS, x1 = x + BLOCK_RADIUS + 1 > w ? w : x + BLOCK_RADIUS + 1;
            double sum = integral[y1 * stride + x1] - integral[y0 * stride + x1]
                         - integral[y1 * stride + x0] + integral[y0 * stride + x0];
            v[y * w + x] = (float) (sum / ((y1 - y0) * (x1 - x0)));
        }
    }
}

/*
 * For each pixel p of a, the shift D (working pixels, positive for near points) at which its block
 * best matches b at p - D * (dx, dy), the baseline direction from a's camera to b's. Smaller shifts
 * win ties.
 */
static float *block_match(const gray *a, const gray *b, int dx, int dy) {
    int w = a->w, h = a->h;
    int range = (dx ? w : h) / SEARCH_FRACTION;
    float *shift = calloc((size_t) w * h, sizeof(float));
    float *best = malloc(sizeof(float) * (size_t) w * h);
    float *cost = malloc(sizeof(float) * (size_t) w * h);
    double *integral = malloc(sizeof(double) * (size_t) (w + 1) * (h + 1));
    for (int i = 0; i < w * h; i++) best[i] = INFINITY;
    for (int step = 0; step <= 2 * range; step++) {
        int k = step % 2 ? (step + 1) / 2 : -step / 2;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int qx = clampi(x - k * dx, 0, w - 1), qy = clampi(y - k * dy, 0, h - 1);
                cost[y * w + x] = fabsf(a->luma[y * w + x] - b->luma[qy * w + qx]);
            }
        box_mean(cost, integral, w, h);
        for (int i = 0; i < w * h; i++)
            if (cost[i] < best[i]) { best[i] = cost[i]; shift[i] = (float) k; }
    }
    free(best); free(cost); free(integral);
    return shift;
}

static int compare_floats(const void *a, const void *b) {
    float x = *(const float *) a, y = *(const float *) b;
    return (x > y) - (x < y);
}

/* Unit step along the baseline from the primary view to the secondary one. */
static void baseline(JNIEnv *env, jobject primary, jobject secondary, int *dx, int *dy) {
    float px, py, sx, sy;
    view_location(env, primary, &px, &py);
    view_location(env, secondary, &sx, &sy);
    if (fabsf(sx - px) >= fabsf(sy - py)) { *dx = sx - px >= 0 ? 1 : -1; *dy = 0; }
    else { *dx = 0; *dy = sy - py >= 0 ? 1 : -1; }
}

/*
 * Fits shift = gain * (d - convergence) over the blocks of the primary view with texture along
 * the baseline (over all of them when too few have), shift in percent of the width.
 */
static void fit_gain_convergence(const gray *g, const float *d, const float *shift, int dx, int dy,
                                 float *gain, float *convergence) {
    int w = g->w, h = g->h, n = 0;
    float *texture = malloc(sizeof(float) * (size_t) w * h);
    double *integral = malloc(sizeof(double) * (size_t) (w + 1) * (h + 1));
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            texture[y * w + x] = fabsf(g->luma[clampi(y + dy, 0, h - 1) * w + clampi(x + dx, 0, w - 1)]
                                       - g->luma[y * w + x]);
    box_mean(texture, integral, w, h);
    for (int i = 0; i < w * h; i++) n += texture[i] >= MIN_TEXTURE;
    double sd = 0, ss = 0, sdd = 0, sds = 0, m = 0;
    for (int i = 0; i < w * h; i++) {
        if (n >= 16 && texture[i] < MIN_TEXTURE) continue;
        double s = shift[i] * 100.0 / w;
        sd += d[i]; ss += s; sdd += (double) d[i] * d[i]; sds += d[i] * s; m++;
    }
    double var = m * sdd - sd * sd, a = var > 1e-9 ? (m * sds - sd * ss) / var : 0.0;
    if (fabs(a) > 1e-6) {
        /* shift = a * d + b0 = a * (d + b0 / a) */
        *gain = (float) a;
        *convergence = (float) (-(ss / m - a * sd / m) / a);
    } else {
        /* No usable slope: keep the map's scale and match the mean shift. */
        *gain = 1.0f;
        *convergence = (float) ((sd - ss) / m);
    }
    free(texture); free(integral);
}

JNIEXPORT void JNICALL
Java_com_welterex_androidsdk_sbs_NativeMultiviewLibImpl_populateDisparityInfo(
        JNIEnv *env, jobject thiz, jobject images, jboolean completeGainAndConvergenceValues) {
    jobject list = view_list(env, images);
    jobject primary = list_get(env, list, 0), secondary = list_get(env, list, 1);
    float gain, convergence;
    int has_gain = get_float(env, images, "getGain", &gain);
    int has_convergence = get_float(env, images, "getConvergence", &convergence);
    jobject disparity = get_object(env, primary, "getDisparity", "()" BITMAP);
    if (completeGainAndConvergenceValues && ((has_gain && has_convergence) || disparity == NULL)) return;

    int dx, dy;
    baseline(env, primary, secondary, &dx, &dy);
    jobject albedo = get_object(env, primary, "getAlbedo", "()" BITMAP);
    int ow = bitmap_width(env, albedo), oh = bitmap_height(env, albedo);
    gray a = read_gray(env, albedo, ow, oh);
    gray b = read_gray(env, get_object(env, secondary, "getAlbedo", "()" BITMAP), ow, oh);
    int w = a.w, h = a.h;
    float *shift = block_match(&a, &b, dx, dy);

    if (!completeGainAndConvergenceValues) {
        /* Both maps from block matching, scaled to 0..1 over their common range without the
         * outlying RANGE_PERCENTILE percent at either end, which are clamped; all 0 when flat. */
        long n = (long) w * h;
        float *maps[2] = {shift, block_match(&b, &a, -dx, -dy)};
        jobject views[2] = {primary, secondary};
        float *sorted = malloc(sizeof(float) * 2 * (size_t) n);
        for (int m = 0; m < 2; m++)
            for (long i = 0; i < n; i++) sorted[m * n + i] = maps[m][i] *= 100.0f / w;
        qsort(sorted, 2 * (size_t) n, sizeof(float), compare_floats);
        float lo = sorted[2 * n * RANGE_PERCENTILE / 100];
        float hi = sorted[2 * n * (100 - RANGE_PERCENTILE) / 100 - 1];
        free(sorted);
        int flat = !(hi - lo > 1e-6f);
        gain = flat ? 1.0f : hi - lo;
        convergence = -lo / gain;
        for (int m = 0; m < 2; m++) {
            for (long i = 0; i < n; i++) maps[m][i] = flat ? 0.0f : fminf(1.0f, fmaxf(0.0f, (maps[m][i] - lo) / gain));
            set_object(env, views[m], "setDisparity", "(" BITMAP ")V", disparity_bitmap(env, maps[m], w, h));
        }
        set_float(env, images, "setGain", gain);
        set_float(env, images, "setConvergence", convergence);
        free(maps[1]);
    } else {
        float fitted_gain, fitted_convergence;
        float *d = read_disparity(env, disparity, w, h);
        fit_gain_convergence(&a, d, shift, dx, dy, &fitted_gain, &fitted_convergence);
        if (!has_gain) set_float(env, images, "setGain", fitted_gain);
        if (!has_convergence) set_float(env, images, "setConvergence", fitted_convergence);
        free(d);
    }
    free(shift); free(a.luma); free(b.luma);
}

/*
 * Makes the primary view's disparity from its single-image depth, scaled to 0..1, when it has none,
 * and completes a missing gain (DEFAULT_GAIN) and convergence (the mean disparity, so the middle
 * of the scene stays in the screen plane).
 */
JNIEXPORT void JNICALL
Java_com_welterex_androidsdk_sbs_NativeMultiviewLibImpl_nativePopulateMonoDisparityInfo(
        JNIEnv *env, jobject thiz, jobject images) {
    jobject primary = list_get(env, view_list(env, images), 0);
    jobject disparity = get_object(env, primary, "getDisparity", "()" BITMAP);
    jobject mono = get_object(env, primary, "getMonoDisparity", "()" BITMAP);
    if (disparity == NULL && mono != NULL) {
        int w = bitmap_width(env, mono), h = bitmap_height(env, mono);
        float *d = read_disparity(env, mono, w, h);
        float lo = INFINITY, hi = -INFINITY;
        for (int i = 0; i < w * h; i++) { lo = fminf(lo, d[i]); hi = fmaxf(hi, d[i]); }
        for (int i = 0; i < w * h; i++) d[i] = hi > lo ? (d[i] - lo) / (hi - lo) : 0.0f;
        disparity = disparity_bitmap(env, d, w, h);
        set_object(env, primary, "setDisparity", "(" BITMAP ")V", disparity);
        free(d);
    }
    float value;
    if (!get_float(env, images, "getGain", &value)) set_float(env, images, "setGain", DEFAULT_GAIN);
    if (!get_float(env, images, "getConvergence", &value)) {
        double sum = 0.0;
        int w = 1, h = 1;
        if (disparity != NULL) {
            jint *px = bitmap_read(env, disparity, &w, &h);
            for (int i = 0; i < w * h; i++) sum += argb_red(px[i]) / 255.0;
            free(px);
        }
        set_float(env, images, "setConvergence", (float) (sum / (w * h)));
    }
}

/* Crashes the process on purpose, to try native crash reporting. */
JNIEXPORT void JNICALL
Java_com_welterex_androidsdk_sbs_MultiviewSynthesizer2_nativeCrash(JNIEnv *env, jobject thiz) {
    abort();
}
