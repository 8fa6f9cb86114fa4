#include "m3g.h"
#include "javax_microedition_m3g_Fog.h"

bool Fog::animate(int property, const float* v, int n) {
    switch (property) {
    case AnimationTrack::COLOR:
        if (v) color = packColor(v, 0) & 0xFFFFFF;
        return true;
    case AnimationTrack::DENSITY:
        if (v) density = std::max(v[0], 0.f);
        return true;
    case AnimationTrack::NEAR_DISTANCE:
        if (v) nearDistance = v[0];
        return true;
    case AnimationTrack::FAR_DISTANCE:
        if (v) farDistance = v[0];
        return true;
    }
    return Object3D::animate(property, v, n);
}

JNI(Fog, jlong, createFogN)(JNIEnv*, jclass) { return handle(new Fog); }

ACCESSORS(Fog, jint, mode, setModeN, getModeN)
GETTER(Fog, jfloat, nearDistance, getNearDistanceN)
GETTER(Fog, jfloat, farDistance, getFarDistanceN)
GETTER(Fog, jfloat, density, getDensityN)
GETTER(Fog, jint, color, getColorN)

JNI(Fog, void, setLinearN)(JNIEnv*, jclass, jlong h, jfloat n, jfloat f) {
    P<Fog>(h)->nearDistance = n;
    P<Fog>(h)->farDistance = f;
}

JNI(Fog, void, setDensityN)(JNIEnv* env, jclass, jlong h, jfloat density) {
    if (density < 0) return fail(env, IAE, "Negative fog density");
    P<Fog>(h)->density = density;
}

JNI(Fog, void, setColorN)(JNIEnv*, jclass, jlong h, jint rgb) { P<Fog>(h)->color = rgb & 0xFFFFFF; }
