#include "m3g.h"
#include "javax_microedition_m3g_Loader.h"
#include <zlib.h>
#include <fstream>
#include <sstream>
#include <string>

// Malformed or unreadable input: IOException, unless a Java exception is already pending.
struct Bad {
    const char* why;
};
static void check(bool ok, const char* why = "Bad field value") {
    if (!ok) throw Bad{why};
}

// Reads the little-endian types of the M3G format.
struct In {
    const unsigned char *p, *end;
    const unsigned char* take(size_t n) {
        check(size_t(end - p) >= n, "Truncated data");
        return (p += n) - n;
    }
    unsigned u(int n) { // an unsigned integer of n bytes
        const unsigned char* b = take(n);
        unsigned v = 0;
        for (int i = n; i--;) v = v << 8 | b[i];
        return v;
    }
    int e(int lo, int hi) { // a Byte that must lie in lo..hi
        int v = u(1);
        check(v >= lo && v <= hi);
        return v;
    }
    bool boolean() { return e(0, 1); }
    float f(float lo = -INFINITY, float hi = INFINITY) { // a Float32 that the setters would accept in lo..hi
        unsigned v = u(4);
        float x;
        memcpy(&x, &v, 4);
        check(!(x < lo || x > hi));
        return x;
    }
    void floats(float* v, int n) {
        for (int i = 0; i < n; i++) v[i] = f();
    }
    int rgb() {
        const unsigned char* c = take(3);
        return c[0] << 16 | c[1] << 8 | c[2];
    }
    int rgba() {
        int c = rgb();
        return c | u(1) << 24;
    }
    std::string str() {
        auto* z = static_cast<const unsigned char*>(memchr(p, 0, end - p));
        check(z, "Truncated data");
        return std::string(reinterpret_cast<const char*>(take(z + 1 - p)));
    }
};

static std::vector<Ref<Object3D>> loadFile(JNIEnv* env, std::string uri, const std::string& dir);

struct Loader {
    JNIEnv* env;
    std::string dir; // where relative external references start
    std::vector<Ref<Object3D>> objects{nullptr}; // by ObjectIndex; the header's slot stays null
    std::vector<bool> referenced{false};

    // An earlier object of type T, or null where the file says 0 and null is allowed.
    template <class T> T* ref(In& in, bool required = false) {
        size_t i = in.u(4);
        T* o = i + 1 < objects.size() ? dynamic_cast<T*>(objects[i].p) : nullptr;
        check(i + 1 < objects.size() && (o || (!i && !required)), "Bad object index");
        referenced[i] = true;
        return o;
    }
    template <class T> T* make(T* o) { // the object being read, owned by its slot
        objects.back() = o;
        return o;
    }

