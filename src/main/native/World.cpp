#include "m3g.h"
#include "javax_microedition_m3g_World.h"

void World::references(std::vector<Object3D*>& out) const {
    Group::references(out);
    add(out, background.p);
    add(out, activeCamera.p);
}

JNI(World, jlong, createWorld)(JNIEnv*, jclass) { return handle(new World); }

JNI(World, void, setBackgroundN)(JNIEnv*, jclass, jlong h, jlong background) { P<World>(h)->background = P<Background>(background); }

JNI(World, jobject, getBackgroundN)(JNIEnv* env, jclass, jlong h) { return wrap(env, P<World>(h)->background); }

JNI(World, void, setActiveCameraN)(JNIEnv*, jclass, jlong h, jlong camera) { P<World>(h)->activeCamera = P<Camera>(camera); }

JNI(World, jobject, getActiveCameraN)(JNIEnv* env, jclass, jlong h) { return wrap(env, P<World>(h)->activeCamera); }
