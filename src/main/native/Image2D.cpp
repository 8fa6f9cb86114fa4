#include "m3g.h"
#include "javax_microedition_m3g_Image2D.h"

void Image2D::depalettise(const unsigned char* indices, const unsigned char* palette, size_t paletteLength) {
    size_t bpp = bytesPerPixel(format);
    pixels.resize(size_t(width) * height * bpp);
    for (size_t p = 0; p < pixels.size(); p++) {
        size_t index = indices[p / bpp];
        pixels[p] = (index + 1) * bpp <= paletteLength ? palette[index * bpp + p % bpp] : 0;
    }
}

static bool bad(JNIEnv* env, int format, int width, int height) {
    if (format < Image2D::ALPHA || format > Image2D::RGBA) return fail(env, IAE, "Bad Image2D format"), true;
    if (width <= 0 || height <= 0) return fail(env, IAE, "Image2D sides must be positive"), true;
    return false;
}

static bool tooShort(JNIEnv* env, jarray a, long long need) {
    if (!a) return fail(env, NPE, "Null image data"), true;
    if (env->GetArrayLength(a) < need) return fail(env, IAE, "Image data array too short"), true;
    return false;
}

JNI(Image2D, jlong, createImage2DN__III_3B)(JNIEnv* env, jclass, jint format, jint w, jint h, jbyteArray image) {
    if (bad(env, format, w, h) || tooShort(env, image, 1LL * w * h * Image2D::bytesPerPixel(format))) return 0;
    Image2D* i = new Image2D(format, w, h, false);
    env->GetByteArrayRegion(image, 0, jsize(i->pixels.size()), reinterpret_cast<jbyte*>(i->pixels.data()));
    return handle(i);
}

JNI(Image2D, jlong, createImage2DN__III_3B_3B)(JNIEnv* env, jclass, jint format, jint w, jint h, jbyteArray image, jbyteArray palette) {
    int bpp = Image2D::bytesPerPixel(format);
    if (bad(env, format, w, h) || tooShort(env, image, 1LL * w * h) || tooShort(env, palette, 0)) return 0;
    jsize n = env->GetArrayLength(palette);
    if (n < 256 * bpp && n % bpp != 0) return fail(env, IAE, "Bad palette length"), 0;
    std::vector<unsigned char> index(size_t(w) * h), colors(n);
    env->GetByteArrayRegion(image, 0, jsize(index.size()), reinterpret_cast<jbyte*>(index.data()));
    env->GetByteArrayRegion(palette, 0, n, reinterpret_cast<jbyte*>(colors.data()));
    Image2D* i = new Image2D(format, w, h, false);
    i->depalettise(index.data(), colors.data(), n);
    return handle(i);
}

JNI(Image2D, jlong, createImage2DN__III)(JNIEnv* env, jclass, jint format, jint w, jint h) {
    return bad(env, format, w, h) ? 0 : handle(new Image2D(format, w, h, true));
}

JNI(Image2D, void, setN)(JNIEnv* env, jclass, jlong h, jint x, jint y, jint width, jint height, jbyteArray image) {
    Image2D* i = P<Image2D>(h);
    int bpp = Image2D::bytesPerPixel(i->format);
    if (!i->isMutable) return fail(env, ISE, "Image2D is immutable");
    if (x + width > i->width || y + height > i->height) return fail(env, IAE, "Region outside the image");
    if (tooShort(env, image, 1LL * width * height * bpp)) return;
    for (int row = 0; row < height; row++)
        env->GetByteArrayRegion(image, row * width * bpp, width * bpp,
                                reinterpret_cast<jbyte*>(&i->pixels[(size_t(y + row) * i->width + x) * bpp]));
}

GETTER(Image2D, jboolean, isMutable, isMutableN)
GETTER(Image2D, jint, format, getFormatN)
GETTER(Image2D, jint, width, getWidthN)
GETTER(Image2D, jint, height, getHeightN)
