#include "m3g.h"
#include "javax_microedition_m3g_PolygonMode.h"

JNI(PolygonMode, jlong, createPolygonModeN)(JNIEnv*, jclass) { return handle(new PolygonMode); }

ACCESSORS(PolygonMode, jint, culling, setCullingN, getCullingN)
ACCESSORS(PolygonMode, jint, winding, setWindingN, getWindingN)
ACCESSORS(PolygonMode, jint, shading, setShadingN, getShadingN)
ACCESSORS(PolygonMode, jboolean, twoSidedLighting, setTwoSidedLightingEnableN, isTwoSidedLightingEnabledN)
ACCESSORS(PolygonMode, jboolean, localCameraLighting, setLocalCameraLightingEnableN, isLocalCameraLightingEnabledN)
ACCESSORS(PolygonMode, jboolean, perspectiveCorrection, setPerspectiveCorrectionEnableN, isPerspectiveCorrectionEnabledN)
