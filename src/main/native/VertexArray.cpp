#include "m3g.h"
#include "javax_microedition_m3g_VertexArray.h"

void toFloats(const VertexArray* a, float scale, const float* bias, std::vector<float>& out) {
    out.resize(a->values.size());
    for (size_t i = 0; i < out.size(); i++) out[i] = a->values[i] * scale + (bias ? bias[i % a->componentCount] : 0);
}

JNI(VertexArray, jlong, createVertexArrayN)(JNIEnv* env, jclass, jint n, jint components, jint size) {
    if (n < 1 || n > 65535 || components < 2 || components > 4 || size < 1 || size > 2)
        return fail(env, IAE, "Bad vertex count, component count or component size"), 0;
    return handle(new VertexArray(n, components, size));
}

static void region(JNIEnv* env, jbyteArray a, jsize n, jbyte* v, bool set) {
    set ? env->GetByteArrayRegion(a, 0, n, v) : env->SetByteArrayRegion(a, 0, n, v);
}
static void region(JNIEnv* env, jshortArray a, jsize n, jshort* v, bool set) {
    set ? env->GetShortArrayRegion(a, 0, n, v) : env->SetShortArrayRegion(a, 0, n, v);
}

template <class E, class A> static void access(JNIEnv* env, jlong h, int first, int n, A values, bool set) {
    VertexArray* a = P<VertexArray>(h);
    size_t count = size_t(std::max(n, 0)) * a->componentCount, at = size_t(first) * a->componentCount;
    if (a->componentSize != int(sizeof(E))) return fail(env, IAE, "Component size differs from the array's");
    if (n < 0) return fail(env, IAE, "Negative vertex count");
    if (first < 0 || first + n > a->vertexCount) return fail(env, IOOBE, "Vertices outside the array");
    if (size_t(env->GetArrayLength(values)) < count) return fail(env, IAE, "Values array too short");
    std::vector<E> v(count);
    if (!set) std::copy(a->values.begin() + at, a->values.begin() + at + count, v.begin());
    region(env, values, jsize(count), v.data(), set);
    if (set) std::copy(v.begin(), v.end(), a->values.begin() + at);
}

JNI(VertexArray, void, setN__JII_3S)(JNIEnv* env, jclass, jlong h, jint first, jint n, jshortArray v) { access<jshort>(env, h, first, n, v, true); }
JNI(VertexArray, void, setN__JII_3B)(JNIEnv* env, jclass, jlong h, jint first, jint n, jbyteArray v) { access<jbyte>(env, h, first, n, v, true); }
JNI(VertexArray, void, getN__JII_3S)(JNIEnv* env, jclass, jlong h, jint first, jint n, jshortArray v) { access<jshort>(env, h, first, n, v, false); }
JNI(VertexArray, void, getN__JII_3B)(JNIEnv* env, jclass, jlong h, jint first, jint n, jbyteArray v) { access<jbyte>(env, h, first, n, v, false); }

GETTER(VertexArray, jint, vertexCount, getVertexCountN)
GETTER(VertexArray, jint, componentCount, getComponentCountN)
GETTER(VertexArray, jint, componentSize, getComponentTypeN)
