#include "m3g.h"
#include "javax_microedition_m3g_Transformable.h"

Mat4 Transformable::composite() const {
    return ::translation(translation[0], translation[1], translation[2]) * rotation(orientation) *
           scaling(scale[0], scale[1], scale[2]) * transform;
}

bool Transformable::animate(int property, const float* v, int n) {
    switch (property) {
    case AnimationTrack::ORIENTATION:
        if (v) memcpy(orientation, v, sizeof orientation), normalize(orientation, 4);
        return true;
    case AnimationTrack::SCALE:
        for (int i = 0; v && i < 3; i++) scale[i] = v[n == 1 ? 0 : i];
        return true;
    case AnimationTrack::TRANSLATION:
        if (v) memcpy(translation, v, sizeof translation);
        return true;
    }
    return Object3D::animate(property, v, n);
}

static void rotate(jlong h, float angle, float x, float y, float z, bool pre) {
    float q[4], *o = P<Transformable>(h)->orientation;
    axisAngle(angle, x, y, z, q);
    pre ? quatMul(q, o, o) : quatMul(o, q, o);
    normalize(o, 4);
}

static void get(JNIEnv* env, jfloatArray a, const float* v, int n) { env->SetFloatArrayRegion(a, 0, n, v); }

JNI(Transformable, void, setOrientationN)(JNIEnv*, jclass, jlong h, jfloat angle, jfloat x, jfloat y, jfloat z) {
    axisAngle(angle, x, y, z, P<Transformable>(h)->orientation);
}

JNI(Transformable, void, preRotateN)(JNIEnv*, jclass, jlong h, jfloat angle, jfloat x, jfloat y, jfloat z) {
    rotate(h, angle, x, y, z, true);
}

JNI(Transformable, void, postRotateN)(JNIEnv*, jclass, jlong h, jfloat angle, jfloat x, jfloat y, jfloat z) {
    rotate(h, angle, x, y, z, false);
}

JNI(Transformable, void, getOrientationN)(JNIEnv* env, jclass, jlong h, jfloatArray angleAxis) {
    const float* q = P<Transformable>(h)->orientation;
    float w = clamp01(fabsf(q[3])), s = sqrtf(1 - w * w), sign = q[3] < 0 ? -1 : 1;
    float r[4] = {float(2 * acos(w) * 180 / M_PI), 0, 0, 0};
    for (int i = 0; s > 1e-6f && i < 3; i++) r[i + 1] = sign * q[i] / s;
    get(env, angleAxis, r, 4);
}

JNI(Transformable, void, setScaleN)(JNIEnv*, jclass, jlong h, jfloat x, jfloat y, jfloat z) {
    float* s = P<Transformable>(h)->scale;
    s[0] = x, s[1] = y, s[2] = z;
}

JNI(Transformable, void, scaleN)(JNIEnv*, jclass, jlong h, jfloat x, jfloat y, jfloat z) {
    float* s = P<Transformable>(h)->scale;
    s[0] *= x, s[1] *= y, s[2] *= z;
}

JNI(Transformable, void, getScaleN)(JNIEnv* env, jclass, jlong h, jfloatArray a) { get(env, a, P<Transformable>(h)->scale, 3); }

JNI(Transformable, void, setTranslationN)(JNIEnv*, jclass, jlong h, jfloat x, jfloat y, jfloat z) {
    float* t = P<Transformable>(h)->translation;
    t[0] = x, t[1] = y, t[2] = z;
}

JNI(Transformable, void, translateN)(JNIEnv*, jclass, jlong h, jfloat x, jfloat y, jfloat z) {
    float* t = P<Transformable>(h)->translation;
    t[0] += x, t[1] += y, t[2] += z;
}

JNI(Transformable, void, getTranslationN)(JNIEnv* env, jclass, jlong h, jfloatArray a) {
    get(env, a, P<Transformable>(h)->translation, 3);
}

JNI(Transformable, void, setTransformN)(JNIEnv* env, jclass, jlong h, jlong transform) {
    const float* m = reinterpret_cast<Mat4*>(transform)->m;
    if (dynamic_cast<Node*>(P(h)) && (m[12] != 0 || m[13] != 0 || m[14] != 0 || m[15] != 1))
        return fail(env, IAE, "The bottom row of a Node's transform must be 0 0 0 1");
    P<Transformable>(h)->transform = *reinterpret_cast<Mat4*>(transform);
}

JNI(Transformable, void, getTransformN)(JNIEnv*, jclass, jlong h, jlong transform) {
    *reinterpret_cast<Mat4*>(transform) = P<Transformable>(h)->transform;
}

JNI(Transformable, void, getCompositeTransformN)(JNIEnv*, jclass, jlong h, jlong transform) {
    *reinterpret_cast<Mat4*>(transform) = P<Transformable>(h)->composite();
}
