#include "m3g.h"
#include "javax_microedition_m3g_CompositingMode.h"

JNI(CompositingMode, jlong, createCompositingModeN)(JNIEnv*, jclass) { return handle(new CompositingMode); }

ACCESSORS(CompositingMode, jint, blending, setBlendingN, getBlendingN)
ACCESSORS(CompositingMode, jfloat, alphaThreshold, setAlphaThresholdN, getAlphaThresholdN)
ACCESSORS(CompositingMode, jboolean, alphaWrite, setAlphaWriteEnableN, isAlphaWriteEnabledN)
ACCESSORS(CompositingMode, jboolean, colorWrite, setColorWriteEnableN, isColorWriteEnabledN)
ACCESSORS(CompositingMode, jboolean, depthWrite, setDepthWriteEnableN, isDepthWriteEnabledN)
ACCESSORS(CompositingMode, jboolean, depthTest, setDepthTestEnableN, isDepthTestEnabledN)
GETTER(CompositingMode, jfloat, depthOffsetFactor, getDepthOffsetFactorN)
GETTER(CompositingMode, jfloat, depthOffsetUnits, getDepthOffsetUnitsN)

JNI(CompositingMode, void, setDepthOffsetN)(JNIEnv*, jclass, jlong h, jfloat factor, jfloat units) {
    P<CompositingMode>(h)->depthOffsetFactor = factor;
    P<CompositingMode>(h)->depthOffsetUnits = units;
}
