#include "m3g.h"
#include "javax_microedition_m3g_MorphingMesh.h"

void MorphingMesh::references(std::vector<Object3D*>& out) const {
    Mesh::references(out);
    out.insert(out.end(), targets.begin(), targets.end());
}

bool MorphingMesh::animate(int property, const float* v, int n) {
    if (property != AnimationTrack::MORPH_WEIGHTS) return Mesh::animate(property, v, n);
    for (size_t i = 0; v && i < weights.size(); i++) weights[i] = int(i) < n ? v[i] : 0;
    return true;
}

// base + the sum of weight x (target - base), for the positions and for the normals
void MorphingMesh::deformed(std::vector<float>& positions, std::vector<float>& normals) const {
    Mesh::deformed(positions, normals);
    std::vector<float> base[2] = {positions, normals}, target;
    for (size_t t = 0; t < targets.size(); t++) {
        VertexArray* arrays[2] = {targets[t]->positions, targets[t]->normals};
        std::vector<float>* out[2] = {&positions, &normals};
        for (int k = 0; k < 2; k++) {
            if (!arrays[k] || arrays[k]->values.size() != base[k].size()) continue;
            toFloats(arrays[k], k ? 1 : targets[t]->positionScale, k ? nullptr : targets[t]->positionBias, target);
            for (size_t i = 0; i < target.size(); i++) (*out[k])[i] += weights[t] * (target[i] - base[k][i]);
        }
    }
}

static jlong create(JNIEnv* env, jlong base, jlongArray targets, jlongArray submeshes, jlongArray appearances) {
    MorphingMesh* m = createMesh<MorphingMesh>(env, base, submeshes, appearances);
    std::vector<jlong> t(env->GetArrayLength(targets));
    env->GetLongArrayRegion(targets, 0, jsize(t.size()), t.data());
    for (jlong v : t) m->targets.push_back(P<VertexBuffer>(v));
    m->weights.assign(t.size(), 0);
    return handle(m);
}

JNI(MorphingMesh, jlong, createMorphingMeshN__J_3JJJ)(JNIEnv* env, jclass, jlong base, jlongArray targets, jlong submesh, jlong appearance) {
    return create(env, base, targets, longs(env, submesh), longs(env, appearance));
}

JNI(MorphingMesh, jlong, createMorphingMeshN__J_3J_3J_3J)(JNIEnv* env, jclass, jlong base, jlongArray targets, jlongArray submeshes, jlongArray appearances) {
    return create(env, base, targets, submeshes, appearances);
}

JNI(MorphingMesh, jobject, getMorphTargetN)(JNIEnv* env, jclass, jlong h, jint index) {
    auto& t = P<MorphingMesh>(h)->targets;
    if (index < 0 || size_t(index) >= t.size()) return fail(env, IOOBE, "No morph target with that index"), nullptr;
    return wrap(env, t[index]);
}

JNI(MorphingMesh, jint, getMorphTargetCountN)(JNIEnv*, jclass, jlong h) { return jint(P<MorphingMesh>(h)->targets.size()); }

static bool tooShort(JNIEnv* env, jlong h, jfloatArray weights) {
    if (size_t(env->GetArrayLength(weights)) >= P<MorphingMesh>(h)->weights.size()) return false;
    fail(env, IAE, "Weights array shorter than the morph target count");
    return true;
}

JNI(MorphingMesh, void, setWeightsN)(JNIEnv* env, jclass, jlong h, jfloatArray weights) {
    auto& w = P<MorphingMesh>(h)->weights;
    if (!tooShort(env, h, weights)) env->GetFloatArrayRegion(weights, 0, jsize(w.size()), w.data());
}

JNI(MorphingMesh, void, getWeightsN)(JNIEnv* env, jclass, jlong h, jfloatArray weights) {
    auto& w = P<MorphingMesh>(h)->weights;
    if (!tooShort(env, h, weights)) env->SetFloatArrayRegion(weights, 0, jsize(w.size()), w.data());
}
