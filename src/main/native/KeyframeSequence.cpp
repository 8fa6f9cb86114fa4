#include "m3g.h"
#include "javax_microedition_m3g_KeyframeSequence.h"

static float dot4(const float* a, const float* b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3]; }

static void slerp(const float* a, const float* b, float s, float* out) {
    float d = dot4(a, b), sign = d < 0 ? -1.f : 1.f, wa = 1 - s, wb = s;
    d = std::min(d * sign, 1.f);
    if (d < .9995f) {
        float angle = acosf(d);
        wa = sinf((1 - s) * angle) / sinf(angle), wb = sinf(s * angle) / sinf(angle);
    }
    for (int i = 0; i < 4; i++) out[i] = wa * a[i] + sign * wb * b[i];
    normalize(out, 4);
}

static void logQuat(const float* q, float* out) { // log of a unit quaternion: (axis x half angle, 0)
    float v = sqrtf(q[0] * q[0] + q[1] * q[1] + q[2] * q[2]), f = v > 1e-6f ? atan2f(v, q[3]) / v : 1;
    for (int i = 0; i < 3; i++) out[i] = q[i] * f;
    out[3] = 0;
}

static void expQuat(const float* v, float* out) {
    float a = sqrtf(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]), f = a > 1e-6f ? sinf(a) / a : 1;
    for (int i = 0; i < 3; i++) out[i] = v[i] * f;
    out[3] = cosf(a);
}

void KeyframeSequence::sample(float t, float* out) const {
    const int c = components;
    std::vector<int> k; // the keyframes of the valid range, in order
    for (int i = validFirst;; i = (i + 1) % keyframes) {
        k.push_back(i);
        if (i == validLast) break;
    }
    const int m = int(k.size());
    const bool loop = repeatMode == LOOP && duration > 0;
    if (loop && (t = fmodf(t, float(duration))) < 0) t += duration;
    // Keyframe j of the range; before 0 and from m on, a looping range repeats a duration away.
    auto time = [&](int j) { return float(times[k[(j % m + m) % m]]) + (j < 0 ? -duration : j >= m ? duration : 0); };
    auto value = [&](int j) { return &values[size_t(k[loop ? (j % m + m) % m : std::min(std::max(j, 0), m - 1)]) * c]; };
    int j = -1;
    while (j + 1 < m && time(j + 1) <= t) j++;
    if (m == 1 || (!loop && (j < 0 || j == m - 1)) || interpolation == STEP) return (void)std::copy(value(j), value(j) + c, out);
    float t0 = time(j), t1 = time(j + 1), s = t1 > t0 ? (t - t0) / (t1 - t0) : 0;
    const float *a = value(j), *b = value(j + 1);
    auto inner = [&](int i) { return loop || (i > 0 && i < m - 1); }; // has neighbours on both sides
    if (interpolation == LINEAR) {
        for (int i = 0; i < c; i++) out[i] = a[i] + s * (b[i] - a[i]);
    } else if (interpolation == SLERP) {
        slerp(a, b, s, out);
    } else if (interpolation == SPLINE) { // Hermite curve; tangents scaled to the lengths of the segments
        float h[4] = {2 * s * s * s - 3 * s * s + 1, -2 * s * s * s + 3 * s * s, s * s * s - 2 * s * s + s, s * s * s - s * s};
        auto tangent = [&](int i, int x, bool outgoing) {
            if (!inner(i)) return 0.f;
            float f = (outgoing ? time(i + 1) - time(i) : time(i) - time(i - 1)) / (time(i + 1) - time(i - 1));
            return f * (value(i + 1)[x] - value(i - 1)[x]);
        };
        for (int i = 0; i < c; i++) out[i] = h[0] * a[i] + h[1] * b[i] + h[2] * tangent(j, i, true) + h[3] * tangent(j + 1, i, false);
    } else { // SQUAD
        auto between = [&](int i, float* q) { // q_i exp(-(log(q_i' q_i+1) + log(q_i' q_i-1)) / 4)
            const float* p = value(i);
            std::copy(p, p + 4, q);
            if (!inner(i)) return;
            float inverse[4] = {-p[0], -p[1], -p[2], p[3]}, r[4], l1[4], l2[4];
            quatMul(inverse, value(i + 1), r), logQuat(r, l1);
            quatMul(inverse, value(i - 1), r), logQuat(r, l2);
            for (int x = 0; x < 3; x++) l1[x] = -(l1[x] + l2[x]) / 4;
            expQuat(l1, r), quatMul(p, r, q);
        };
        float qa[4], qb[4], p[4], q[4];
        between(j, qa), between(j + 1, qb);
        slerp(a, b, s, p), slerp(qa, qb, s, q), slerp(p, q, 2 * s * (1 - s), out);
    }
}

