#include "m3g.h"
#include "javax_microedition_m3g_Light.h"

bool Light::animate(int property, const float* v, int n) {
    switch (property) {
    case AnimationTrack::COLOR:
        if (v) color = packColor(v, 0) & 0xFFFFFF;
        return true;
    case AnimationTrack::INTENSITY:
        if (v) intensity = v[0];
        return true;
    case AnimationTrack::SPOT_ANGLE:
        if (v) spotAngle = std::min(std::max(v[0], 0.f), 90.f);
        return true;
    case AnimationTrack::SPOT_EXPONENT:
        if (v) spotExponent = std::min(std::max(v[0], 0.f), 128.f);
        return true;
    }
    return Node::animate(property, v, n);
}

JNI(Light, jlong, createLightN)(JNIEnv*, jclass) { return handle(new Light); }

ACCESSORS(Light, jint, mode, setModeN, getModeN)
ACCESSORS(Light, jfloat, intensity, setIntensityN, getIntensityN)
ACCESSORS(Light, jfloat, spotAngle, setSpotAngleN, getSpotAngleN)
ACCESSORS(Light, jfloat, spotExponent, setSpotExponentN, getSpotExponentN)
GETTER(Light, jint, color, getColorN)
GETTER(Light, jfloat, attenuation[0], getConstantAttenuationN)
GETTER(Light, jfloat, attenuation[1], getLinearAttenuationN)
GETTER(Light, jfloat, attenuation[2], getQuadraticAttenuationN)

JNI(Light, void, setColorN)(JNIEnv*, jclass, jlong h, jint rgb) { P<Light>(h)->color = rgb & 0xFFFFFF; }

JNI(Light, void, setAttenuationN)(JNIEnv*, jclass, jlong h, jfloat c, jfloat l, jfloat q) {
    float* a = P<Light>(h)->attenuation;
    a[0] = c, a[1] = l, a[2] = q;
}
