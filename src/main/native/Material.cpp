#include "m3g.h"
#include "javax_microedition_m3g_Material.h"

bool Material::animate(int property, const float* v, int n) {
    int* color = property == AnimationTrack::AMBIENT_COLOR ? &ambient : property == AnimationTrack::DIFFUSE_COLOR ? &diffuse
               : property == AnimationTrack::EMISSIVE_COLOR ? &emissive : property == AnimationTrack::SPECULAR_COLOR ? &specular : nullptr;
    if (color) {
        if (v) *color = packColor(v, color == &diffuse ? unsigned(diffuse) >> 24 : 0);
    } else if (property == AnimationTrack::ALPHA) {
        if (v) diffuse = (diffuse & 0xFFFFFF) | int(clamp01(v[0]) * 255 + .5f) << 24;
    } else if (property == AnimationTrack::SHININESS) {
        if (v) shininess = std::min(std::max(v[0], 0.f), 128.f);
    } else return Object3D::animate(property, v, n);
    return true;
}

JNI(Material, jlong, createMaterialN)(JNIEnv*, jclass) { return handle(new Material); }

JNI(Material, void, setColorN)(JNIEnv*, jclass, jlong h, jint target, jint argb) {
    Material* m = P<Material>(h);
    if (target & Material::AMBIENT) m->ambient = argb & 0xFFFFFF;
    if (target & Material::DIFFUSE) m->diffuse = argb;
    if (target & Material::EMISSIVE) m->emissive = argb & 0xFFFFFF;
    if (target & Material::SPECULAR) m->specular = argb & 0xFFFFFF;
}

JNI(Material, jint, getColorN)(JNIEnv*, jclass, jlong h, jint target) {
    Material* m = P<Material>(h);
    return target == Material::AMBIENT ? m->ambient : target == Material::DIFFUSE ? m->diffuse
         : target == Material::EMISSIVE ? m->emissive : m->specular;
}

ACCESSORS(Material, jfloat, shininess, setShininessN, getShininessN)
ACCESSORS(Material, jboolean, vertexColorTracking, setVertexColorTrackingEnableN, isVertexColorTrackingEnabledN)
