#include "m3g.h"
#include "javax_microedition_m3g_Node.h"

Node::Node(const Node& n)
    : Transformable(n), renderingEnabled(n.renderingEnabled), pickingEnabled(n.pickingEnabled), scope(n.scope),
      alphaFactor(n.alphaFactor), alignReference{n.alignReference[0], n.alignReference[1]},
      alignTarget{n.alignTarget[0], n.alignTarget[1]} {}

static const Node* toRoot(const Node* n, Mat4& m) {
    for (; n->parent; n = n->parent) m = n->composite() * m;
    return n;
}

bool Node::transformTo(const Node* target, Mat4& out) const {
    Mat4 a, b;
    if (toRoot(this, a) != toRoot(target, b)) return false;
    if (!b.invert()) return fail(jenv(), AE, "Transform to the target node is not invertible"), false;
    out = b * a;
    return true;
}

// The direction that the alignment target gives, in the node's space after its translation.
static bool direction(Node* n, Node* reference, int target, float* d) {
    Mat4 m;
    if (!reference->transformTo(n, m)) return false;
    float v[4] = {0, 0, 0, 1};
    if (target != Node::ORIGIN) v[3] = 0, v[target - Node::X_AXIS] = 1;
    (n->composite() * m).apply(v);
    for (int i = 0; i < 3; i++) d[i] = v[i] - (target == Node::ORIGIN ? n->translation[i] : 0);
    normalize(d, 3);
    return d[0] != 0 || d[1] != 0 || d[2] != 0;
}

static void basisToQuat(const float* x, const float* y, const float* z, float* q) {
    float t = x[0] + y[1] + z[2];
    if (t > 0) q[3] = sqrtf(1 + t) / 2, q[0] = (y[2] - z[1]) / (4 * q[3]), q[1] = (z[0] - x[2]) / (4 * q[3]), q[2] = (x[1] - y[0]) / (4 * q[3]);
    else if (x[0] >= y[1] && x[0] >= z[2]) q[0] = sqrtf(1 + x[0] - y[1] - z[2]) / 2, q[1] = (x[1] + y[0]) / (4 * q[0]), q[2] = (z[0] + x[2]) / (4 * q[0]), q[3] = (y[2] - z[1]) / (4 * q[0]);
    else if (y[1] >= z[2]) q[1] = sqrtf(1 + y[1] - x[0] - z[2]) / 2, q[0] = (x[1] + y[0]) / (4 * q[1]), q[2] = (y[2] + z[1]) / (4 * q[1]), q[3] = (z[0] - x[2]) / (4 * q[1]);
    else q[2] = sqrtf(1 + z[2] - x[0] - y[1]) / 2, q[0] = (z[0] + x[2]) / (4 * q[2]), q[1] = (y[2] + z[1]) / (4 * q[2]), q[3] = (x[1] - y[0]) / (4 * q[2]);
    normalize(q, 4);
}

void Node::align(Node* reference) {
    float d[2][3];
    bool has[2];
    for (int a = 0; a < 2; a++) {
        Node* r = alignReference[a] ? alignReference[a].p : reference;
        has[a] = alignTarget[a] != NONE && r && direction(this, r, alignTarget[a], d[a]);
    }
    if (has[0] && has[1]) {
        float x[3], y[3];
        cross(d[1], d[0], x);
        normalize(x, 3);
        cross(d[0], x, y);
        if (x[0] != 0 || x[1] != 0 || x[2] != 0) basisToQuat(x, y, d[0], orientation);
    } else if (has[0] || has[1]) { // the shortest rotation that turns the axis onto its direction
        int a = has[0] ? 0 : 1;
        float axis[4] = {0, 0, 0, 0}, q[4];
        axis[a ? 1 : 2] = 1;
        rotation(orientation).apply(axis);
        cross(axis, d[a], q);
        q[3] = 1 + axis[0] * d[a][0] + axis[1] * d[a][1] + axis[2] * d[a][2];
        if (q[3] < 1e-6f) { // opposite: a half turn about any perpendicular axis
            float other[3] = {axis[1], axis[2], axis[0]};
            cross(axis, other, q);
            q[3] = 0;
        }
        normalize(q, 4);
        quatMul(q, orientation, orientation);
    }
    for (Node* c : childNodes()) c->align(reference);
}

bool Node::animate(int property, const float* v, int n) {
    switch (property) {
    case AnimationTrack::ALPHA:
        if (v) alphaFactor = clamp01(v[0]);
        return true;
    case AnimationTrack::PICKABILITY:
        if (v) pickingEnabled = v[0] >= .5f;
        return true;
    case AnimationTrack::VISIBILITY:
        if (v) renderingEnabled = v[0] >= .5f;
        return true;
    }
    return Transformable::animate(property, v, n);
}

JNI(Node, void, setRenderingEnableN)(JNIEnv*, jclass, jlong h, jboolean enable) { P<Node>(h)->renderingEnabled = enable; }

JNI(Node, void, setPickingEnableN)(JNIEnv*, jclass, jlong h, jboolean enable) { P<Node>(h)->pickingEnabled = enable; }

JNI(Node, void, setScopeN)(JNIEnv*, jclass, jlong h, jint scope) { P<Node>(h)->scope = scope; }

JNI(Node, void, setAlphaFactorN)(JNIEnv*, jclass, jlong h, jfloat alpha) { P<Node>(h)->alphaFactor = alpha; }

JNI(Node, jboolean, isRenderingEnabledN)(JNIEnv*, jclass, jlong h) { return P<Node>(h)->renderingEnabled; }

JNI(Node, jboolean, isPickingEnabledN)(JNIEnv*, jclass, jlong h) { return P<Node>(h)->pickingEnabled; }

JNI(Node, jint, getScopeN)(JNIEnv*, jclass, jlong h) { return P<Node>(h)->scope; }

JNI(Node, jfloat, getAlphaFactorN)(JNIEnv*, jclass, jlong h) { return P<Node>(h)->alphaFactor; }

JNI(Node, jobject, getParentN)(JNIEnv* env, jclass, jlong h) { return wrap(env, P<Node>(h)->parent); }

JNI(Node, jboolean, getTransformToN)(JNIEnv*, jclass, jlong h, jlong target, jlong transform) {
    return P<Node>(h)->transformTo(P<Node>(target), *reinterpret_cast<Mat4*>(transform));
}

JNI(Node, void, alignN)(JNIEnv*, jclass, jlong h, jlong reference) { P<Node>(h)->align(P<Node>(reference)); }

JNI(Node, void, setAlignmentN)(JNIEnv*, jclass, jlong h, jlong zRef, jint zAxis, jlong yRef, jint yAxis) {
    Node* n = P<Node>(h);
    n->alignReference[0] = P<Node>(zRef), n->alignTarget[0] = zAxis;
    n->alignReference[1] = P<Node>(yRef), n->alignTarget[1] = yAxis;
}

JNI(Node, jint, getAlignmentTargetN)(JNIEnv*, jclass, jlong h, jint axis) { return P<Node>(h)->alignTarget[axis != Node::Z_AXIS]; }

JNI(Node, jobject, getAlignmentReferenceN)(JNIEnv* env, jclass, jlong h, jint axis) {
    return wrap(env, P<Node>(h)->alignReference[axis != Node::Z_AXIS]);
}