JNI(KeyframeSequence, jlong, createKeyframeSequence)(JNIEnv* env, jclass, jint components, jint keyframes, jint interpolation) {
    using K = KeyframeSequence;
    if (components < 1 || keyframes < 1 || interpolation < K::LINEAR || interpolation > K::STEP)
        return fail(env, IAE, "Bad component count, keyframe count or interpolation type"), 0;
    if ((interpolation == K::SLERP || interpolation == K::SQUAD) && components != 4)
        return fail(env, IAE, "SLERP and SQUAD need 4 components"), 0;
    return handle(new K(components, keyframes, interpolation));
}

static bool badIndex(JNIEnv* env, KeyframeSequence* k, int index) {
    if (index >= 0 && index < k->keyframes) return false;
    fail(env, IOOBE, "No keyframe with that index");
    return true;
}

JNI(KeyframeSequence, void, setKeyframeN)(JNIEnv* env, jclass, jlong h, jint index, jint time, jfloatArray value) {
    KeyframeSequence* k = P<KeyframeSequence>(h);
    if (badIndex(env, k, index)) return;
    if (!value) return fail(env, NPE, "Null keyframe value");
    if (time < 0 || env->GetArrayLength(value) < k->components) return fail(env, IAE, "Negative time or value array too short");
    k->times[index] = time;
    env->GetFloatArrayRegion(value, 0, k->components, &k->values[size_t(index) * k->components]);
}

JNI(KeyframeSequence, jint, getKeyframeN)(JNIEnv* env, jclass, jlong h, jint index, jfloatArray value) {
    KeyframeSequence* k = P<KeyframeSequence>(h);
    if (badIndex(env, k, index)) return 0;
    if (value && env->GetArrayLength(value) < k->components) return fail(env, IAE, "Value array too short"), 0;
    if (value) env->SetFloatArrayRegion(value, 0, k->components, &k->values[size_t(index) * k->components]);
    return k->times[index];
}

JNI(KeyframeSequence, void, setValidRangeN)(JNIEnv* env, jclass, jlong h, jint first, jint last) {
    KeyframeSequence* k = P<KeyframeSequence>(h);
    if (badIndex(env, k, first) || badIndex(env, k, last)) return;
    k->validFirst = first, k->validLast = last;
}

JNI(KeyframeSequence, void, setDurationN)(JNIEnv* env, jclass, jlong h, jint duration) {
    if (duration <= 0) return fail(env, IAE, "Duration must be positive");
    P<KeyframeSequence>(h)->duration = duration;
}

JNI(KeyframeSequence, void, setRepeatModeN)(JNIEnv* env, jclass, jlong h, jint mode) {
    if (mode != KeyframeSequence::CONSTANT && mode != KeyframeSequence::LOOP) return fail(env, IAE, "Bad repeat mode");
    P<KeyframeSequence>(h)->repeatMode = mode;
}

GETTER(KeyframeSequence, jint, components, getComponentCountN)
GETTER(KeyframeSequence, jint, keyframes, getKeyframeCountN)
GETTER(KeyframeSequence, jint, interpolation, getInterpolationTypeN)
GETTER(KeyframeSequence, jint, validFirst, getValidRangeFirstN)
GETTER(KeyframeSequence, jint, validLast, getValidRangeLastN)
GETTER(KeyframeSequence, jint, duration, getDurationN)
GETTER(KeyframeSequence, jint, repeatMode, getRepeatModeN)
