#include "m3g.h"
#include "javax_microedition_m3g_Camera.h"

Mat4 Camera::projection() const {
    if (type == GENERIC) return generic;
    Mat4 p;
    float n = params[2], f = params[3], d = f - n;
    float h = type == PERSPECTIVE ? tanf(float(params[0] * M_PI / 360)) : params[0] / 2, w = params[1] * h;
    p.m[0] = 1 / w, p.m[5] = 1 / h;
    if (type == PERSPECTIVE) p.m[10] = -(f + n) / d, p.m[11] = -2 * f * n / d, p.m[14] = -1, p.m[15] = 0;
    else p.m[10] = -2 / d, p.m[11] = -(f + n) / d;
    return p;
}

bool Camera::animate(int property, const float* v, int n) {
    int i = property == AnimationTrack::FIELD_OF_VIEW ? 0 : property == AnimationTrack::NEAR_DISTANCE ? 2
          : property == AnimationTrack::FAR_DISTANCE ? 3 : -1;
    if (i < 0) return Node::animate(property, v, n);
    if (v) params[i] = v[0];
    return true;
}

static void set(jlong h, int type, float fovy, float aspect, float n, float f) {
    Camera* c = P<Camera>(h);
    c->type = type;
    c->params[0] = fovy, c->params[1] = aspect, c->params[2] = n, c->params[3] = f;
}

JNI(Camera, jlong, createCamera)(JNIEnv*, jclass) { return handle(new Camera); }

JNI(Camera, void, setParallelN)(JNIEnv* env, jclass, jlong h, jfloat height, jfloat aspect, jfloat n, jfloat f) {
    if (height <= 0 || aspect <= 0) return fail(env, IAE, "Height and aspect ratio must be positive");
    set(h, Camera::PARALLEL, height, aspect, n, f);
}

JNI(Camera, void, setPerspectiveN)(JNIEnv* env, jclass, jlong h, jfloat fovy, jfloat aspect, jfloat n, jfloat f) {
    if (fovy <= 0 || fovy >= 180 || aspect <= 0 || n <= 0 || f <= 0 || n == f)
        return fail(env, IAE, "Bad perspective parameters");
    set(h, Camera::PERSPECTIVE, fovy, aspect, n, f);
}

JNI(Camera, void, setGenericN)(JNIEnv*, jclass, jlong h, jlong transform) {
    P<Camera>(h)->type = Camera::GENERIC;
    P<Camera>(h)->generic = *reinterpret_cast<Mat4*>(transform);
}

JNI(Camera, jint, getProjectionN__JJ)(JNIEnv*, jclass, jlong h, jlong transform) {
    if (transform) *reinterpret_cast<Mat4*>(transform) = P<Camera>(h)->projection();
    return P<Camera>(h)->type;
}

JNI(Camera, jint, getProjectionN__J_3F)(JNIEnv* env, jclass, jlong h, jfloatArray params) {
    Camera* c = P<Camera>(h);
    if (params && c->type != Camera::GENERIC) env->SetFloatArrayRegion(params, 0, 4, c->params);
    return c->type;
}
