#include "m3g.h"
#include "javax_microedition_m3g_AnimationTrack.h"

void AnimationTrack::references(std::vector<Object3D*>& out) const {
    Object3D::references(out);
    add(out, sequence.p), add(out, controller.p);
}

bool AnimationTrack::fits(int property, int n) {
    switch (property) {
    case AnimationTrack::AMBIENT_COLOR: case AnimationTrack::COLOR: case AnimationTrack::DIFFUSE_COLOR:
    case AnimationTrack::EMISSIVE_COLOR: case AnimationTrack::SPECULAR_COLOR: case AnimationTrack::TRANSLATION:
        return n == 3;
    case AnimationTrack::CROP: return n == 2 || n == 4;
    case AnimationTrack::MORPH_WEIGHTS: return true;
    case AnimationTrack::ORIENTATION: return n == 4;
    case AnimationTrack::SCALE: return n == 1 || n == 3;
    }
    return n == 1;
}

JNI(AnimationTrack, jlong, createAnimationTrackN)(JNIEnv* env, jclass, jlong sequence, jint property) {
    if (!sequence) return fail(env, NPE, "Null keyframe sequence"), 0;
    if (property < AnimationTrack::ALPHA || property > AnimationTrack::VISIBILITY) return fail(env, IAE, "Bad property"), 0;
    if (!AnimationTrack::fits(property, P<KeyframeSequence>(sequence)->components))
        return fail(env, IAE, "Keyframe component count does not fit the property"), 0;
    return handle(new AnimationTrack(P<KeyframeSequence>(sequence), property));
}

JNI(AnimationTrack, void, setControllerN)(JNIEnv*, jclass, jlong h, jlong controller) {
    P<AnimationTrack>(h)->controller = P<AnimationController>(controller);
}
