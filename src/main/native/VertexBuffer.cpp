#include "m3g.h"
#include "javax_microedition_m3g_VertexBuffer.h"

int VertexBuffer::vertexCount() const {
    for (VertexArray* a : {positions.p, normals.p, colors.p, texCoords[0].p, texCoords[1].p})
        if (a) return a->vertexCount;
    return 0;
}

void VertexBuffer::references(std::vector<Object3D*>& out) const {
    Object3D::references(out);
    add(out, positions.p), add(out, normals.p), add(out, colors.p);
    for (auto& t : texCoords) add(out, t.p);
}

bool VertexBuffer::animate(int property, const float* v, int n) {
    if (property == AnimationTrack::ALPHA) {
        if (v) defaultColor = (defaultColor & 0xFFFFFF) | int(clamp01(v[0]) * 255 + .5f) << 24;
    } else if (property == AnimationTrack::COLOR) {
        if (v) defaultColor = packColor(v, unsigned(defaultColor) >> 24);
    } else return Object3D::animate(property, v, n);
    return true;
}

// Puts the array into its slot when its components fit and its vertex count matches the other arrays'.
static bool put(JNIEnv* env, VertexBuffer* b, Ref<VertexArray>& slot, VertexArray* a, bool fits) {
    if (a && !fits) return fail(env, IAE, "VertexArray has the wrong component count or size for this use"), false;
    Ref<VertexArray> old = slot;
    slot = nullptr;
    int n = b->vertexCount();
    if (a && n && a->vertexCount != n) return slot = old, fail(env, IAE, "Vertex count differs from the other arrays'"), false;
    slot = a;
    return true;
}

JNI(VertexBuffer, jlong, createVertexBufferN)(JNIEnv*, jclass) { return handle(new VertexBuffer); }

JNI(VertexBuffer, jint, getVertexCountN)(JNIEnv*, jclass, jlong h) { return P<VertexBuffer>(h)->vertexCount(); }

JNI(VertexBuffer, void, setPositionsN)(JNIEnv* env, jclass, jlong h, jlong positions, jfloat scale, jfloatArray bias) {
    VertexBuffer* b = P<VertexBuffer>(h);
    VertexArray* a = P<VertexArray>(positions);
    if (!put(env, b, b->positions, a, a && a->componentCount == 3) || !a) return;
    b->positionScale = scale;
    memset(b->positionBias, 0, sizeof b->positionBias);
    if (bias) env->GetFloatArrayRegion(bias, 0, 3, b->positionBias);
}

JNI(VertexBuffer, void, setTexCoordsN)(JNIEnv* env, jclass, jlong h, jint index, jlong texCoords, jfloat scale, jfloatArray bias) {
    VertexBuffer* b = P<VertexBuffer>(h);
    VertexArray* a = P<VertexArray>(texCoords);
    if (index < 0 || index >= MAX_TEXTURES) return fail(env, IOOBE, "No texture unit with that index");
    if (a && bias && env->GetArrayLength(bias) < a->componentCount) return fail(env, IAE, "Bias array too short");
    if (!put(env, b, b->texCoords[index], a, a && a->componentCount < 4) || !a) return;
    b->texCoordScale[index] = scale;
    memset(b->texCoordBias[index], 0, sizeof b->texCoordBias[index]);
    if (bias) env->GetFloatArrayRegion(bias, 0, a->componentCount, b->texCoordBias[index]);
}

JNI(VertexBuffer, void, setNormalsN)(JNIEnv* env, jclass, jlong h, jlong normals) {
    VertexArray* a = P<VertexArray>(normals);
    put(env, P<VertexBuffer>(h), P<VertexBuffer>(h)->normals, a, a && a->componentCount == 3);
}

JNI(VertexBuffer, void, setColorsN)(JNIEnv* env, jclass, jlong h, jlong colors) {
    VertexArray* a = P<VertexArray>(colors);
    put(env, P<VertexBuffer>(h), P<VertexBuffer>(h)->colors, a, a && a->componentCount > 2 && a->componentSize == 1);
}

JNI(VertexBuffer, jobject, getPositionsN)(JNIEnv* env, jclass, jlong h, jfloatArray scaleBias) {
    VertexBuffer* b = P<VertexBuffer>(h);
    if (scaleBias && b->positions) {
        env->SetFloatArrayRegion(scaleBias, 0, 1, &b->positionScale);
        env->SetFloatArrayRegion(scaleBias, 1, 3, b->positionBias);
    }
    return wrap(env, b->positions);
}

JNI(VertexBuffer, jobject, getTexCoordsN)(JNIEnv* env, jclass, jlong h, jint index, jfloatArray scaleBias) {
    VertexBuffer* b = P<VertexBuffer>(h);
    if (index < 0 || index >= MAX_TEXTURES) return fail(env, IOOBE, "No texture unit with that index"), nullptr;
    VertexArray* a = b->texCoords[index];
    if (scaleBias && a) {
        if (env->GetArrayLength(scaleBias) <= a->componentCount) return fail(env, IAE, "Scale/bias array too short"), nullptr;
        env->SetFloatArrayRegion(scaleBias, 0, 1, &b->texCoordScale[index]);
        env->SetFloatArrayRegion(scaleBias, 1, a->componentCount, b->texCoordBias[index]);
    }
    return wrap(env, a);
}

JNI(VertexBuffer, jobject, getNormalsN)(JNIEnv* env, jclass, jlong h) { return wrap(env, P<VertexBuffer>(h)->normals); }

JNI(VertexBuffer, jobject, getColorsN)(JNIEnv* env, jclass, jlong h) { return wrap(env, P<VertexBuffer>(h)->colors); }

ACCESSORS(VertexBuffer, jint, defaultColor, setDefaultColorN, getDefaultColorN)
