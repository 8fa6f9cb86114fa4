#include "m3g.h"
#include "javax_microedition_m3g_Group.h"

Group::Group(const Group& g) : Node(g) {
    for (auto& c : g.children) addChild(static_cast<Node*>(c->duplicate()));
}

Group::~Group() {
    for (auto& c : children) c->parent = nullptr;
}

void Group::references(std::vector<Object3D*>& out) const {
    Node::references(out);
    out.insert(out.end(), children.begin(), children.end());
}

JNI(Group, jlong, createGroupN)(JNIEnv*, jclass) { return handle(new Group); }

JNI(Group, void, addChildN)(JNIEnv* env, jclass, jlong h, jlong child) {
    Group* g = P<Group>(h);
    Node* c = P<Node>(child);
    if (c->parent == g) return;
    if (c->parent) return fail(env, IAE, "Node already has a parent");
    for (Node* a = g; a; a = a->parent)
        if (a == c) return fail(env, IAE, "Cannot add an ancestor as a child");
    g->addChild(c);
}

JNI(Group, void, removeChildN)(JNIEnv*, jclass, jlong h, jlong child) {
    auto& children = P<Group>(h)->children;
    for (size_t i = 0; i < children.size(); i++)
        if (children[i] == P<Node>(child)) {
            children[i]->parent = nullptr;
            return (void)children.erase(children.begin() + i);
        }
}

JNI(Group, jint, getChildCountN)(JNIEnv*, jclass, jlong h) { return jint(P<Group>(h)->children.size()); }

JNI(Group, jobject, getChildN)(JNIEnv* env, jclass, jlong h, jint index) {
    auto& children = P<Group>(h)->children;
    if (index < 0 || size_t(index) >= children.size()) return fail(env, IOOBE, "No child at that index"), nullptr;
    return wrap(env, children[index]);
}

static float det3(const Mat4& a) {
    const float* m = a.m;
    return m[0] * (m[5] * m[10] - m[6] * m[9]) - m[1] * (m[4] * m[10] - m[6] * m[8]) + m[2] * (m[4] * m[9] - m[5] * m[8]);
}

static float dot(const float* a, const float* b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }

// Finds the nearest hit of a ray given in the group's space; each node is tested in its own space.
struct Picker {
    int scope;
    float o[3], d[3], tMax = INFINITY;
    bool mirrored = false; // the viewer's space is mirrored against the group's
    Camera* camera = nullptr; // the camera form also picks scaled sprites
    Mat4 toCamera;
    float ndc[2], nearZ, farZ; // the pick point; the depths of the ray's ends in the camera's space
    RayIntersection hit;

    bool better(float t) const { return t >= 0 && t <= tMax && (!hit.intersected || t < hit.distance); }

    void visit(Node* n, const Mat4& parentToGroup) {
        if (!n->pickingEnabled) return;
        Mat4 m = parentToGroup * n->composite();
        if (n->scope & scope) {
            if (auto* mesh = dynamic_cast<Mesh*>(n)) pickMesh(mesh, m);
            else if (auto* s = dynamic_cast<Sprite3D*>(n); s && s->scaled && camera) pickSprite(s, m);
        }
        for (Node* c : n->childNodes()) visit(c, m);
    }

    void pickMesh(Mesh* mesh, const Mat4& toGroup) {
        Mat4 inv = toGroup;
        if (!inv.invert()) return;
        float ro[4] = {o[0], o[1], o[2], 1}, rd[4] = {d[0], d[1], d[2], 0};
        inv.apply(ro), inv.apply(rd);
        bool flip = (det3(toGroup) < 0) != mirrored;
        std::vector<float> pos, nrm;
        mesh->deformed(pos, nrm);
        if (pos.empty()) return;
        for (size_t i = 0; i < mesh->submeshes.size(); i++) {
            Appearance* a = mesh->appearances[i];
            if (!a) continue; // a submesh without an appearance is neither rendered nor picked
            PolygonMode* pm = a->polygonMode;
            int cull = pm ? pm->culling : PolygonMode::CULL_BACK;
            bool cw = pm && pm->winding == PolygonMode::WINDING_CW;
            const IndexBuffer* ib = mesh->submeshes[i];
            size_t k = 0;
            for (int len : ib->stripLengths) {
                for (int j = 0; j + 2 < len; j++) {
                    const int* s = &ib->indices[k + j];
                    int v[3] = {s[0], s[1 + (j & 1)], s[2 - (j & 1)]}; // odd triangles keep the strip's winding
                    const float *p0 = &pos[3 * v[0]], *p1 = &pos[3 * v[1]], *p2 = &pos[3 * v[2]];
                    float e1[3], e2[3], pv[3], tv[3], qv[3];
                    for (int c = 0; c < 3; c++) e1[c] = p1[c] - p0[c], e2[c] = p2[c] - p0[c], tv[c] = ro[c] - p0[c];
                    cross(rd, e2, pv);
                    float det = dot(e1, pv);
                    bool front = ((det > 0) != cw) != flip;
                    if (det == 0 || (cull == PolygonMode::CULL_BACK && !front) || (cull == PolygonMode::CULL_FRONT && front)) continue;
                    cross(tv, e1, qv);
                    float u = dot(tv, pv) / det, w = dot(rd, qv) / det, t = dot(e2, qv) / det;
                    if (u >= 0 && w >= 0 && u + w <= 1 && better(t)) {
                        float b[3] = {1 - u - w, u, w};
                        hitMesh(mesh, int(i), v, b, t, nrm);
                    }
                }
                k += len;
            }
        }
    }

