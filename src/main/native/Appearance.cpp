#include "m3g.h"
#include "javax_microedition_m3g_Appearance.h"

void Appearance::references(std::vector<Object3D*>& out) const {
    Object3D::references(out);
    add(out, compositingMode.p), add(out, fog.p), add(out, polygonMode.p), add(out, material.p);
    for (auto& t : textures) add(out, t.p);
}

JNI(Appearance, jlong, createAppearance)(JNIEnv*, jclass) { return handle(new Appearance); }

ACCESSORS(Appearance, jint, layer, setLayerN, getLayerN)
LINK(Appearance, Fog, fog, setFogN, getFogN)
LINK(Appearance, PolygonMode, polygonMode, setPolygonModeN, getPolygonModeN)
LINK(Appearance, CompositingMode, compositingMode, setCompositingModeN, getCompositingModeN)
LINK(Appearance, Material, material, setMaterialN, getMaterialN)

static bool badUnit(JNIEnv* env, int index) {
    if (index >= 0 && index < MAX_TEXTURES) return false;
    fail(env, IOOBE, "No texture unit with that index");
    return true;
}

JNI(Appearance, void, setTextureN)(JNIEnv* env, jclass, jlong h, jint index, jlong texture) {
    if (!badUnit(env, index)) P<Appearance>(h)->textures[index] = P<Texture2D>(texture);
}

JNI(Appearance, jobject, getTextureN)(JNIEnv* env, jclass, jlong h, jint index) {
    return badUnit(env, index) ? nullptr : wrap(env, P<Appearance>(h)->textures[index]);
}
