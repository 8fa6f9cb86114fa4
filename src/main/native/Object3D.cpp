#include "m3g.h"
#include "javax_microedition_m3g_Object3D.h"
#include <unordered_set>

const char *const IAE = "java/lang/IllegalArgumentException", *const ISE = "java/lang/IllegalStateException",
           *const IOOBE = "java/lang/IndexOutOfBoundsException", *const NPE = "java/lang/NullPointerException",
           *const AE = "java/lang/ArithmeticException";

static JavaVM* javaVM;

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*) {
    javaVM = vm;
    return JNI_VERSION_1_6;
}

JNIEnv* jenv() {
    JNIEnv* env;
    javaVM->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6);
    return env;
}

void fail(JNIEnv* env, const char* exception, const char* message) { env->ThrowNew(env->FindClass(exception), message); }

Object3D::Object3D(const Object3D& o) : userID(o.userID), tracks(o.tracks) {
    if (o.userObject) userObject = jenv()->NewGlobalRef(o.userObject);
}

Object3D::~Object3D() {
    JNIEnv* env = jenv();
    if (self) env->DeleteWeakGlobalRef(self);
    if (userObject) env->DeleteGlobalRef(userObject);
}

void Object3D::references(std::vector<Object3D*>& out) const {
    for (auto& t : tracks) out.push_back(t);
}

jobject wrap(JNIEnv* env, Object3D* o) {
    if (!o) return nullptr;
    if (jobject w = o->self ? env->NewLocalRef(o->self) : nullptr) return w;
    jclass c = env->FindClass(o->javaClass());
    return env->NewObject(c, env->GetMethodID(c, "<init>", "(J)V"), handle(o));
}

void reachable(Object3D* root, std::vector<Object3D*>& out) {
    std::unordered_set<Object3D*> seen{root};
    out.push_back(root);
    for (size_t i = 0; i < out.size(); i++) {
        std::vector<Object3D*> refs;
        out[i]->references(refs);
        for (Object3D* r : refs) if (seen.insert(r).second) out.push_back(r);
    }
}

JNI(Object3D, void, setBackReference)(JNIEnv* env, jobject wrapper, jlong h) {
    Object3D* o = P(h);
    if (o->self) env->DeleteWeakGlobalRef(o->self);
    o->self = env->NewWeakGlobalRef(wrapper);
    o->refCount++;
}

JNI(Object3D, void, destroyObject3DN)(JNIEnv* env, jclass, jlong h) {
    Object3D* o = P(h);
    env->DeleteWeakGlobalRef(o->self);
    o->self = nullptr;
    if (--o->refCount == 0) delete o;
}

JNI(Object3D, jint, animateN)(JNIEnv*, jclass, jlong h, jint time) {
    std::vector<Object3D*> objects;
    reachable(P(h), objects);
    int validity = INT_MAX;
    for (Object3D* o : objects) {
        auto& tracks = o->tracks;
        for (size_t i = 0; i < tracks.size(); i++) {
            int property = tracks[i]->property, n = tracks[i]->sequence->components;
            bool first = true, active = false;
            for (size_t j = 0; j < i; j++) first &= tracks[j]->property != property;
            if (!first) continue;
            std::vector<float> sum(n), value(n);
            for (size_t j = i; j < tracks.size(); j++) {
                AnimationController* c = tracks[j]->controller;
                if (tracks[j]->property != property || !c) continue;
                if (!c->isActive(time)) {
                    if (time < c->activeStart) validity = std::min(validity, c->activeStart - time);
                    continue;
                }
                validity = c->speed != 0 ? 0 : c->activeStart == c->activeEnd ? validity : std::min(validity, c->activeEnd - time);
                tracks[j]->sequence->sample(c->position(time), value.data());
                for (int k = 0; k < n; k++) sum[k] += c->weight * value[k];
                active = true;
            }
            if (active) o->animate(property, sum.data(), n);
        }
    }
    return validity;
}

JNI(Object3D, jobject, duplicateN)(JNIEnv* env, jclass, jlong h) { return wrap(env, P(h)->duplicate()); }

JNI(Object3D, jobject, findN)(JNIEnv* env, jclass, jlong h, jint id) {
    std::vector<Object3D*> objects;
    reachable(P(h), objects);
    for (Object3D* o : objects) if (o->userID == id) return wrap(env, o);
    return nullptr;
}

JNI(Object3D, jint, getReferencesN)(JNIEnv* env, jclass, jlong h, jobjectArray array) {
    std::vector<Object3D*> refs;
    P(h)->references(refs);
    if (array && env->GetArrayLength(array) < jsize(refs.size())) return fail(env, IAE, "Array too short for references"), 0;
    for (size_t i = 0; array && i < refs.size(); i++) env->SetObjectArrayElement(array, jsize(i), wrap(env, refs[i]));
    return jint(refs.size());
}

JNI(Object3D, void, setUserIDN)(JNIEnv*, jclass, jlong h, jint id) { P(h)->userID = id; }

JNI(Object3D, jint, getUserIDN)(JNIEnv*, jclass, jlong h) { return P(h)->userID; }

JNI(Object3D, void, setUserObjectN)(JNIEnv* env, jclass, jlong h, jobject object) {
    Object3D* o = P(h);
    if (o->userObject) env->DeleteGlobalRef(o->userObject);
    o->userObject = object ? env->NewGlobalRef(object) : nullptr;
}

JNI(Object3D, jobject, getUserObjectN)(JNIEnv* env, jclass, jlong h) { return env->NewLocalRef(P(h)->userObject); }

JNI(Object3D, void, addAnimationTrackN)(JNIEnv* env, jclass, jlong h, jlong track) {
    Object3D* o = P(h);
    AnimationTrack* t = P<AnimationTrack>(track);
    for (auto& other : o->tracks) {
        if (other == t) return fail(env, IAE, "Track already added");
        if (other->property == t->property && other->sequence->components != t->sequence->components)
            return fail(env, ISE, "Track's component count differs from another track of the same property");
    }
    if (!o->animate(t->property, nullptr, 0)) return fail(env, IAE, "Property not animatable in this object");
    o->tracks.push_back(t);
}

JNI(Object3D, jobject, getAnimationTrackN)(JNIEnv* env, jclass, jlong h, jint index) {
    auto& tracks = P(h)->tracks;
    if (index < 0 || size_t(index) >= tracks.size()) return fail(env, IOOBE, "No animation track at that index"), nullptr;
    return wrap(env, tracks[index]);
}

JNI(Object3D, void, removeAnimationTrackN)(JNIEnv*, jclass, jlong h, jlong track) {
    auto& tracks = P(h)->tracks;
    for (size_t i = 0; i < tracks.size(); i++)
        if (tracks[i] == P<AnimationTrack>(track)) return (void)tracks.erase(tracks.begin() + i);
}

JNI(Object3D, jint, getAnimationTrackCountN)(JNIEnv*, jclass, jlong h) { return jint(P(h)->tracks.size()); }
