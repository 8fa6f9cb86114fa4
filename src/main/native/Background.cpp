#include "m3g.h"
#include "javax_microedition_m3g_Background.h"

void Background::references(std::vector<Object3D*>& out) const {
    Object3D::references(out);
    add(out, image.p);
}

bool Background::animate(int property, const float* v, int n) {
    switch (property) {
    case AnimationTrack::ALPHA:
        if (v) color = (color & 0xFFFFFF) | int(clamp01(v[0]) * 255 + .5f) << 24;
        return true;
    case AnimationTrack::COLOR:
        if (v) color = packColor(v, unsigned(color) >> 24);
        return true;
    case AnimationTrack::CROP:
        for (int i = 0; v && i < n; i++) crop[i] = int(lroundf(i < 2 ? v[i] : std::max(v[i], 0.f)));
        return true;
    }
    return Object3D::animate(property, v, n);
}

JNI(Background, jlong, createBackgroundN)(JNIEnv*, jclass) { return handle(new Background); }

ACCESSORS(Background, jboolean, colorClear, setColorClearEnableN, isColorClearEnabledN)
ACCESSORS(Background, jboolean, depthClear, setDepthClearEnableN, isDepthClearEnabledN)
ACCESSORS(Background, jint, color, setColorN, getColorN)
GETTER(Background, jint, modeX, getImageModeXN)
GETTER(Background, jint, modeY, getImageModeYN)
GETTER(Background, jint, crop[0], getCropXN)
GETTER(Background, jint, crop[1], getCropYN)
GETTER(Background, jint, crop[2], getCropWidthN)
GETTER(Background, jint, crop[3], getCropHeightN)

JNI(Background, void, setImageN)(JNIEnv* env, jclass, jlong h, jlong image) {
    Background* b = P<Background>(h);
    Image2D* i = P<Image2D>(image);
    if (i && i->format != Image2D::RGB && i->format != Image2D::RGBA) return fail(env, IAE, "Background image must be RGB or RGBA");
    b->image = i;
    if (i) b->crop[0] = b->crop[1] = 0, b->crop[2] = i->width, b->crop[3] = i->height;
}

JNI(Background, jobject, getImageN)(JNIEnv* env, jclass, jlong h) { return wrap(env, P<Background>(h)->image); }

JNI(Background, void, setImageModeN)(JNIEnv*, jclass, jlong h, jint x, jint y) {
    P<Background>(h)->modeX = x;
    P<Background>(h)->modeY = y;
}

JNI(Background, void, setCropN)(JNIEnv*, jclass, jlong h, jint x, jint y, jint width, jint height) {
    int* c = P<Background>(h)->crop;
    c[0] = x, c[1] = y, c[2] = width, c[3] = height;
}
