// The native classes of M3GJNI and the few helpers they share. Each Java class keeps its state in
// the struct of the same name here; its .cpp holds that class's logic and JNI functions.
#pragma once
#include <jni.h>
#include <algorithm>
#include <atomic>
#include <climits>
#include <cmath>
#include <cstring>
#include <utility>
#include <vector>

#define JNI(cls, ret, name) extern "C" JNIEXPORT ret JNICALL Java_javax_microedition_m3g_##cls##_##name
// A native setter and getter that only store and read one field
#define ACCESSORS(cls, type, field, setter, getter) \
    JNI(cls, void, setter)(JNIEnv*, jclass, jlong h, type v) { P<cls>(h)->field = v; } \
    JNI(cls, type, getter)(JNIEnv*, jclass, jlong h) { return P<cls>(h)->field; }
#define GETTER(cls, type, field, getter) \
    JNI(cls, type, getter)(JNIEnv*, jclass, jlong h) { return P<cls>(h)->field; }
// A setter and getter of a link to another Object3D
#define LINK(cls, type, field, setter, getter) \
    JNI(cls, void, setter)(JNIEnv*, jclass, jlong h, jlong v) { P<cls>(h)->field = P<type>(v); } \
    JNI(cls, jobject, getter)(JNIEnv* env, jclass, jlong h) { return wrap(env, P<cls>(h)->field); }

enum { MAX_TEXTURES = 2, MAX_LIGHTS = 8, MAX_DIMENSION = 1024 };

extern const char *const IAE, *const ISE, *const IOOBE, *const NPE, *const AE;
void fail(JNIEnv* env, const char* exception, const char* message);
JNIEnv* jenv();

// Row-major 4x4 matrix; vectors are columns, v' = M v.
struct Mat4 {
    float m[16] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    Mat4 operator*(const Mat4& b) const;
    void apply(float* v) const; // v holds 4 floats
    bool invert();
    void transpose();
};
Mat4 translation(float x, float y, float z);
Mat4 scaling(float x, float y, float z);
Mat4 rotation(const float* q); // q: quaternion x, y, z, w of unit length
void axisAngle(float degrees, float x, float y, float z, float* q);
void quatMul(const float* a, const float* b, float* out);
void normalize(float* v, int n);
void cross(const float* a, const float* b, float* out); // out may be a or b
inline float clamp01(float x) { return x < 0 ? 0 : x > 1 ? 1 : x; }
inline void unpackColor(int argb, float* rgba) {
    for (int i = 0; i < 4; i++) rgba[i] = ((argb >> (i == 3 ? 24 : 16 - 8 * i)) & 255) / 255.f;
}
inline int packColor(const float* rgb, int alpha) { // alpha: 0..255
    int c = alpha << 24;
    for (int i = 0; i < 3; i++) c |= int(clamp01(rgb[i]) * 255 + .5f) << (16 - 8 * i);
    return c;
}

// Counted link to an Object3D; the object is deleted when its last link and wrapper let go.
template <class T> struct Ref {
    T* p = nullptr;
    Ref() {}
    Ref(T* q) : p(q) { if (p) p->refCount++; }
    Ref(const Ref& r) : Ref(r.p) {}
    ~Ref() { if (p && --p->refCount == 0) delete p; }
    Ref& operator=(const Ref& r) { Ref t(r); std::swap(p, t.p); return *this; }
    T* operator->() const { return p; }
    operator T*() const { return p; }
};

