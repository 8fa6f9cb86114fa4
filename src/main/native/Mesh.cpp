#include "m3g.h"
#include "javax_microedition_m3g_Mesh.h"

void Mesh::references(std::vector<Object3D*>& out) const {
    Node::references(out);
    add(out, vertices.p);
    for (size_t i = 0; i < submeshes.size(); i++) add(out, submeshes[i].p), add(out, appearances[i].p);
}

void Mesh::deformed(std::vector<float>& positions, std::vector<float>& normals) const {
    positions.clear(), normals.clear();
    if (vertices->positions) toFloats(vertices->positions, vertices->positionScale, vertices->positionBias, positions);
    if (vertices->normals) toFloats(vertices->normals, 1, nullptr, normals);
}

// Fills a new mesh of type T with its vertex buffer, submeshes and appearances (all 0 when null).
template <class T> T* createMesh(JNIEnv* env, jlong vertices, jlongArray submeshes, jlongArray appearances) {
    T* m = new T;
    m->vertices = P<VertexBuffer>(vertices);
    std::vector<jlong> s(env->GetArrayLength(submeshes)), a(s.size());
    env->GetLongArrayRegion(submeshes, 0, jsize(s.size()), s.data());
    if (appearances) env->GetLongArrayRegion(appearances, 0, jsize(a.size()), a.data());
    for (size_t i = 0; i < s.size(); i++) m->submeshes.push_back(P<IndexBuffer>(s[i])), m->appearances.push_back(P<Appearance>(a[i]));
    return m;
}
template Mesh* createMesh<Mesh>(JNIEnv*, jlong, jlongArray, jlongArray);
template MorphingMesh* createMesh<MorphingMesh>(JNIEnv*, jlong, jlongArray, jlongArray);
template SkinnedMesh* createMesh<SkinnedMesh>(JNIEnv*, jlong, jlongArray, jlongArray);

jlongArray longs(JNIEnv* env, jlong value) {
    jlongArray a = env->NewLongArray(1);
    env->SetLongArrayRegion(a, 0, 1, &value);
    return a;
}

JNI(Mesh, jlong, createMeshN__JJJ)(JNIEnv* env, jclass, jlong vertices, jlong submesh, jlong appearance) {
    return handle(createMesh<Mesh>(env, vertices, longs(env, submesh), longs(env, appearance)));
}

JNI(Mesh, jlong, createMeshN__J_3J_3J)(JNIEnv* env, jclass, jlong vertices, jlongArray submeshes, jlongArray appearances) {
    return handle(createMesh<Mesh>(env, vertices, submeshes, appearances));
}

static bool badIndex(JNIEnv* env, jlong h, int index) {
    if (index >= 0 && size_t(index) < P<Mesh>(h)->submeshes.size()) return false;
    fail(env, IOOBE, "No submesh with that index");
    return true;
}

JNI(Mesh, void, setAppearanceN)(JNIEnv* env, jclass, jlong h, jint index, jlong appearance) {
    if (!badIndex(env, h, index)) P<Mesh>(h)->appearances[index] = P<Appearance>(appearance);
}

JNI(Mesh, jobject, getAppearanceN)(JNIEnv* env, jclass, jlong h, jint index) {
    return badIndex(env, h, index) ? nullptr : wrap(env, P<Mesh>(h)->appearances[index]);
}

JNI(Mesh, jobject, getIndexBufferN)(JNIEnv* env, jclass, jlong h, jint index) {
    return badIndex(env, h, index) ? nullptr : wrap(env, P<Mesh>(h)->submeshes[index]);
}

JNI(Mesh, jobject, getVertexBufferN)(JNIEnv* env, jclass, jlong h) { return wrap(env, P<Mesh>(h)->vertices); }

JNI(Mesh, jint, getSubmeshCountN)(JNIEnv*, jclass, jlong h) { return jint(P<Mesh>(h)->submeshes.size()); }