    void object3D(In& in, Object3D* o) {
        o->userID = in.u(4);
        for (unsigned n = in.u(4); n--;) {
            AnimationTrack* t = ref<AnimationTrack>(in, true);
            for (auto& x : o->tracks) check(x != t && (x->property != t->property || x->sequence->components == t->sequence->components));
            check(o->animate(t->property, nullptr, 0));
            o->tracks.push_back(t);
        }
        if (unsigned n = in.u(4)) {
            jclass h = env->FindClass("java/util/Hashtable"), integer = env->FindClass("java/lang/Integer");
            jobject table = env->NewObject(h, env->GetMethodID(h, "<init>", "()V"));
            jmethodID put = env->GetMethodID(h, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
            jmethodID valueOf = env->GetStaticMethodID(integer, "valueOf", "(I)Ljava/lang/Integer;");
            while (n--) {
                jint id = in.u(4), length = in.u(4);
                auto* bytes = reinterpret_cast<const jbyte*>(in.take(unsigned(length)));
                jbyteArray value = env->NewByteArray(length);
                env->SetByteArrayRegion(value, 0, length, bytes);
                jobject key = env->CallStaticObjectMethod(integer, valueOf, id);
                env->DeleteLocalRef(env->CallObjectMethod(table, put, key, value));
                env->DeleteLocalRef(key), env->DeleteLocalRef(value);
            }
            o->userObject = env->NewGlobalRef(table);
            env->DeleteLocalRef(table);
        }
    }

    void transformable(In& in, Transformable* t) {
        object3D(in, t);
        if (in.boolean()) {
            float a[4];
            in.floats(t->translation, 3), in.floats(t->scale, 3), in.floats(a, 4);
            check(a[0] == 0 || a[1] != 0 || a[2] != 0 || a[3] != 0);
            if (a[0] != 0) axisAngle(a[0], a[1], a[2], a[3], t->orientation);
        }
        if (in.boolean()) {
            const float* m = t->transform.m;
            in.floats(t->transform.m, 16);
            check(!dynamic_cast<Node*>(t) || (m[12] == 0 && m[13] == 0 && m[14] == 0 && m[15] == 1));
        }
    }

    void node(In& in, Node* n) {
        transformable(in, n);
        n->renderingEnabled = in.boolean(), n->pickingEnabled = in.boolean();
        n->alphaFactor = in.u(1) / 255.f;
        n->scope = in.u(4);
        if (in.boolean()) {
            for (int& t : n->alignTarget) t = in.e(Node::NONE, Node::Z_AXIS);
            for (auto& r : n->alignReference) r = ref<Node>(in);
            check(n->alignReference[0] != n->alignReference[1] || n->alignTarget[0] != n->alignTarget[1] || n->alignTarget[0] == Node::NONE);
        }
    }

    void group(In& in, Group* g) {
        node(in, g);
        for (unsigned n = in.u(4); n--;) {
            Node* c = ref<Node>(in, true);
            check(!dynamic_cast<World*>(c) && (!c->parent || c->parent == g));
            if (!c->parent) g->addChild(c);
        }
    }

    void mesh(In& in, Mesh* m) {
        node(in, m);
        m->vertices = ref<VertexBuffer>(in, true);
        unsigned n = in.u(4);
        check(n > 0);
        while (n--) m->submeshes.push_back(ref<IndexBuffer>(in, true)), m->appearances.push_back(ref<Appearance>(in));
    }

    void record(int type, In& in) {
        check((type == 0) == (objects.size() == 2), "The header object must come first, and only there");
        switch (type) {
        case 0:
            check(in.u(1) == 1 && in.u(1) == 0, "Unsupported M3G version");
            in.boolean(), in.u(4), in.u(4), in.str();
            break;
        case 1: {
            auto* c = make(new AnimationController);
            object3D(in, c);
            c->speed = in.f(), c->weight = in.f(0), c->activeStart = in.u(4), c->activeEnd = in.u(4);
            check(c->activeStart <= c->activeEnd);
            c->refSequenceTime = in.f(), c->refWorldTime = in.u(4);
            break;
        }
        case 2: {
            auto* t = make(new AnimationTrack(nullptr, 0));
            object3D(in, t);
            t->sequence = ref<KeyframeSequence>(in, true), t->controller = ref<AnimationController>(in), t->property = in.u(4);
            check(t->property >= AnimationTrack::ALPHA && t->property <= AnimationTrack::VISIBILITY &&
                  AnimationTrack::fits(t->property, t->sequence->components));
            break;
        }
        case 3: {
            auto* a = make(new Appearance);
            object3D(in, a);
            a->layer = static_cast<signed char>(in.u(1));
            check(a->layer >= -63 && a->layer <= 63);
            a->compositingMode = ref<CompositingMode>(in), a->fog = ref<Fog>(in), a->polygonMode = ref<PolygonMode>(in);
            a->material = ref<Material>(in);
            unsigned n = in.u(4);
            check(n <= MAX_TEXTURES);
            for (unsigned i = 0; i < n; i++) a->textures[i] = ref<Texture2D>(in);
            break;
        }
        case 4: {
            auto* b = make(new Background);
            object3D(in, b);
            b->color = in.rgba(), b->image = ref<Image2D>(in);
            check(!b->image || b->image->format >= Image2D::RGB);
            b->modeX = in.e(Background::BORDER, Background::REPEAT), b->modeY = in.e(Background::BORDER, Background::REPEAT);
            for (int& c : b->crop) c = in.u(4);
            check(b->crop[2] >= 0 && b->crop[3] >= 0);
            b->depthClear = in.boolean(), b->colorClear = in.boolean();
            break;
        }
        case 5: {
            auto* c = make(new Camera);
            node(in, c);
            c->type = in.e(Camera::GENERIC, Camera::PERSPECTIVE);
            const float* p = c->params;
            if (c->type == Camera::GENERIC) in.floats(c->generic.m, 16);
            else in.floats(c->params, 4), check(p[0] > 0 && p[1] > 0 && (c->type == Camera::PARALLEL || (p[0] < 180 && p[2] > 0 && p[3] > 0 && p[2] != p[3])));
            break;
        }
        case 6: {
            auto* c = make(new CompositingMode);
            object3D(in, c);
            c->depthTest = in.boolean(), c->depthWrite = in.boolean(), c->colorWrite = in.boolean(), c->alphaWrite = in.boolean();
            c->blending = in.e(CompositingMode::ALPHA, CompositingMode::REPLACE), c->alphaThreshold = in.u(1) / 255.f;
            c->depthOffsetFactor = in.f(), c->depthOffsetUnits = in.f();
            break;
        }
        case 7: {
            auto* f = make(new Fog);
            object3D(in, f);
            f->color = in.rgb(), f->mode = in.e(Fog::EXPONENTIAL, Fog::LINEAR);
            if (f->mode == Fog::EXPONENTIAL) f->density = in.f(0);
            else f->nearDistance = in.f(), f->farDistance = in.f();
            break;
        }
        case 8: {
            auto* p = make(new PolygonMode);
            object3D(in, p);
            p->culling = in.e(PolygonMode::CULL_BACK, PolygonMode::CULL_NONE), p->shading = in.e(PolygonMode::SHADE_FLAT, PolygonMode::SHADE_SMOOTH);
            p->winding = in.e(PolygonMode::WINDING_CCW, PolygonMode::WINDING_CW);
            p->twoSidedLighting = in.boolean(), p->localCameraLighting = in.boolean(), p->perspectiveCorrection = in.boolean();
            break;
        }
        case 9: group(in, make(new Group)); break;
        case 10: {
            auto* i = make(new Image2D(Image2D::ALPHA, 0, 0, true));
            object3D(in, i);
            i->format = in.e(Image2D::ALPHA, Image2D::RGBA), i->isMutable = in.boolean(), i->width = in.u(4), i->height = in.u(4);
            check(i->width > 0 && i->height > 0);
            size_t bpp = Image2D::bytesPerPixel(i->format), n = size_t(i->width) * i->height;
            if (i->isMutable) {
                i->pixels.assign(n * bpp, 255);
                break;
            }
            unsigned colors = in.u(4);
            const unsigned char* palette = in.take(colors);
            unsigned count = in.u(4);
            const unsigned char* pixels = in.take(count);
            check(count >= (colors ? n : n * bpp) && (!colors || colors >= 256 * bpp || colors % bpp == 0));
            if (colors) i->depalettise(pixels, palette, colors);
            else i->pixels.assign(pixels, pixels + n * bpp);
            break;
        }
        case 11: {
            auto* t = make(new TriangleStripArray);
            object3D(in, t);
            int encoding = in.u(1);
            check((encoding & 127) < 3);
            int size = "\4\1\2"[encoding & 127];
            unsigned first = 0;
            if (encoding < 128) first = in.u(size);
            else for (unsigned n = in.u(4); n--;) t->indices.push_back(in.u(size));
            long long sum = 0;
            for (unsigned n = in.u(4); n--; sum += t->stripLengths.back()) {
                t->stripLengths.push_back(in.u(4));
                check(t->stripLengths.back() >= 3);
            }
            check(sum > 0 && (encoding < 128 ? first + sum <= 65535 : t->indices.size() >= size_t(sum)));
            for (int i = 0; encoding < 128 && i < sum; i++) t->indices.push_back(first + i);
            t->indices.resize(sum);
            for (int i : t->indices) check(i >= 0 && i <= 65535);
            break;
        }
        case 12: {
            auto* l = make(new Light);
            node(in, l);
            for (float& a : l->attenuation) a = in.f(0);
            check(l->attenuation[0] != 0 || l->attenuation[1] != 0 || l->attenuation[2] != 0);
            l->color = in.rgb(), l->mode = in.e(Light::AMBIENT, Light::SPOT);
            l->intensity = in.f(), l->spotAngle = in.f(0, 90), l->spotExponent = in.f(0, 128);
            break;
        }
        case 13: {
            auto* m = make(new Material);
            object3D(in, m);
            m->ambient = in.rgb(), m->diffuse = in.rgba(), m->emissive = in.rgb(), m->specular = in.rgb();
            m->shininess = in.f(0, 128), m->vertexColorTracking = in.boolean();
            break;
        }
        case 14: mesh(in, make(new Mesh)); break;
        case 15: {
            auto* m = make(new MorphingMesh);
            mesh(in, m);
            unsigned n = in.u(4);
            check(n > 0);
            while (n--) m->targets.push_back(ref<VertexBuffer>(in, true)), m->weights.push_back(in.f());
            break;
        }
        case 16: {
            auto* m = make(new SkinnedMesh);
            mesh(in, m);
            Group* s = ref<Group>(in, true);
            check(!dynamic_cast<World*>(s) && !s->parent);
            m->skeleton = s, s->parent = m;
            for (unsigned n = in.u(4); n--;) {
                Node* bone = ref<Node>(in, true);
                int first = in.u(4), count = in.u(4), weight = in.u(4);
                bool inSkeleton = false;
                for (Node* a = bone; a; a = a->parent) inSkeleton |= a == s;
                Mat4 atRest;
                bool invertible = m->transformTo(bone, atRest);
                env->ExceptionClear();
                check(weight > 0 && count > 0 && first >= 0 && first + 1LL * count <= 65535 && inSkeleton && invertible);
                m->bones.push_back({bone, weight, first, count, atRest});
            }
            break;
        }
        case 17: {
            auto* t = make(new Texture2D);
            transformable(in, t);
            Image2D* i = t->image = ref<Image2D>(in, true);
            check(Texture2D::fits(i));
            t->blendColor = in.rgb(), t->blending = in.e(Texture2D::FUNC_ADD, Texture2D::FUNC_REPLACE);
            t->wrapS = in.e(Texture2D::WRAP_CLAMP, Texture2D::WRAP_REPEAT), t->wrapT = in.e(Texture2D::WRAP_CLAMP, Texture2D::WRAP_REPEAT);
            t->levelFilter = in.e(Texture2D::FILTER_BASE_LEVEL, Texture2D::FILTER_NEAREST);
            t->imageFilter = in.e(Texture2D::FILTER_LINEAR, Texture2D::FILTER_NEAREST);
            break;
        }
        case 18: {
            auto* s = make(new Sprite3D);
            node(in, s);
            s->image = ref<Image2D>(in, true), s->appearance = ref<Appearance>(in), s->scaled = in.boolean();
            for (int& c : s->crop) c = in.u(4);
            check(abs(s->crop[2]) <= MAX_DIMENSION && abs(s->crop[3]) <= MAX_DIMENSION);
            break;
        }
        case 19: {
            using K = KeyframeSequence;
            auto* k = make(new K(0, 0, 0));
            object3D(in, k);
            k->interpolation = in.e(K::LINEAR, K::STEP), k->repeatMode = in.e(K::CONSTANT, K::LOOP);
            int encoding = in.e(0, 2);
            k->duration = in.u(4), k->validFirst = in.u(4), k->validLast = in.u(4), k->components = in.u(4), k->keyframes = in.u(4);
            int c = k->components, n = k->keyframes;
            check(c > 0 && n > 0 && k->duration > 0 && k->validFirst >= 0 && k->validFirst < n && k->validLast >= 0 && k->validLast < n &&
                  (c == 4 || (k->interpolation != K::SLERP && k->interpolation != K::SQUAD)));
            std::vector<float> biasScale;
            for (long long i = 0; encoding && i < 2LL * c; i++) biasScale.push_back(in.f());
            for (int i = 0; i < n; i++) {
                k->times.push_back(in.u(4));
                check(k->times.back() >= 0);
                for (int j = 0; j < c; j++)
                    k->values.push_back(encoding ? biasScale[j] + biasScale[c + j] * in.u(encoding) / (encoding == 1 ? 255.f : 65535.f) : in.f());
            }
            break;
        }
        case 20: {
            auto* a = make(new VertexArray(0, 0, 0));
            object3D(in, a);
            int s = a->componentSize = in.e(1, 2), c = a->componentCount = in.e(2, 4), delta = in.e(0, 1);
            a->vertexCount = in.u(2);
            check(a->vertexCount > 0);
            for (int i = 0; i < a->vertexCount * c; i++) { // delta: each value adds to the previous vertex's
                int v = in.u(s) + (delta && i >= c ? a->values[i - c] : 0);
                a->values.push_back(s == 1 ? static_cast<signed char>(v) : static_cast<short>(v));
            }
            break;
        }
        case 21: {
            auto* b = make(new VertexBuffer);
            object3D(in, b);
            b->defaultColor = in.rgba();
            int vertices = 0;
            // Into its slot when its components fit (counts lo..hi, bytes only if asked) and its vertex count matches.
            auto put = [&](Ref<VertexArray>& slot, int lo, int hi, bool bytes) {
                VertexArray* a = slot = ref<VertexArray>(in);
                check(!a || (a->componentCount >= lo && a->componentCount <= hi && (!bytes || a->componentSize == 1) &&
                             (!vertices || a->vertexCount == vertices)));
                if (a) vertices = a->vertexCount;
            };
            put(b->positions, 3, 3, false), in.floats(b->positionBias, 3), b->positionScale = in.f();
            put(b->normals, 3, 3, false), put(b->colors, 3, 4, true);
            unsigned n = in.u(4);
            check(n <= MAX_TEXTURES);
            for (unsigned i = 0; i < n; i++) put(b->texCoords[i], 2, 3, false), in.floats(b->texCoordBias[i], 3), b->texCoordScale[i] = in.f();
            break;
        }
        case 22: {
            auto* w = make(new World);
            group(in, w);
            w->activeCamera = ref<Camera>(in), w->background = ref<Background>(in);
            break;
        }
        case 255: {
            auto roots = loadFile(env, in.str(), dir);
            check(!roots.empty(), "External reference without objects");
            objects.back() = roots[0];
            break;
        }
        default: check(false, "Unknown object type");
        }
    }

    // Decodes PNG data through ImageIO into an Image2D made by its own java.awt.Image constructor.
    Object3D* png(const unsigned char* p, size_t n) {
        jbyteArray bytes = env->NewByteArray(jsize(n));
        env->SetByteArrayRegion(bytes, 0, jsize(n), reinterpret_cast<const jbyte*>(p));
        jclass c = env->FindClass("java/io/ByteArrayInputStream");
        jobject stream = env->NewObject(c, env->GetMethodID(c, "<init>", "([B)V"), bytes);
        c = env->FindClass("javax/imageio/ImageIO");
        jobject image = env->CallStaticObjectMethod(c, env->GetStaticMethodID(c, "read", "(Ljava/io/InputStream;)Ljava/awt/image/BufferedImage;"), stream);
        check(!env->ExceptionCheck() && image, "Unreadable PNG image");
        c = env->GetObjectClass(image);
        bool opaque = env->CallIntMethod(image, env->GetMethodID(c, "getTransparency", "()I")) == 1; // Transparency.OPAQUE
        c = env->FindClass("javax/microedition/m3g/Image2D");
        jobject i = env->NewObject(c, env->GetMethodID(c, "<init>", "(ILjava/lang/Object;)V"), opaque ? Image2D::RGB : Image2D::RGBA, image);
        check(!env->ExceptionCheck());
        return P(env->GetLongField(i, env->GetFieldID(c, "cppReference", "J")));
    }

    // The root objects of an M3G file or the image of a PNG file.
    std::vector<Ref<Object3D>> load(const unsigned char* p, size_t n) {
        static const unsigned char signature[] = {0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'},
                                   identifier[] = {0xAB, 'J', 'S', 'R', '1', '8', '4', 0xBB, '\r', '\n', 0x1A, '\n'};
        if (n >= 8 && !memcmp(p, signature, 8)) return {png(p, n)};
        check(n >= 12 && !memcmp(p, identifier, 12), "Not an M3G file");
        for (In file{p + 12, p + n}; file.p < file.end;) {
            const unsigned char* start = file.p;
            unsigned scheme = file.u(1), total = file.u(4), size = file.u(4);
            check(total >= 13 && scheme < 2 && (scheme || size == total - 13), "Bad section header");
            In section{file.take(total - 13), file.p};
            check(file.u(4) == adler32(1, start, total - 4), "Bad section checksum");
            std::vector<unsigned char> inflated(scheme ? size : 0);
            uLongf inflatedSize = size;
            if (scheme) {
                check(uncompress(inflated.data(), &inflatedSize, section.p, total - 13) == Z_OK && inflatedSize == size, "Bad compressed data");
                section = {inflated.data(), inflated.data() + size};
            }
            while (section.p < section.end) {
                int type = section.u(1);
                unsigned length = section.u(4);
                In in{section.take(length), section.p};
                objects.push_back(nullptr), referenced.push_back(false);
                record(type, in);
                check(in.p == in.end, "Object longer than its fields");
            }
        }
        check(objects.size() > 1, "No header object");
        std::vector<Ref<Object3D>> roots;
        for (size_t i = 2; i < objects.size(); i++)
            if (!referenced[i]) roots.push_back(objects[i]);
        return roots;
    }
};

// A file path or file: URL; a relative one starts in dir.
static std::vector<Ref<Object3D>> loadFile(JNIEnv* env, std::string uri, const std::string& dir) {
    if (!uri.compare(0, 5, "file:")) uri.erase(0, uri.compare(5, 2, "//") ? 5 : 7);
    if (uri[0] != '/') uri = dir + uri;
    std::ifstream f(uri, std::ios::binary);
    std::ostringstream data;
    check(f && data << f.rdbuf(), "Cannot read the file");
    const std::string& bytes = data.str();
    return Loader{env, uri.substr(0, uri.rfind('/') + 1)}.load(reinterpret_cast<const unsigned char*>(bytes.data()), bytes.size());
}

template <class F> static jobjectArray roots(JNIEnv* env, F load) {
    try {
        std::vector<Ref<Object3D>> roots = load();
        jobjectArray a = env->NewObjectArray(jsize(roots.size()), env->FindClass("javax/microedition/m3g/Object3D"), nullptr);
        for (size_t i = 0; i < roots.size(); i++) {
            jobject w = wrap(env, roots[i]);
            env->SetObjectArrayElement(a, jsize(i), w);
            env->DeleteLocalRef(w);
        }
        return a;
    } catch (Bad& b) {
        if (!env->ExceptionCheck()) fail(env, "java/io/IOException", b.why);
        return nullptr;
    }
}

JNI(Loader, jobjectArray, loadN__Ljava_lang_String_2)(JNIEnv* env, jclass, jstring uri) {
    if (!uri) return fail(env, NPE, "Null URI"), nullptr;
    const char* chars = env->GetStringUTFChars(uri, nullptr);
    std::string path = chars;
    env->ReleaseStringUTFChars(uri, chars);
    return roots(env, [&] { return loadFile(env, path, ""); });
}

JNI(Loader, jobjectArray, loadN___3BI)(JNIEnv* env, jclass, jbyteArray data, jint offset) {
    if (!data) return fail(env, NPE, "Null data"), nullptr;
    jsize n = env->GetArrayLength(data);
    if (offset < 0 || offset >= n) return fail(env, IOOBE, "Offset outside the data"), nullptr;
    std::vector<unsigned char> bytes(n - offset);
    env->GetByteArrayRegion(data, offset, n - offset, reinterpret_cast<jbyte*>(bytes.data()));
    return roots(env, [&] { return Loader{env, ""}.load(bytes.data(), bytes.size()); });
}
