/*
 * ndk1: the preview decoders behind DrawOnTop's native methods. Each reads an NV21 frame
 * (width*height luma bytes, then one interleaved V,U pair for each 2x2 block) and writes
 * width*height pixels 0xffRRGGBB.
 */
#include <jni.h>
#include <math.h>

typedef jint (*Pixel)(const unsigned char *frame, int width, int height, int x, int y);

static int clamp(int c) {
    return c < 0 ? 0 : (c > 255 ? 255 : c);
}

static jint rgb(int r, int g, int b) {
    return (jint) (0xff000000u | clamp(r) << 16 | clamp(g) << 8 | clamp(b));
}

/* YCrCb to RGB (full range, as JPEG uses it), in 8.8 fixed point. */
static jint plain(const unsigned char *frame, int width, int height, int x, int y) {
    int luma = frame[y * width + x];
    const unsigned char *vu = frame + width * height + (y / 2) * width + (x & ~1);
    int v = vu[0] - 128, u = vu[1] - 128;
    return rgb(luma + (359 * v >> 8), luma - ((88 * u + 183 * v) >> 8), luma + (454 * u >> 8));
}

/* Luma on a heat ramp: dark to cold blue, then red, yellow and white. */
static jint predator(const unsigned char *frame, int width, int height, int x, int y) {
    int luma = frame[y * width + x];
    int t = (luma & 63) * 255 / 63;
    switch (luma >> 6) {
    case 0:
        return rgb(0, 0, 128 + t / 2);
    case 1:
        return rgb(t, 0, 255 - t);
    case 2:
        return rgb(255, t, 0);
    default:
        return rgb(255, 255, t);
    }
}

static jint invert(const unsigned char *frame, int width, int height, int x, int y) {
    return plain(frame, width, height, x, y) ^ 0xffffff;
}

/* Sobel gradient magnitude of the luma as grey; the border has no full neighbourhood and stays black. */
static jint sobel(const unsigned char *frame, int width, int height, int x, int y) {
    if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
        return rgb(0, 0, 0);
    }
    const unsigned char *p = frame + y * width + x;
    int gx = p[-width + 1] + 2 * p[1] + p[width + 1] - p[-width - 1] - 2 * p[-1] - p[width - 1];
    int gy = p[width - 1] + 2 * p[width] + p[width + 1] - p[-width - 1] - 2 * p[-width] - p[-width + 1];
    int g = (int) sqrt((double) (gx * gx + gy * gy));
    return rgb(g, g, g);
}

static jint infrared(const unsigned char *frame, int width, int height, int x, int y) {
    return rgb(frame[y * width + x], 0, 0);
}

static void decode(JNIEnv *env, jintArray output, jbyteArray input, int width, int height, Pixel pixel) {
    jint *out = (*env)->GetIntArrayElements(env, output, NULL);
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            out[y * width + x] = pixel((const unsigned char *) in, width, height, x, y);
        }
    }
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, output, out, 0);
}

#define DECODER(name, pixel)                                                                    \
    JNIEXPORT void JNICALL Java_net_elverio_vision_alienview_DrawOnTop_##name(                  \
            JNIEnv *env, jclass cls, jintArray output, jbyteArray input, jint width, jint height) { \
        decode(env, output, input, width, height, pixel);                                       \
    }

DECODER(decodeYUV, plain)
DECODER(decodePredator, predator)
DECODER(decodeInvert, invert)
DECODER(decodeSobel, sobel)
DECODER(decodeInfrared, infrared)
