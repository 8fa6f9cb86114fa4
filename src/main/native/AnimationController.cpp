#include "m3g.h"
#include "javax_microedition_m3g_AnimationController.h"

JNI(AnimationController, jlong, createAnimationControllerN)(JNIEnv*, jclass) { return handle(new AnimationController); }

JNI(AnimationController, void, setActiveIntervalN)(JNIEnv* env, jclass, jlong h, jint start, jint end) {
    if (start > end) return fail(env, IAE, "Active interval starts after it ends");
    P<AnimationController>(h)->activeStart = start;
    P<AnimationController>(h)->activeEnd = end;
}

JNI(AnimationController, void, setSpeedN)(JNIEnv*, jclass, jlong h, jfloat speed, jint worldTime) {
    AnimationController* c = P<AnimationController>(h);
    c->refSequenceTime = c->position(worldTime);
    c->refWorldTime = worldTime;
    c->speed = speed;
}

JNI(AnimationController, void, setPositionN)(JNIEnv*, jclass, jlong h, jfloat sequenceTime, jint worldTime) {
    P<AnimationController>(h)->refSequenceTime = sequenceTime;
    P<AnimationController>(h)->refWorldTime = worldTime;
}

JNI(AnimationController, jfloat, getPositionN)(JNIEnv*, jclass, jlong h, jint worldTime) {
    return P<AnimationController>(h)->position(worldTime);
}

JNI(AnimationController, void, setWeightN)(JNIEnv* env, jclass, jlong h, jfloat weight) {
    if (weight < 0) return fail(env, IAE, "Negative weight");
    P<AnimationController>(h)->weight = weight;
}

GETTER(AnimationController, jint, activeStart, getActiveIntervalStartN)
GETTER(AnimationController, jint, activeEnd, getActiveIntervalEndN)
GETTER(AnimationController, jfloat, speed, getSpeedN)
GETTER(AnimationController, jint, refWorldTime, getRefWorldTimeN)
GETTER(AnimationController, jfloat, weight, getWeightN)