struct AnimationTrack;
struct Object3D {
    std::atomic<int> refCount{0}; // wrappers are released on the finalizer thread
    jweak self = nullptr; // the Java wrapper, while it lives
    jint userID = 0;
    jobject userObject = nullptr; // global reference
    std::vector<Ref<AnimationTrack>> tracks;
    Object3D() {}
    Object3D(const Object3D& o);
    virtual ~Object3D();
    virtual const char* javaClass() const = 0;
    virtual Object3D* duplicate() const = 0;
    virtual void references(std::vector<Object3D*>& out) const;
    // Applies an animated value of n floats to the property; with value null it only tells
    // whether this class has the property.
    virtual bool animate(int property, const float* value, int n) { return false; }
};
#define M3G_CLASS(T) \
    const char* javaClass() const override { return "javax/microedition/m3g/" #T; } \
    Object3D* duplicate() const override { return new T(*this); }

template <class T = Object3D> T* P(jlong h) { return static_cast<T*>(reinterpret_cast<Object3D*>(h)); }
inline jlong handle(Object3D* o) { return reinterpret_cast<jlong>(o); }
jobject wrap(JNIEnv* env, Object3D* o); // the live wrapper, else a new one of its Java class
void reachable(Object3D* root, std::vector<Object3D*>& out); // root and all it references
template <class T> void add(std::vector<Object3D*>& out, T* o) { if (o) out.push_back(o); }

struct Transformable : Object3D {
    float translation[3] = {0, 0, 0}, scale[3] = {1, 1, 1}, orientation[4] = {0, 0, 0, 1};
    Mat4 transform;
    Mat4 composite() const; // T R S M
    bool animate(int property, const float* value, int n) override;
};

struct Node : Transformable {
    enum { NONE = 144, ORIGIN, X_AXIS, Y_AXIS, Z_AXIS };
    Node* parent = nullptr;
    bool renderingEnabled = true, pickingEnabled = true;
    int scope = -1;
    float alphaFactor = 1;
    Ref<Node> alignReference[2]; // Z, then Y
    int alignTarget[2] = {NONE, NONE};
    Node() {}
    Node(const Node& n);
    // From this node's space to the target's; false where they share no root. A singular
    // transform leaves ArithmeticException pending and returns false.
    bool transformTo(const Node* target, Mat4& out) const;
    void align(Node* reference);
    virtual std::vector<Node*> childNodes() const { return {}; } // the scene graph below: children, a skeleton
    bool animate(int property, const float* value, int n) override;
};

struct Group : Node {
    std::vector<Ref<Node>> children;
    Group() {}
    Group(const Group& g);
    ~Group();
    void addChild(Node* child) { children.push_back(child); child->parent = this; }
    std::vector<Node*> childNodes() const override { return {children.begin(), children.end()}; }
    M3G_CLASS(Group)
    void references(std::vector<Object3D*>& out) const override;
};

struct Background;
struct Camera;
struct World : Group {
    Ref<Background> background;
    Ref<Camera> activeCamera;
    M3G_CLASS(World)
    void references(std::vector<Object3D*>& out) const override;
};

struct Camera : Node {
    enum { GENERIC = 48, PARALLEL, PERSPECTIVE };
    int type = GENERIC;
    float params[4] = {0, 0, 0, 0}; // fovy or height, aspect ratio, near, far
    Mat4 generic;
    Mat4 projection() const;
    M3G_CLASS(Camera)
    bool animate(int property, const float* value, int n) override;
};

struct Light : Node {
    enum { AMBIENT = 128, DIRECTIONAL, OMNI, SPOT };
    int mode = DIRECTIONAL, color = 0xFFFFFF;
    float intensity = 1, spotAngle = 45, spotExponent = 0, attenuation[3] = {1, 0, 0};
    M3G_CLASS(Light)
    bool animate(int property, const float* value, int n) override;
};

struct Image2D : Object3D {
    enum { ALPHA = 96, LUMINANCE, LUMINANCE_ALPHA, RGB, RGBA };
    int format, width, height;
    bool isMutable;
    std::vector<unsigned char> pixels; // rows top first, bytesPerPixel() a pixel
    Image2D(int format, int width, int height, bool isMutable)
        : format(format), width(width), height(height), isMutable(isMutable),
          pixels(size_t(width) * height * bytesPerPixel(format), 255) {}
    static int bytesPerPixel(int format) { return format == RGBA ? 4 : format == RGB ? 3 : format == LUMINANCE_ALPHA ? 2 : 1; }
    // The pixels from one palette index each; an index past the palette gives zeros.
    void depalettise(const unsigned char* indices, const unsigned char* palette, size_t paletteLength);
    M3G_CLASS(Image2D)
};

struct Texture2D : Transformable {
    enum { FILTER_BASE_LEVEL = 208, FILTER_LINEAR, FILTER_NEAREST, FUNC_ADD = 224, FUNC_BLEND, FUNC_DECAL,
           FUNC_MODULATE, FUNC_REPLACE, WRAP_CLAMP = 240, WRAP_REPEAT };
    Ref<Image2D> image;
    int levelFilter = FILTER_BASE_LEVEL, imageFilter = FILTER_NEAREST, wrapS = WRAP_REPEAT, wrapT = WRAP_REPEAT;
    int blending = FUNC_MODULATE, blendColor = 0;
    static bool fits(const Image2D* i) { // sides powers of two, at most the maximum dimension
        for (int side : {i->width, i->height}) if (side > MAX_DIMENSION || (side & (side - 1))) return false;
        return true;
    }
    M3G_CLASS(Texture2D)
    void references(std::vector<Object3D*>& out) const override;
    bool animate(int property, const float* value, int n) override;
};

struct Material : Object3D {
    enum { AMBIENT = 1024, DIFFUSE = 2048, EMISSIVE = 4096, SPECULAR = 8192 };
    int ambient = 0x333333, diffuse = int(0xFFCCCCCC), emissive = 0, specular = 0;
    float shininess = 0;
    bool vertexColorTracking = false;
    M3G_CLASS(Material)
    bool animate(int property, const float* value, int n) override;
};

struct PolygonMode : Object3D {
    enum { CULL_BACK = 160, CULL_FRONT, CULL_NONE, SHADE_FLAT = 164, SHADE_SMOOTH, WINDING_CCW = 168, WINDING_CW };
    int culling = CULL_BACK, shading = SHADE_SMOOTH, winding = WINDING_CCW;
    bool twoSidedLighting = false, localCameraLighting = false, perspectiveCorrection = false;
    M3G_CLASS(PolygonMode)
};

struct CompositingMode : Object3D {
    enum { ALPHA = 64, ALPHA_ADD, MODULATE, MODULATE_X2, REPLACE };
    int blending = REPLACE;
    float alphaThreshold = 0, depthOffsetFactor = 0, depthOffsetUnits = 0;
    bool alphaWrite = true, colorWrite = true, depthWrite = true, depthTest = true;
    M3G_CLASS(CompositingMode)
};

struct Fog : Object3D {
    enum { EXPONENTIAL = 80, LINEAR };
    int mode = LINEAR, color = 0;
    float density = 1, nearDistance = 0, farDistance = 1;
    M3G_CLASS(Fog)
    bool animate(int property, const float* value, int n) override;
};

struct Background : Object3D {
    enum { BORDER = 32, REPEAT };
    int color = 0, modeX = BORDER, modeY = BORDER, crop[4] = {0, 0, 0, 0};
    bool colorClear = true, depthClear = true;
    Ref<Image2D> image;
    M3G_CLASS(Background)
    void references(std::vector<Object3D*>& out) const override;
    bool animate(int property, const float* value, int n) override;
};

struct Appearance : Object3D {
    int layer = 0;
    Ref<Fog> fog;
    Ref<PolygonMode> polygonMode;
    Ref<CompositingMode> compositingMode;
    Ref<Texture2D> textures[MAX_TEXTURES];
    Ref<Material> material;
    M3G_CLASS(Appearance)
    void references(std::vector<Object3D*>& out) const override;
};

struct VertexArray : Object3D {
    int vertexCount, componentCount, componentSize; // componentSize: 1 (byte) or 2 (short)
    std::vector<short> values;
    VertexArray(int n, int c, int s) : vertexCount(n), componentCount(c), componentSize(s), values(size_t(n) * c) {}
    M3G_CLASS(VertexArray)
};

// The array's values as floats, componentCount a vertex, each times scale plus its bias (if any).
void toFloats(const VertexArray* a, float scale, const float* bias, std::vector<float>& out);

struct VertexBuffer : Object3D {
    Ref<VertexArray> positions, normals, colors, texCoords[MAX_TEXTURES];
    float positionScale = 1, positionBias[3] = {0, 0, 0};
    float texCoordScale[MAX_TEXTURES] = {1, 1}, texCoordBias[MAX_TEXTURES][3] = {};
    int defaultColor = int(0xFFFFFFFF);
    int vertexCount() const;
    M3G_CLASS(VertexBuffer)
    void references(std::vector<Object3D*>& out) const override;
    bool animate(int property, const float* value, int n) override;
};

// Triangle strips: stripLengths[i] consecutive entries of indices form strip i.
struct IndexBuffer : Object3D {
    std::vector<int> indices, stripLengths;
};
struct TriangleStripArray : IndexBuffer {
    M3G_CLASS(TriangleStripArray)
};

struct Mesh : Node {
    Ref<VertexBuffer> vertices;
    std::vector<Ref<IndexBuffer>> submeshes;
    std::vector<Ref<Appearance>> appearances;
    M3G_CLASS(Mesh)
    void references(std::vector<Object3D*>& out) const override;
    // Positions (scale and bias applied) and normals as drawn and picked, 3 floats a vertex;
    // normals stays empty without a normal array. Morphing and skinning override this.
    virtual void deformed(std::vector<float>& positions, std::vector<float>& normals) const;
};

template <class T> T* createMesh(JNIEnv* env, jlong vertices, jlongArray submeshes, jlongArray appearances);
jlongArray longs(JNIEnv* env, jlong value); // a one-element array

struct MorphingMesh : Mesh {
    std::vector<Ref<VertexBuffer>> targets;
    std::vector<float> weights;
    M3G_CLASS(MorphingMesh)
    void references(std::vector<Object3D*>& out) const override;
    bool animate(int property, const float* value, int n) override;
    void deformed(std::vector<float>& positions, std::vector<float>& normals) const override;
};

struct SkinnedMesh : Mesh {
    struct Bone {
        Ref<Node> node;
        int weight, firstVertex, vertexCount;
        Mat4 atRest; // from the mesh to the bone when the bone was added
    };
    Ref<Group> skeleton; // a child of the mesh
    std::vector<Bone> bones;
    SkinnedMesh() {}
    SkinnedMesh(const SkinnedMesh& s);
    ~SkinnedMesh();
    std::vector<Node*> childNodes() const override { return {skeleton}; }
    M3G_CLASS(SkinnedMesh)
    void references(std::vector<Object3D*>& out) const override;
    void deformed(std::vector<float>& positions, std::vector<float>& normals) const override;
};

struct Sprite3D : Node {
    bool scaled = false;
    Ref<Image2D> image;
    Ref<Appearance> appearance;
    int crop[4] = {0, 0, 0, 0};
    M3G_CLASS(Sprite3D)
    void references(std::vector<Object3D*>& out) const override;
    bool animate(int property, const float* value, int n) override;
};

struct KeyframeSequence : Object3D {
    enum { LINEAR = 176, SLERP, SPLINE, SQUAD, STEP, CONSTANT = 192, LOOP };
    int components, keyframes, interpolation;
    std::vector<int> times;
    std::vector<float> values; // components floats a keyframe
    int validFirst = 0, validLast, duration = 0, repeatMode = CONSTANT;
    KeyframeSequence(int components, int keyframes, int interpolation)
        : components(components), keyframes(keyframes), interpolation(interpolation), times(keyframes),
          values(size_t(components) * keyframes), validLast(keyframes - 1) {}
    void sample(float time, float* out) const; // the value at a sequence time
    M3G_CLASS(KeyframeSequence)
};

struct AnimationController : Object3D {
    int activeStart = 0, activeEnd = 0, refWorldTime = 0;
    float speed = 1, weight = 1, refSequenceTime = 0;
    bool isActive(int worldTime) const { return activeStart == activeEnd || (worldTime >= activeStart && worldTime < activeEnd); }
    float position(int worldTime) const { return refSequenceTime + speed * float(worldTime - refWorldTime); }
    M3G_CLASS(AnimationController)
};

struct AnimationTrack : Object3D {
    enum { ALPHA = 256, AMBIENT_COLOR, COLOR, CROP, DENSITY, DIFFUSE_COLOR, EMISSIVE_COLOR, FAR_DISTANCE,
           FIELD_OF_VIEW, INTENSITY, MORPH_WEIGHTS, NEAR_DISTANCE, ORIENTATION, PICKABILITY, SCALE, SHININESS,
           SPECULAR_COLOR, SPOT_ANGLE, SPOT_EXPONENT, TRANSLATION, VISIBILITY };
    Ref<KeyframeSequence> sequence;
    int property;
    Ref<AnimationController> controller;
    AnimationTrack(KeyframeSequence* s, int property) : sequence(s), property(property) {}
    static bool fits(int property, int components); // whether keyframes of that many components fit the property
    M3G_CLASS(AnimationTrack)
    void references(std::vector<Object3D*>& out) const override;
};

// Not an Object3D: owned by its Java wrapper alone.
struct RayIntersection {
    Ref<Node> intersected;
    float distance = 0, ray[6] = {0, 0, 0, 0, 0, 1}, normal[3] = {0, 0, 1};
    float s[MAX_TEXTURES] = {}, t[MAX_TEXTURES] = {};
    int submesh = 0;
};
