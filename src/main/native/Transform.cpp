#include "m3g.h"
#include "javax_microedition_m3g_Transform.h"

Mat4 Mat4::operator*(const Mat4& b) const {
    Mat4 r;
    for (int i = 0; i < 4; i++)
        for (int j = 0; j < 4; j++) {
            float s = 0;
            for (int k = 0; k < 4; k++) s += m[i * 4 + k] * b.m[k * 4 + j];
            r.m[i * 4 + j] = s;
        }
    return r;
}

void Mat4::apply(float* v) const {
    float r[4];
    for (int i = 0; i < 4; i++) r[i] = m[i * 4] * v[0] + m[i * 4 + 1] * v[1] + m[i * 4 + 2] * v[2] + m[i * 4 + 3] * v[3];
    memcpy(v, r, sizeof r);
}

bool Mat4::invert() { // Gauss-Jordan elimination with partial pivoting
    double a[4][8];
    for (int i = 0; i < 4; i++)
        for (int j = 0; j < 8; j++) a[i][j] = j < 4 ? m[i * 4 + j] : j - 4 == i;
    for (int c = 0; c < 4; c++) {
        int p = c;
        for (int r = c + 1; r < 4; r++) if (fabs(a[r][c]) > fabs(a[p][c])) p = r;
        if (fabs(a[p][c]) < 1e-12) return false;
        std::swap(a[p], a[c]);
        double d = a[c][c];
        for (int j = 0; j < 8; j++) a[c][j] /= d;
        for (int r = 0; r < 4; r++)
            if (r != c) {
                double f = a[r][c];
                for (int j = 0; j < 8; j++) a[r][j] -= f * a[c][j];
            }
    }
    for (int i = 0; i < 16; i++) m[i] = float(a[i / 4][4 + i % 4]);
    return true;
}

void Mat4::transpose() {
    for (int i = 0; i < 4; i++)
        for (int j = i + 1; j < 4; j++) std::swap(m[i * 4 + j], m[j * 4 + i]);
}

Mat4 translation(float x, float y, float z) {
    Mat4 r;
    r.m[3] = x, r.m[7] = y, r.m[11] = z;
    return r;
}

Mat4 scaling(float x, float y, float z) {
    Mat4 r;
    r.m[0] = x, r.m[5] = y, r.m[10] = z;
    return r;
}

Mat4 rotation(const float* q) {
    float x = q[0], y = q[1], z = q[2], w = q[3];
    Mat4 r;
    float e[9] = {1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
                  2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
                  2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y)};
    for (int i = 0; i < 9; i++) r.m[i / 3 * 4 + i % 3] = e[i];
    return r;
}

void normalize(float* v, int n) {
    float s = 0;
    for (int i = 0; i < n; i++) s += v[i] * v[i];
    if (s > 0) for (int i = 0; i < n; i++) v[i] /= sqrtf(s);
}

void cross(const float* a, const float* b, float* out) {
    float r[3] = {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    memcpy(out, r, sizeof r);
}

void axisAngle(float degrees, float x, float y, float z, float* q) {
    float a[3] = {x, y, z}, h = float(degrees * M_PI / 360);
    normalize(a, 3);
    for (int i = 0; i < 3; i++) q[i] = a[i] * sinf(h);
    q[3] = cosf(h);
}

void quatMul(const float* a, const float* b, float* out) {
    float r[4] = {a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                  a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                  a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                  a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    memcpy(out, r, sizeof r);
}

static Mat4& T(jlong h) { return *reinterpret_cast<Mat4*>(h); }

JNI(Transform, jlong, createTransformN__)(JNIEnv*, jclass) { return reinterpret_cast<jlong>(new Mat4); }

JNI(Transform, jlong, createTransformN__J)(JNIEnv*, jclass, jlong other) { return reinterpret_cast<jlong>(new Mat4(T(other))); }

JNI(Transform, void, destroyTransformN)(JNIEnv*, jclass, jlong h) { delete &T(h); }

JNI(Transform, void, setIdentityN)(JNIEnv*, jclass, jlong h) { T(h) = Mat4(); }

JNI(Transform, void, setN__JJ)(JNIEnv*, jclass, jlong h, jlong other) { T(h) = T(other); }

JNI(Transform, void, setN__J_3F)(JNIEnv* env, jclass, jlong h, jfloatArray matrix) {
    env->GetFloatArrayRegion(matrix, 0, 16, T(h).m);
}

JNI(Transform, void, getN)(JNIEnv* env, jclass, jlong h, jfloatArray matrix) {
    env->SetFloatArrayRegion(matrix, 0, 16, T(h).m);
}

JNI(Transform, void, invertN)(JNIEnv* env, jclass, jlong h) {
    if (!T(h).invert()) fail(env, AE, "Transform is not invertible");
}

JNI(Transform, void, transposeN)(JNIEnv*, jclass, jlong h) { T(h).transpose(); }

JNI(Transform, void, postMultiplyN)(JNIEnv*, jclass, jlong h, jlong other) { T(h) = T(h) * T(other); }

JNI(Transform, void, postScaleN)(JNIEnv*, jclass, jlong h, jfloat x, jfloat y, jfloat z) { T(h) = T(h) * scaling(x, y, z); }

JNI(Transform, void, postRotateN)(JNIEnv*, jclass, jlong h, jfloat angle, jfloat x, jfloat y, jfloat z) {
    float q[4];
    axisAngle(angle, x, y, z, q);
    T(h) = T(h) * rotation(q);
}

JNI(Transform, void, postRotateQuatN)(JNIEnv*, jclass, jlong h, jfloat x, jfloat y, jfloat z, jfloat w) {
    float q[4] = {x, y, z, w};
    normalize(q, 4);
    T(h) = T(h) * rotation(q);
}

JNI(Transform, void, postTranslateN)(JNIEnv*, jclass, jlong h, jfloat x, jfloat y, jfloat z) {
    T(h) = T(h) * translation(x, y, z);
}

JNI(Transform, void, transformN__JJ_3FZ)(JNIEnv* env, jclass, jlong h, jlong in, jfloatArray out, jboolean w) {
    VertexArray* a = P<VertexArray>(in);
    if (a->componentCount == 4) return fail(env, IAE, "VertexArray must have 2 or 3 components");
    if (env->GetArrayLength(out) < 4 * a->vertexCount) return fail(env, IAE, "Output array too short");
    std::vector<float> v(4 * a->vertexCount);
    for (int i = 0; i < a->vertexCount; i++) {
        float* p = &v[4 * i];
        for (int c = 0; c < a->componentCount; c++) p[c] = a->values[i * a->componentCount + c];
        p[3] = w ? 1 : 0;
        T(h).apply(p);
    }
    env->SetFloatArrayRegion(out, 0, jsize(v.size()), v.data());
}

JNI(Transform, void, transformN__J_3F)(JNIEnv* env, jclass, jlong h, jfloatArray vectors) {
    std::vector<float> v(env->GetArrayLength(vectors));
    env->GetFloatArrayRegion(vectors, 0, jsize(v.size()), v.data());
    for (size_t i = 0; i < v.size(); i += 4) T(h).apply(&v[i]);
    env->SetFloatArrayRegion(vectors, 0, jsize(v.size()), v.data());
}
