#include "m3g.h"
#include "javax_microedition_m3g_SkinnedMesh.h"

static void pairNodes(Node* a, Node* b, std::vector<std::pair<Node*, Node*>>& pairs) {
    pairs.push_back({a, b});
    std::vector<Node*> ca = a->childNodes(), cb = b->childNodes();
    for (size_t i = 0; i < ca.size(); i++) pairNodes(ca[i], cb[i], pairs);
}

SkinnedMesh::SkinnedMesh(const SkinnedMesh& s) : Mesh(s), bones(s.bones) {
    skeleton = static_cast<Group*>(s.skeleton->duplicate());
    skeleton->parent = this;
    std::vector<std::pair<Node*, Node*>> pairs;
    pairNodes(s.skeleton, skeleton, pairs);
    for (auto& b : bones)
        for (auto& p : pairs)
            if (b.node == p.first) b.node = p.second;
}

SkinnedMesh::~SkinnedMesh() {
    if (skeleton) skeleton->parent = nullptr; // null when the loader met a bad record before the skeleton
}

void SkinnedMesh::references(std::vector<Object3D*>& out) const {
    Mesh::references(out);
    out.push_back(skeleton);
}

// Each vertex becomes the weighted mean of its bones' transforms (bone now x bone at rest) applied to it.
void SkinnedMesh::deformed(std::vector<float>& positions, std::vector<float>& normals) const {
    Mesh::deformed(positions, normals);
    int n = int(positions.size() / 3);
    std::vector<float> p(positions.size()), q(normals.size()), total(n);
    for (auto& b : bones) {
        Mat4 m;
        if (!b.node->transformTo(this, m)) continue;
        m = m * b.atRest;
        for (int v = std::max(b.firstVertex, 0); v < std::min(b.firstVertex + b.vertexCount, n); v++) {
            float x[4] = {positions[3 * v], positions[3 * v + 1], positions[3 * v + 2], 1};
            m.apply(x);
            for (int i = 0; i < 3; i++) p[3 * v + i] += b.weight * x[i];
            if (!normals.empty()) {
                float y[4] = {normals[3 * v], normals[3 * v + 1], normals[3 * v + 2], 0};
                m.apply(y);
                for (int i = 0; i < 3; i++) q[3 * v + i] += b.weight * y[i];
            }
            total[v] += b.weight;
        }
    }
    for (int v = 0; v < n; v++)
        for (int i = 0; total[v] > 0 && i < 3; i++) {
            positions[3 * v + i] = p[3 * v + i] / total[v];
            if (!normals.empty()) normals[3 * v + i] = q[3 * v + i] / total[v];
        }
}

static jlong create(JNIEnv* env, jlong vertices, jlongArray submeshes, jlongArray appearances, jlong skeleton) {
    SkinnedMesh* m = createMesh<SkinnedMesh>(env, vertices, submeshes, appearances);
    m->skeleton = P<Group>(skeleton);
    m->skeleton->parent = m;
    return handle(m);
}

JNI(SkinnedMesh, jlong, createSkinnedMeshN__JJJJ)(JNIEnv* env, jclass, jlong vertices, jlong submesh, jlong appearance, jlong skeleton) {
    return create(env, vertices, longs(env, submesh), longs(env, appearance), skeleton);
}

JNI(SkinnedMesh, jlong, createSkinnedMeshN__J_3J_3JJ)(JNIEnv* env, jclass, jlong vertices, jlongArray submeshes, jlongArray appearances, jlong skeleton) {
    return create(env, vertices, submeshes, appearances, skeleton);
}

JNI(SkinnedMesh, jobject, getSkeletonN)(JNIEnv* env, jclass, jlong h) { return wrap(env, P<SkinnedMesh>(h)->skeleton); }

static bool inSkeleton(JNIEnv* env, SkinnedMesh* m, Node* bone) {
    for (Node* n = bone; n; n = n->parent)
        if (n == m->skeleton) return true;
    fail(env, IAE, "Bone is not in the skeleton of this mesh");
    return false;
}

JNI(SkinnedMesh, void, addTransformN)(JNIEnv* env, jclass, jlong h, jlong bone, jint weight, jint first, jint count) {
    SkinnedMesh* m = P<SkinnedMesh>(h);
    Mat4 atRest;
    if (inSkeleton(env, m, P<Node>(bone)) && m->transformTo(P<Node>(bone), atRest))
        m->bones.push_back({P<Node>(bone), weight, first, count, atRest});
}

JNI(SkinnedMesh, void, getBoneTransformN)(JNIEnv* env, jclass, jlong h, jlong bone, jlong transform) {
    SkinnedMesh* m = P<SkinnedMesh>(h);
    if (!inSkeleton(env, m, P<Node>(bone))) return;
    for (auto& b : m->bones)
        if (b.node == P<Node>(bone)) return (void)(*reinterpret_cast<Mat4*>(transform) = b.atRest);
    fail(env, IAE, "Node is not a bone of this mesh");
}

JNI(SkinnedMesh, jint, getBoneVerticesN)(JNIEnv* env, jclass, jlong h, jlong bone, jintArray indices, jfloatArray weights) {
    SkinnedMesh* m = P<SkinnedMesh>(h);
    if (!inSkeleton(env, m, P<Node>(bone))) return 0;
    std::vector<float> total(m->vertices->vertexCount()), mine(total.size());
    for (auto& b : m->bones)
        for (int v = std::max(b.firstVertex, 0); v < std::min(b.firstVertex + b.vertexCount, int(total.size())); v++)
            total[v] += b.weight, mine[v] += b.node == P<Node>(bone) ? b.weight : 0;
    std::vector<jint> found;
    std::vector<jfloat> share;
    for (size_t v = 0; v < total.size(); v++)
        if (mine[v] > 0) found.push_back(jint(v)), share.push_back(mine[v] / total[v]);
    jsize n = jsize(found.size());
    if ((indices && env->GetArrayLength(indices) < n) || (weights && env->GetArrayLength(weights) < n))
        return fail(env, IAE, "Arrays too short for the bone's vertices"), 0;
    if (indices) env->SetIntArrayRegion(indices, 0, n, found.data());
    if (weights) env->SetFloatArrayRegion(weights, 0, n, share.data());
    return n;
}
