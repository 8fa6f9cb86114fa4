#include "m3g.h"
#include "javax_microedition_m3g_RayIntersection.h"

static RayIntersection* R(jlong h) { return reinterpret_cast<RayIntersection*>(h); }
#define GET(type, name, value) JNI(RayIntersection, type, name)(JNIEnv*, jclass, jlong h) { return R(h)->value; }

static jfloat texCoord(JNIEnv* env, const float* c, jint index) {
    if (index < 0 || index >= MAX_TEXTURES) return fail(env, IOOBE, "No texture unit with that index"), 0;
    return c[index];
}

JNI(RayIntersection, jlong, createRayIntersectionN)(JNIEnv*, jclass) { return reinterpret_cast<jlong>(new RayIntersection); }

JNI(RayIntersection, void, destroyRayIntersectionN)(JNIEnv*, jclass, jlong h) { delete R(h); }

JNI(RayIntersection, jobject, getIntersectedN)(JNIEnv* env, jclass, jlong h) { return wrap(env, R(h)->intersected); }

JNI(RayIntersection, void, getRayN)(JNIEnv* env, jclass, jlong h, jfloatArray ray) { env->SetFloatArrayRegion(ray, 0, 6, R(h)->ray); }

JNI(RayIntersection, jfloat, getTextureSN)(JNIEnv* env, jclass, jlong h, jint index) { return texCoord(env, R(h)->s, index); }

JNI(RayIntersection, jfloat, getTextureTN)(JNIEnv* env, jclass, jlong h, jint index) { return texCoord(env, R(h)->t, index); }

GET(jfloat, getDistanceN, distance)
GET(jint, getSubmeshIndexN, submesh)
GET(jfloat, getNormalXN, normal[0])
GET(jfloat, getNormalYN, normal[1])
GET(jfloat, getNormalZN, normal[2])
