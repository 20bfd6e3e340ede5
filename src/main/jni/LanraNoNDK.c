/*
 * LanraNoNDK: native pixel effects for jp.co.lanrano.android.app.quick.GraffitiView
 * (masked box blur, blur overlay, square/centre/triangle/honeycomb mosaics, eraser).
 *
 * Pixels are moved with Bitmap.copyPixelsToBuffer / copyPixelsFromBuffer through direct
 * ByteBuffers (no libjnigraphics), so it also runs on the JVM under Robolectric.
 * Buffers are premultiplied RGBA, 4 bytes per pixel, alpha at byte 3. A pixel is masked
 * where the mask's alpha is above 0.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MASKED(m, i) ((m)[(i) * 4 + 3] != 0)

/* ---- pixel functions (plain buffers, no JNI) ---- */

/* Where masked, dst = src box-blurred with radius r (clipped at edges), alpha 255; else 0. */
static int blur_rgba(const uint8_t *src, const uint8_t *mask, uint8_t *dst, int w, int h, int r)
{
    uint8_t *tmp = malloc((size_t)w * h * 4);
    int x, y, c;
    if (!tmp) return 0;
    if (r < 0) r = 0;
    for (y = 0; y < h; y++) {                  /* horizontal pass: src -> tmp */
        const uint8_t *s = src + (size_t)y * w * 4;
        uint8_t *t = tmp + (size_t)y * w * 4;
        for (c = 0; c < 4; c++) {
            unsigned sum = 0, cnt = 0;
            for (x = 0; x <= r && x < w; x++) { sum += s[x * 4 + c]; cnt++; }
            for (x = 0; x < w; x++) {
                t[x * 4 + c] = (uint8_t)((sum + cnt / 2) / cnt);
                if (x + r + 1 < w) { sum += s[(x + r + 1) * 4 + c]; cnt++; }
                if (x - r >= 0) { sum -= s[(x - r) * 4 + c]; cnt--; }
            }
        }
    }
    for (x = 0; x < w; x++) {                  /* vertical pass: tmp -> dst */
        for (c = 0; c < 3; c++) {
            unsigned sum = 0, cnt = 0;
            for (y = 0; y <= r && y < h; y++) { sum += tmp[((size_t)y * w + x) * 4 + c]; cnt++; }
            for (y = 0; y < h; y++) {
                size_t i = (size_t)y * w + x;
                dst[i * 4 + c] = MASKED(mask, i) ? (uint8_t)((sum + cnt / 2) / cnt) : 0;
                if (y + r + 1 < h) { sum += tmp[(i + (size_t)(r + 1) * w) * 4 + c]; cnt++; }
                if (y - r >= 0) { sum -= tmp[(i - (size_t)r * w) * 4 + c]; cnt--; }
            }
        }
        for (y = 0; y < h; y++) {
            size_t i = (size_t)y * w + x;
            dst[i * 4 + 3] = MASKED(mask, i) ? 255 : 0;
        }
    }
    free(tmp);
    return 1;
}

/* Premultiplied src-over: dst = src + dst*(255-srcA)/255; fully transparent src leaves dst. */
static void put_blur_rgba(const uint8_t *src, uint8_t *dst, size_t n)
{
    size_t i;
    int c;
    for (i = 0; i < n * 4; i += 4) {
        unsigned a = src[i + 3];
        if (a == 0) continue;
        for (c = 0; c < 4; c++) {
            unsigned v = src[i + c] + (dst[i + c] * (255 - a) + 127) / 255;
            dst[i + c] = (uint8_t)(v > 255 ? 255 : v);
        }
    }
}

/* Cell shapes for mosaic_cells. */
enum { CELL_SQUARE, CELL_TRIANGLE, CELL_HONEYCOMB };

/* Cell index of every pixel; returns the number of cells, or 0 on failure. */
static size_t cell_ids(int kind, int w, int h, int b, int *id)
{
    int x, y, cols = (w + b - 1) / b, rows = (h + b - 1) / b;
    if (kind == CELL_HONEYCOMB) {
        /* Pointy-topped hexagons b across: rows dy apart, odd rows shifted by b/2,
         * each pixel goes to the nearest centre (those lie in row r0 or r0+1). */
        double dy = b * 0.86602540378443865;
        int hcols = w / b + 3, hrows = (int)(h / dy) + 3;
        for (y = 0; y < h; y++) {
            int r0 = (int)(y / dy);
            for (x = 0; x < w; x++) {
                double best = 1e300;
                int r;
                for (r = r0; r <= r0 + 1; r++) {
                    double off = (r & 1) ? b / 2.0 : 0.0;
                    int c = (int)((x - off) / b + 0.5);   /* >= 0, so this rounds */
                    double ex = x - (c * (double)b + off), ey = y - r * dy;
                    if (ex * ex + ey * ey < best) {
                        best = ex * ex + ey * ey;
                        id[(size_t)y * w + x] = r * hcols + c + 1;
                    }
                }
            }
        }
        return (size_t)hcols * hrows;
    }
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            int cell = (y / b) * cols + x / b;
            id[(size_t)y * w + x] = kind == CELL_SQUARE ? cell
                : cell * 2 + (x % b > y % b);    /* triangle: split on the main diagonal */
        }
    return (size_t)cols * rows * (kind == CELL_SQUARE ? 1 : 2);
}

