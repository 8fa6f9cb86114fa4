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
