#include "m3g.h"
#include "javax_microedition_m3g_Texture2D.h"

void Texture2D::references(std::vector<Object3D*>& out) const {
    Transformable::references(out);
    add(out, image.p);
}

bool Texture2D::animate(int property, const float* v, int n) {
    if (property != AnimationTrack::COLOR) return Transformable::animate(property, v, n);
    if (v) blendColor = packColor(v, 0) & 0xFFFFFF;
    return true;
}

static bool badImage(JNIEnv* env, Image2D* i) {
    if (Texture2D::fits(i)) return false;
    fail(env, IAE, "Texture image sides must be powers of two, at most the maximum texture dimension");
    return true;
}

JNI(Texture2D, jlong, createTexture2DN)(JNIEnv* env, jclass, jlong image) {
    if (badImage(env, P<Image2D>(image))) return 0;
    Texture2D* t = new Texture2D;
    t->image = P<Image2D>(image);
    return handle(t);
}

JNI(Texture2D, void, setImageN)(JNIEnv* env, jclass, jlong h, jlong image) {
    if (!badImage(env, P<Image2D>(image))) P<Texture2D>(h)->image = P<Image2D>(image);
}

JNI(Texture2D, jobject, getImageN)(JNIEnv* env, jclass, jlong h) { return wrap(env, P<Texture2D>(h)->image); }

GETTER(Texture2D, jint, levelFilter, getLevelFilterN)
GETTER(Texture2D, jint, imageFilter, getImageFilterN)
GETTER(Texture2D, jint, wrapS, getWrappingSN)
GETTER(Texture2D, jint, wrapT, getWrappingTN)
ACCESSORS(Texture2D, jint, blending, setBlendingN, getBlendingN)
GETTER(Texture2D, jint, blendColor, getBlendColorN)

JNI(Texture2D, void, setFilteringN)(JNIEnv*, jclass, jlong h, jint level, jint image) {
    P<Texture2D>(h)->levelFilter = level;
    P<Texture2D>(h)->imageFilter = image;
}

JNI(Texture2D, void, setWrappingN)(JNIEnv*, jclass, jlong h, jint s, jint t) {
    P<Texture2D>(h)->wrapS = s;
    P<Texture2D>(h)->wrapT = t;
}

JNI(Texture2D, void, setBlendColorN)(JNIEnv*, jclass, jlong h, jint rgb) { P<Texture2D>(h)->blendColor = rgb & 0xFFFFFF; }