/* Where masked, dst = mean of src over the pixel's cell; else 0. */
static int mosaic_cells(int kind, const uint8_t *src, const uint8_t *mask, uint8_t *dst,
                        int w, int h, int b)
{
    size_t n = (size_t)w * h, i, ncells;
    int *id = malloc(n * sizeof(int));
    uint64_t *sum = NULL;
    int c;
    if (b < 1) b = 1;
    if (!id) return 0;
    ncells = cell_ids(kind, w, h, b, id);
    sum = calloc(ncells * 5, sizeof(uint64_t));  /* R,G,B,A,count per cell */
    if (!sum) { free(id); return 0; }
    for (i = 0; i < n; i++) {
        uint64_t *s = sum + (size_t)id[i] * 5;
        for (c = 0; c < 4; c++) s[c] += src[i * 4 + c];
        s[4]++;
    }
    for (i = 0; i < n; i++) {
        const uint64_t *s = sum + (size_t)id[i] * 5;
        for (c = 0; c < 4; c++)
            dst[i * 4 + c] = MASKED(mask, i) ? (uint8_t)((s[c] + s[4] / 2) / s[4]) : 0;
    }
    free(sum);
    free(id);
    return 1;
}

/* Where masked, dst = src at the centre of the pixel's square cell (clamped); else 0. */
static void mosaic_center(const uint8_t *src, const uint8_t *mask, uint8_t *dst, int w, int h, int b)
{
    int x, y;
    if (b < 1) b = 1;
    for (y = 0; y < h; y++) {
        int cy = (y / b) * b + b / 2;
        if (cy > h - 1) cy = h - 1;
        for (x = 0; x < w; x++) {
            size_t i = (size_t)y * w + x;
            int cx = (x / b) * b + b / 2;
            if (cx > w - 1) cx = w - 1;
            if (MASKED(mask, i)) memcpy(dst + i * 4, src + ((size_t)cy * w + cx) * 4, 4);
            else memset(dst + i * 4, 0, 4);
        }
    }
}

/* Where masked, src = saved. */
static void eraser_rgba(uint8_t *src, const uint8_t *mask, const uint8_t *saved, size_t n)
{
    size_t i;
    for (i = 0; i < n; i++)
        if (MASKED(mask, i)) memcpy(src + i * 4, saved + i * 4, 4);
}

/* ---- JNI plumbing: pixels in and out through direct ByteBuffers ---- */

static void throw_oom(JNIEnv *env)
{
    jclass c = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
    if (c) (*env)->ThrowNew(env, c, "LanraNoNDK: out of memory");
}

static int call_int(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "()I");
    int v = m ? (*env)->CallIntMethod(env, obj, m) : 0;
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

/* Calls bmp.<name>(ByteBuffer over buf); returns 0 if a Java exception is pending. */
static int transfer(JNIEnv *env, jobject bmp, const char *name, uint8_t *buf, size_t n)
{
    jobject bb = (*env)->NewDirectByteBuffer(env, buf, (jlong)(n * 4));
    jclass cls;
    jmethodID m;
    if (!bb) return 0;
    cls = (*env)->GetObjectClass(env, bmp);
    m = (*env)->GetMethodID(env, cls, name, "(Ljava/nio/Buffer;)V");
    if (m) (*env)->CallVoidMethod(env, bmp, m, bb);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, bb);
    return !(*env)->ExceptionCheck(env);
}

/* Size of bmp in pixels (0 on error), stored in *w and *h. */
static size_t bitmap_size(JNIEnv *env, jobject bmp, int *w, int *h)
{
    *w = call_int(env, bmp, "getWidth");
    if ((*env)->ExceptionCheck(env)) return 0;
    *h = call_int(env, bmp, "getHeight");
    if ((*env)->ExceptionCheck(env) || *w <= 0 || *h <= 0) return 0;
    return (size_t)*w * *h;
}

