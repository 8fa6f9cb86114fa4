#include "m3g.h"
#include "javax_microedition_m3g_Sprite3D.h"

void Sprite3D::references(std::vector<Object3D*>& out) const {
    Node::references(out);
    add(out, image.p), add(out, appearance.p);
}

bool Sprite3D::animate(int property, const float* v, int n) {
    if (property != AnimationTrack::CROP) return Node::animate(property, v, n);
    for (int i = 0; v && i < n; i++) crop[i] = int(lroundf(v[i]));
    return true;
}

static void setImage(Sprite3D* s, Image2D* i) {
    s->image = i;
    s->crop[0] = s->crop[1] = 0, s->crop[2] = i->width, s->crop[3] = i->height;
}

JNI(Sprite3D, jlong, createSprite3DN)(JNIEnv*, jclass, jboolean scaled, jlong image, jlong appearance) {
    Sprite3D* s = new Sprite3D;
    s->scaled = scaled;
    s->appearance = P<Appearance>(appearance);
    setImage(s, P<Image2D>(image));
    return handle(s);
}

JNI(Sprite3D, void, setImageN)(JNIEnv*, jclass, jlong h, jlong image) { setImage(P<Sprite3D>(h), P<Image2D>(image)); }

JNI(Sprite3D, jobject, getImageN)(JNIEnv* env, jclass, jlong h) { return wrap(env, P<Sprite3D>(h)->image); }

JNI(Sprite3D, void, setCropN)(JNIEnv* env, jclass, jlong h, jint x, jint y, jint width, jint height) {
    if (abs(width) > MAX_DIMENSION || abs(height) > MAX_DIMENSION) return fail(env, IAE, "Crop larger than the maximum sprite crop dimension");
    int* c = P<Sprite3D>(h)->crop;
    c[0] = x, c[1] = y, c[2] = width, c[3] = height;
}

GETTER(Sprite3D, jboolean, scaled, isScaledN)
LINK(Sprite3D, Appearance, appearance, setAppearanceN, getAppearanceN)
GETTER(Sprite3D, jint, crop[0], getCropXN)
GETTER(Sprite3D, jint, crop[1], getCropYN)
GETTER(Sprite3D, jint, crop[2], getCropWidthN)
GETTER(Sprite3D, jint, crop[3], getCropHeightN)
