#include "m3g.h"
#include "javax_microedition_m3g_IndexBuffer.h"

JNI(IndexBuffer, jint, getIndexCountN)(JNIEnv*, jclass, jlong h) { return jint(P<IndexBuffer>(h)->indices.size()); }

JNI(IndexBuffer, void, getIndicesN)(JNIEnv* env, jclass, jlong h, jintArray indices) {
    auto& v = P<IndexBuffer>(h)->indices;
    if (size_t(env->GetArrayLength(indices)) < v.size()) return fail(env, IAE, "Indices array too short");
    env->SetIntArrayRegion(indices, 0, jsize(v.size()), v.data());
}