/* malloc'd copy of bmp's pixels, or NULL (with a Java exception pending). */
static uint8_t *read_pixels(JNIEnv *env, jobject bmp, size_t n)
{
    uint8_t *p = calloc(n, 4);
    if (!p) { throw_oom(env); return NULL; }
    if (!transfer(env, bmp, "copyPixelsToBuffer", p, n)) { free(p); return NULL; }
    return p;
}

enum { FX_BLUR, FX_MOSAIC, FX_MOSAIC2, FX_TRIANGLE, FX_HONEYCOMB };

/* Reads src and mask, computes the effect into a new buffer and writes it to dst. */
static void run_effect(JNIEnv *env, jobject src, jobject mask, jobject dst, int fx, int arg)
{
    int w, h, ok = 1;
    size_t n = bitmap_size(env, src, &w, &h);
    uint8_t *s, *m = NULL, *d = NULL;
    if (!n) return;
    s = read_pixels(env, src, n);
    if (s) m = read_pixels(env, mask, n);
    if (m) { d = malloc(n * 4); if (!d) throw_oom(env); }
    if (d) {
        switch (fx) {
        case FX_BLUR:      ok = blur_rgba(s, m, d, w, h, arg); break;
        case FX_MOSAIC:    ok = mosaic_cells(CELL_SQUARE, s, m, d, w, h, arg); break;
        case FX_MOSAIC2:   mosaic_center(s, m, d, w, h, arg); break;
        case FX_TRIANGLE:  ok = mosaic_cells(CELL_TRIANGLE, s, m, d, w, h, arg); break;
        case FX_HONEYCOMB: ok = mosaic_cells(CELL_HONEYCOMB, s, m, d, w, h, arg); break;
        }
        if (ok) transfer(env, dst, "copyPixelsFromBuffer", d, n);
        else throw_oom(env);
    }
    free(s);
    free(m);
    free(d);
}

JNIEXPORT void JNICALL Java_jp_co_lanrano_android_app_quick_GraffitiView_nativeLanraNo(
    JNIEnv *env, jobject self, jobject src, jobject mask, jobject dst, jint radius)
{
    (void)self;
    run_effect(env, src, mask, dst, FX_BLUR, radius);
}

JNIEXPORT void JNICALL Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePointMosaic(
    JNIEnv *env, jobject self, jobject src, jobject mask, jobject dst, jint blockSize)
{
    (void)self;
    run_effect(env, src, mask, dst, FX_MOSAIC, blockSize);
}

JNIEXPORT void JNICALL Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePointMosaic2(
    JNIEnv *env, jobject self, jobject src, jobject mask, jobject dst, jint blockSize)
{
    (void)self;
    run_effect(env, src, mask, dst, FX_MOSAIC2, blockSize);
}

JNIEXPORT void JNICALL Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePointMosaicTriangle(
    JNIEnv *env, jobject self, jobject src, jobject mask, jobject dst, jint blockSize)
{
    (void)self;
    run_effect(env, src, mask, dst, FX_TRIANGLE, blockSize);
}

JNIEXPORT void JNICALL Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePointMosaicHoneycomb(
    JNIEnv *env, jobject self, jobject src, jobject mask, jobject dst, jint blockSize)
{
    (void)self;
    run_effect(env, src, mask, dst, FX_HONEYCOMB, blockSize);
}

JNIEXPORT void JNICALL Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePutBlurImg(
    JNIEnv *env, jobject self, jobject src, jobject dst)
{
    int w, h;
    size_t n = bitmap_size(env, src, &w, &h);
    uint8_t *s, *d = NULL;
    (void)self;
    if (!n) return;
    s = read_pixels(env, src, n);
    if (s) d = read_pixels(env, dst, n);
    if (d) {
        put_blur_rgba(s, d, n);
        transfer(env, dst, "copyPixelsFromBuffer", d, n);
    }
    free(s);
    free(d);
}

JNIEXPORT void JNICALL Java_jp_co_lanrano_android_app_quick_GraffitiView_nativePointEraser(
    JNIEnv *env, jobject self, jobject src, jobject mask, jobject saved)
{
    int w, h;
    size_t n = bitmap_size(env, src, &w, &h);
    uint8_t *s, *m = NULL, *v = NULL;
    (void)self;
    if (!n) return;
    s = read_pixels(env, src, n);
    if (s) m = read_pixels(env, mask, n);
    if (m) v = read_pixels(env, saved, n);
    if (v) {
        eraser_rgba(s, m, v, n);
        transfer(env, src, "copyPixelsFromBuffer", s, n);
    }
    free(s);
    free(m);
    free(v);
}
