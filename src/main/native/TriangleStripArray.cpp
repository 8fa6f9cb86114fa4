#include "m3g.h"
#include "javax_microedition_m3g_TriangleStripArray.h"

// The strip lengths, or null (with IllegalArgumentException pending) where a strip is shorter than 3.
static TriangleStripArray* create(JNIEnv* env, jintArray stripLengths, long long& sum) {
    std::vector<int> lengths(env->GetArrayLength(stripLengths));
    env->GetIntArrayRegion(stripLengths, 0, jsize(lengths.size()), lengths.data());
    sum = 0;
    for (int l : lengths) {
        if (l < 3) return fail(env, IAE, "Strip shorter than 3 indices"), nullptr;
        sum += l;
    }
    TriangleStripArray* t = new TriangleStripArray;
    t->stripLengths = lengths;
    return t;
}

JNI(TriangleStripArray, jlong, createTriangleStripArrayN__I_3I)(JNIEnv* env, jclass, jint first, jintArray stripLengths) {
    long long sum;
    TriangleStripArray* t = create(env, stripLengths, sum);
    if (t && (first < 0 || first + sum > 65535)) delete t, t = nullptr, fail(env, IOOBE, "Indices outside 0..65535");
    for (int i = 0; t && i < sum; i++) t->indices.push_back(first + i);
    return handle(t);
}

JNI(TriangleStripArray, jlong, createTriangleStripArrayN___3I_3I)(JNIEnv* env, jclass, jintArray indices, jintArray stripLengths) {
    long long sum;
    TriangleStripArray* t = create(env, stripLengths, sum);
    if (!t) return 0;
    if (env->GetArrayLength(indices) < sum) return delete t, fail(env, IAE, "Fewer indices than the strips need"), 0;
    t->indices.resize(sum);
    env->GetIntArrayRegion(indices, 0, jsize(sum), t->indices.data());
    for (int i : t->indices)
        if (i < 0 || i > 65535) return delete t, fail(env, IOOBE, "Index outside 0..65535"), 0;
    return handle(t);
}