    void hitMesh(Mesh* mesh, int submesh, const int* v, const float* b, float t, const std::vector<float>& nrm) {
        hit = RayIntersection();
        hit.intersected = mesh, hit.distance = t, hit.submesh = submesh;
        if (!nrm.empty()) {
            for (int c = 0; c < 3; c++) hit.normal[c] = b[0] * nrm[3 * v[0] + c] + b[1] * nrm[3 * v[1] + c] + b[2] * nrm[3 * v[2] + c];
            normalize(hit.normal, 3);
        }
        const VertexBuffer* vb = mesh->vertices;
        for (int unit = 0; unit < MAX_TEXTURES; unit++) {
            const VertexArray* ta = vb->texCoords[unit];
            if (!ta) continue;
            std::vector<float> f;
            toFloats(ta, vb->texCoordScale[unit], vb->texCoordBias[unit], f);
            int n = ta->componentCount;
            float c[4] = {0, 0, 0, 1};
            for (int x = 0; x < 3; x++)
                for (int k = 0; k < n; k++) c[k] += b[x] * f[v[x] * n + k];
            if (Texture2D* tex = mesh->appearances[submesh]->textures[unit]) tex->composite().apply(c);
            hit.s[unit] = c[0] / c[3], hit.t[unit] = c[1] / c[3];
        }
    }

    // A scaled sprite is a unit square about its origin, facing the camera at the origin's depth.
    void pickSprite(Sprite3D* s, const Mat4& toGroup) {
        Mat4 mv = toCamera * toGroup;
        const float* m = mv.m;
        float p[3][4], st[2], t = (m[11] - nearZ) / (farZ - nearZ);
        for (int i = 0; i < 3; i++) {
            for (int c = 0; c < 4; c++) p[i][c] = m[4 * c + 3];
            if (i) p[i][i - 1] += hypotf(hypotf(m[i - 1], m[i + 3]), m[i + 7]) / 2;
            camera->projection().apply(p[i]);
        }
        for (int a = 0; a < 2; a++) {
            float c = p[0][a] / p[0][3];
            st[a] = (a ? c - ndc[1] : ndc[0] - c) / (2 * fabsf(p[a + 1][a] / p[a + 1][3] - c)) + .5f;
        }
        if (!(st[0] >= 0 && st[0] <= 1 && st[1] >= 0 && st[1] <= 1 && better(t))) return;
        hit = RayIntersection();
        hit.intersected = s, hit.distance = t, hit.s[0] = st[0], hit.t[0] = st[1];
    }

    bool pick(Group* g, jlong ri) {
        if (g->pickingEnabled)
            for (Node* c : g->childNodes()) visit(c, Mat4());
        if (!hit.intersected) return false;
        if (ri) {
            memcpy(hit.ray, o, sizeof o), memcpy(hit.ray + 3, d, sizeof d);
            *reinterpret_cast<RayIntersection*>(ri) = hit;
        }
        return true;
    }
};

JNI(Group, jboolean, pickN__JIFFFFFFJ)(JNIEnv* env, jclass, jlong h, jint scope, jfloat ox, jfloat oy, jfloat oz,
                                        jfloat dx, jfloat dy, jfloat dz, jlong ri) {
    if (dx == 0 && dy == 0 && dz == 0) return fail(env, IAE, "Pick ray direction is zero"), false;
    Picker p{scope, {ox, oy, oz}, {dx, dy, dz}};
    return p.pick(P<Group>(h), ri);
}

JNI(Group, jboolean, pickN__JIFFJJ)(JNIEnv* env, jclass, jlong h, jint scope, jfloat x, jfloat y, jlong camera, jlong ri) {
    Group* g = P<Group>(h);
    Picker p{scope};
    p.camera = P<Camera>(camera);
    Mat4 toGroup, unproject = p.camera->projection();
    if (!p.camera->transformTo(g, toGroup) || !g->transformTo(p.camera, p.toCamera)) {
        if (!env->ExceptionCheck()) fail(env, ISE, "Camera is not in this Group's scene graph");
        return false;
    }
    if (!unproject.invert()) return fail(env, AE, "Camera projection is not invertible"), false;
    p.ndc[0] = 2 * x - 1, p.ndc[1] = 1 - 2 * y;
    float n[4] = {p.ndc[0], p.ndc[1], -1, 1}, f[4] = {p.ndc[0], p.ndc[1], 1, 1};
    for (float* q : {n, f}) {
        unproject.apply(q);
        for (int c = 0; c < 3; c++) q[c] /= q[3];
        q[3] = 1;
    }
    p.nearZ = n[2], p.farZ = f[2];
    toGroup.apply(n), toGroup.apply(f);
    for (int c = 0; c < 3; c++) p.o[c] = n[c], p.d[c] = f[c] - n[c];
    p.tMax = 1, p.mirrored = det3(toGroup) < 0;
    return p.pick(g, ri);
}
