#define GL_GLEXT_PROTOTYPES
#include "m3g.h"
#include "javax_microedition_m3g_Graphics3D.h"
#include <GL/osmesa.h>

using Lights = std::vector<std::pair<Ref<Light>, Mat4>>; // each light with its transform to world space

struct Graphics3D {
    OSMesaContext context = nullptr;
    jobject target = nullptr; // global reference while bound
    Ref<Image2D> image; // the target, where it is an Image2D
    int origin[2] = {0, 0}, size[2] = {0, 0}; // the target's rectangle, in its own coordinates
    std::vector<unsigned char> buffer;
    bool depthBuffer = true;
    int hints = 0, viewport[4] = {0, 0, 0, 0};
    float depthRange[2] = {0, 1};
    Ref<Camera> camera;
    Mat4 cameraTransform; // camera to world
    Lights lights;
};

// A Mesh submesh (submesh >= 0) or a Sprite3D to draw, with its transform to world space.
struct Item {
    Node* node;
    int submesh;
    Appearance* appearance;
    Mat4 model;
    float alpha;
};

static Graphics3D* G(jlong h) { return reinterpret_cast<Graphics3D*>(h); }
static Mat4& T(jlong h) { return *reinterpret_cast<Mat4*>(h); }
static void enable(GLenum e, bool on) { on ? glEnable(e) : glDisable(e); }
static void array(GLenum e, bool on) { on ? glEnableClientState(e) : glDisableClientState(e); }
static void loadMatrix(GLenum mode, const Mat4& m) {
    glMatrixMode(mode);
    glLoadTransposeMatrixf(m.m);
    glMatrixMode(GL_MODELVIEW);
}

// Makes the context current on the target's buffer, with the viewport (GL's y runs up) and depth range.
static bool begin(JNIEnv* env, Graphics3D* g) {
    if (!g->target) return fail(env, ISE, "No rendering target bound"), false;
    OSMesaMakeCurrent(g->context, g->buffer.data(), GL_UNSIGNED_BYTE, g->size[0], g->size[1]);
    int* v = g->viewport;
    int x = v[0] - g->origin[0], y = g->size[1] - (v[1] - g->origin[1]) - v[3];
    glViewport(x, y, v[2], v[3]);
    glScissor(x, y, v[2], v[3]);
    glDepthRange(g->depthRange[0], g->depthRange[1]);
    return true;
}

static bool ready(JNIEnv* env, Graphics3D* g) {
    if (!begin(env, g)) return false;
    if (!g->camera) return fail(env, ISE, "No camera set"), false;
    return true;
}

// Loads the image into the active unit's texture with its transform as the texture matrix.
static void upload(Image2D* i, GLint minFilter, GLint magFilter, GLint wrapS, GLint wrapT, const Mat4& m = Mat4()) {
    static const GLenum formats[] = {GL_ALPHA, GL_LUMINANCE, GL_LUMINANCE_ALPHA, GL_RGB, GL_RGBA};
    GLenum f = formats[i->format - Image2D::ALPHA];
    glEnable(GL_TEXTURE_2D);
    glTexParameteri(GL_TEXTURE_2D, GL_GENERATE_MIPMAP, minFilter != magFilter); // a level filter is on
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, minFilter);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, magFilter);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, wrapS);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, wrapT);
    glTexImage2D(GL_TEXTURE_2D, 0, f, i->width, i->height, 0, f, GL_UNSIGNED_BYTE, i->pixels.data());
    loadMatrix(GL_TEXTURE, m);
}

// Draws the crop rectangle of the image over the quad from corner a (top left) to b (bottom right) at depth
// z; on an axis that does not repeat, only the part of the crop that lies on the image.
static void quad(Image2D* i, const int* crop, const bool* repeat, const float* a, const float* b, float z) {
    float u[2][2], t[2][2];
    for (int k = 0; k < 2; k++) {
        float c = crop[k], n = crop[k + 2], side = k ? i->height : i->width, lo = 0, hi = 1;
        if (n == 0) return;
        if (!repeat[k]) {
            float p = -c / n, q = (side - c) / n;
            lo = std::max(0.f, std::min(p, q)), hi = std::min(1.f, std::max(p, q));
            if (lo >= hi) return;
        }
        u[k][0] = lo, u[k][1] = hi;
        for (int j = 0; j < 2; j++) t[k][j] = (c + u[k][j] * n) / side;
    }
    GLint wrap[2];
    for (int k = 0; k < 2; k++) wrap[k] = repeat[k] ? GL_REPEAT : GL_CLAMP_TO_EDGE;
    upload(i, GL_NEAREST, GL_NEAREST, wrap[0], wrap[1]);
    glBegin(GL_QUADS);
    for (int v = 0; v < 4; v++) { // top left, bottom left, bottom right, top right
        int x = v >= 2, y = v == 1 || v == 2;
        glTexCoord2f(t[0][x], t[1][y]);
        glVertex3f(a[0] + (b[0] - a[0]) * u[0][x], a[1] + (b[1] - a[1]) * u[1][y], z);
    }
    glEnd();
}

// Lighting, culling and texturing off, texture unit 0 active, identity matrices.
static void unlit() {
    glDisable(GL_LIGHTING);
    glDisable(GL_CULL_FACE);
    for (int u = MAX_TEXTURES - 1; u >= 0; u--) glActiveTexture(GL_TEXTURE0 + u), glDisable(GL_TEXTURE_2D);
    loadMatrix(GL_PROJECTION, Mat4());
    glLoadIdentity();
}

static void compositing(Graphics3D* g, CompositingMode* c, Fog* f) {
    static CompositingMode* const fallback = new CompositingMode;
    static const GLenum src[] = {GL_SRC_ALPHA, GL_SRC_ALPHA, GL_DST_COLOR, GL_DST_COLOR};
    static const GLenum dst[] = {GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ZERO, GL_SRC_COLOR};
    if (!c) c = fallback;
    int b = c->blending - CompositingMode::ALPHA;
    enable(GL_BLEND, c->blending != CompositingMode::REPLACE);
    if (c->blending != CompositingMode::REPLACE) glBlendFunc(src[b], dst[b]);
    glAlphaFunc(GL_GEQUAL, c->alphaThreshold);
    enable(GL_DEPTH_TEST, g->depthBuffer);
    // GL writes no depth with its test off, so a write without a test is a test that always passes
    glDepthFunc(c->depthTest ? GL_LEQUAL : GL_ALWAYS);
    glDepthMask(c->depthWrite);
    glColorMask(c->colorWrite, c->colorWrite, c->colorWrite, c->alphaWrite);
    glPolygonOffset(c->depthOffsetFactor, c->depthOffsetUnits);
    enable(GL_FOG, f);
    if (!f) return;
    float color[4];
    unpackColor(f->color, color);
    glFogi(GL_FOG_MODE, f->mode == Fog::LINEAR ? GL_LINEAR : GL_EXP);
    glFogf(GL_FOG_START, f->nearDistance);
    glFogf(GL_FOG_END, f->farDistance);
    glFogf(GL_FOG_DENSITY, f->density);
    glFogfv(GL_FOG_COLOR, color);
}

static void clear(Graphics3D* g, Background* b) {
    static CompositingMode* const copy = [] {
        CompositingMode* c = new CompositingMode;
        c->depthTest = c->depthWrite = false;
        return c;
    }();
    float c[4] = {0, 0, 0, 0};
    if (b) unpackColor(b->color, c);
    glColorMask(1, 1, 1, 1);
    glDepthMask(1);
    glClearColor(c[0], c[1], c[2], c[3]);
    glClear((!b || b->colorClear ? GL_COLOR_BUFFER_BIT : 0) | (!b || b->depthClear ? GL_DEPTH_BUFFER_BIT : 0));
    if (!b || !b->colorClear || !b->image) return;
    unlit();
    compositing(g, copy, nullptr);
    glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_REPLACE);
    bool repeat[2] = {b->modeX == Background::REPEAT, b->modeY == Background::REPEAT};
    float topLeft[2] = {-1, 1}, bottomRight[2] = {1, -1};
    quad(b->image, b->crop, repeat, topLeft, bottomRight, 0);
}

static void bind(JNIEnv* env, jlong h, jobject target, bool depth, int hints) {
    Graphics3D* g = G(h);
    if (!target) return fail(env, NPE, "Null rendering target");
    if (g->target) return fail(env, ISE, "A rendering target is already bound");
    jclass image = env->FindClass("javax/microedition/m3g/Image2D");
    auto call = [env](jobject o, const char* name, const char* signature) {
        return env->CallObjectMethod(o, env->GetMethodID(env->GetObjectClass(o), name, signature));
    };
    int r[4] = {0, 0, 0, 0};
    Image2D* i = nullptr;
    if (env->IsInstanceOf(target, image)) {
        i = P<Image2D>(env->GetLongField(target, env->GetFieldID(image, "cppReference", "J")));
        if (!i->isMutable || (i->format != Image2D::RGB && i->format != Image2D::RGBA))
            return fail(env, IAE, "Image2D target must be mutable and RGB or RGBA");
        r[2] = i->width, r[3] = i->height;
    } else if (env->IsInstanceOf(target, env->FindClass("java/awt/Graphics"))) {
        jobject rect = call(target, "getClipBounds", "()Ljava/awt/Rectangle;");
        if (!rect) { // the bounds of the surface drawn on (a BufferedImage's device bounds are unbounded), else of the device
            jfieldID surface = env->GetFieldID(env->GetObjectClass(target), "surfaceData", "Lsun/java2d/SurfaceData;");
            if (!surface) env->ExceptionClear();
            rect = surface ? call(env->GetObjectField(target, surface), "getBounds", "()Ljava/awt/Rectangle;")
                           : call(call(target, "getDeviceConfiguration", "()Ljava/awt/GraphicsConfiguration;"), "getBounds", "()Ljava/awt/Rectangle;");
        }
        const char* fields[] = {"x", "y", "width", "height"};
        for (int k = 0; k < 4; k++) r[k] = env->GetIntField(rect, env->GetFieldID(env->GetObjectClass(rect), fields[k], "I"));
    } else return fail(env, IAE, "Rendering target must be an Image2D or a java.awt.Graphics");
    if (r[2] > MAX_DIMENSION || r[3] > MAX_DIMENSION) return fail(env, IAE, "Target larger than the maximum viewport");
    g->target = env->NewGlobalRef(target);
    g->image = i;
    g->depthBuffer = depth, g->hints = hints;
    memcpy(g->origin, r, sizeof g->origin);
    memcpy(g->size, r + 2, sizeof g->size);
    memcpy(g->viewport, r, sizeof g->viewport);
    g->buffer.resize(size_t(r[2]) * r[3] * 4);
    if (!g->context) g->context = OSMesaCreateContextExt(OSMESA_RGBA, 24, 0, 0, nullptr);
    begin(env, g);
    float none[4] = {0, 0, 0, 1};
    glLightModelfv(GL_LIGHT_MODEL_AMBIENT, none);
    glColorMaterial(GL_FRONT_AND_BACK, GL_AMBIENT_AND_DIFFUSE);
    glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
    glPixelStorei(GL_PACK_ALIGNMENT, 1);
    for (GLenum e : {GL_NORMALIZE, GL_SCISSOR_TEST, GL_ALPHA_TEST, GL_POLYGON_OFFSET_FILL}) glEnable(e);
    glEnableClientState(GL_VERTEX_ARRAY);
    if (!i) return;
    Background b; // keeps what is not cleared or drawn
    b.image = i;
    b.crop[2] = i->width, b.crop[3] = i->height;
    clear(g, &b);
}

static void lights(const Mat4& view, const Lights& ls, int scope) {
    int n = 0;
    for (auto& [l, m] : ls) {
        if (!l || !(l->scope & scope) || n == MAX_LIGHTS) continue;
        GLenum id = GL_LIGHT0 + n++;
        bool ambient = l->mode == Light::AMBIENT, positional = l->mode == Light::OMNI || l->mode == Light::SPOT;
        float c[4], none[4] = {0, 0, 0, 1}, position[4] = {0, 0, positional ? 0.f : 1, positional ? 1.f : 0}, down[3] = {0, 0, -1};
        unpackColor(l->color, c);
        for (int k = 0; k < 3; k++) c[k] *= l->intensity;
        c[3] = 1;
        glLoadTransposeMatrixf((view * m).m);
        glLightfv(id, GL_AMBIENT, ambient ? c : none);
        glLightfv(id, GL_DIFFUSE, ambient ? none : c);
        glLightfv(id, GL_SPECULAR, ambient ? none : c);
        glLightfv(id, GL_POSITION, position);
        glLightfv(id, GL_SPOT_DIRECTION, down);
        glLightf(id, GL_SPOT_CUTOFF, l->mode == Light::SPOT ? l->spotAngle : 180);
        glLightf(id, GL_SPOT_EXPONENT, l->spotExponent);
        glLightf(id, GL_CONSTANT_ATTENUATION, l->attenuation[0]);
        glLightf(id, GL_LINEAR_ATTENUATION, l->attenuation[1]);
        glLightf(id, GL_QUADRATIC_ATTENUATION, l->attenuation[2]);
        glEnable(id);
    }
    for (; n < MAX_LIGHTS; n++) glDisable(GL_LIGHT0 + n);
}

static void material(Material* m, float alpha) {
    int colors[4] = {m->ambient, m->diffuse, m->emissive, m->specular};
    GLenum names[4] = {GL_AMBIENT, GL_DIFFUSE, GL_EMISSION, GL_SPECULAR};
    for (int k = 0; k < 4; k++) {
        float c[4];
        unpackColor(k == 1 ? colors[k] : colors[k] | 0xFF000000, c);
        if (k == 1) c[3] *= alpha;
        glMaterialfv(GL_FRONT_AND_BACK, names[k], c);
    }
    glMaterialf(GL_FRONT_AND_BACK, GL_SHININESS, m->shininess);
}

static void polygonMode(PolygonMode* p) {
    static PolygonMode* const fallback = new PolygonMode;
    if (!p) p = fallback;
    enable(GL_CULL_FACE, p->culling != PolygonMode::CULL_NONE);
    glCullFace(p->culling == PolygonMode::CULL_FRONT ? GL_FRONT : GL_BACK);
    glFrontFace(p->winding == PolygonMode::WINDING_CW ? GL_CW : GL_CCW);
    glShadeModel(p->shading == PolygonMode::SHADE_FLAT ? GL_FLAT : GL_SMOOTH);
    glLightModeli(GL_LIGHT_MODEL_TWO_SIDE, p->twoSidedLighting);
    glLightModeli(GL_LIGHT_MODEL_LOCAL_VIEWER, p->localCameraLighting);
    glHint(GL_PERSPECTIVE_CORRECTION_HINT, p->perspectiveCorrection ? GL_NICEST : GL_FASTEST);
}

static void texture(Texture2D* t) {
    static const GLint functions[] = {GL_ADD, GL_BLEND, GL_DECAL, GL_MODULATE, GL_REPLACE};
    bool linear = t->imageFilter == Texture2D::FILTER_LINEAR, levels = t->levelFilter == Texture2D::FILTER_LINEAR;
    GLint mag = linear ? GL_LINEAR : GL_NEAREST;
    GLint min = t->levelFilter == Texture2D::FILTER_BASE_LEVEL ? mag
              : levels ? (linear ? GL_LINEAR_MIPMAP_LINEAR : GL_NEAREST_MIPMAP_LINEAR)
                       : (linear ? GL_LINEAR_MIPMAP_NEAREST : GL_NEAREST_MIPMAP_NEAREST);
    auto wrap = [](int w) { return w == Texture2D::WRAP_CLAMP ? GL_CLAMP_TO_EDGE : GL_REPEAT; };
    upload(t->image, min, mag, wrap(t->wrapS), wrap(t->wrapT), t->composite());
    float c[4];
    unpackColor(t->blendColor, c);
    glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, functions[t->blending - Texture2D::FUNC_ADD]);
    glTexEnvfv(GL_TEXTURE_ENV, GL_TEXTURE_ENV_COLOR, c);
}

// Draws one submesh; false, with IllegalStateException pending, where the mesh cannot be drawn.
static bool drawMesh(JNIEnv* env, Graphics3D* g, const Item& it, const Mat4& view, const Mat4& projection, const Lights& ls) {
    Mesh* m = static_cast<Mesh*>(it.node);
    VertexBuffer* vb = m->vertices;
    Appearance* a = it.appearance;
    auto& indices = m->submeshes[it.submesh]->indices;
    int n = vb->vertexCount();
    if (!vb->positions || std::any_of(indices.begin(), indices.end(), [n](int i) { return i >= n; }))
        return fail(env, ISE, "Mesh without positions, or with indices past its vertices"), false;
    std::vector<float> positions, normals, colors, texCoords[MAX_TEXTURES];
    m->deformed(positions, normals);
    loadMatrix(GL_PROJECTION, projection);
    Material* mat = a->material;
    enable(GL_LIGHTING, mat);
    enable(GL_COLOR_MATERIAL, mat && mat->vertexColorTracking);
    if (mat) lights(view, ls, m->scope), material(mat, it.alpha);
    glLoadTransposeMatrixf((view * it.model).m);
    glVertexPointer(3, GL_FLOAT, 0, positions.data());
    array(GL_NORMAL_ARRAY, !normals.empty());
    glNormalPointer(GL_FLOAT, 0, normals.data());
    if (VertexArray* c = vb->colors) {
        int k = c->componentCount;
        colors.assign(4 * size_t(n), 1);
        for (int v = 0; v < n * 4; v++) {
            if (v % 4 < k) colors[v] = (c->values[v / 4 * k + v % 4] & 255) / 255.f;
            if (v % 4 == 3) colors[v] *= it.alpha;
        }
        glColorPointer(4, GL_FLOAT, 0, colors.data());
    } else {
        float d[4];
        unpackColor(vb->defaultColor, d);
        d[3] *= it.alpha;
        glColor4fv(d);
    }
    array(GL_COLOR_ARRAY, vb->colors);
    for (int u = 0; u < MAX_TEXTURES; u++) {
        Texture2D* t = a->textures[u];
        VertexArray* tc = vb->texCoords[u];
        glActiveTexture(GL_TEXTURE0 + u);
        glClientActiveTexture(GL_TEXTURE0 + u);
        array(GL_TEXTURE_COORD_ARRAY, t && tc);
        if (!t || !tc) {
            glDisable(GL_TEXTURE_2D);
            continue;
        }
        toFloats(tc, vb->texCoordScale[u], vb->texCoordBias[u], texCoords[u]);
        glTexCoordPointer(tc->componentCount, GL_FLOAT, 0, texCoords[u].data());
        texture(t);
    }
    polygonMode(a->polygonMode);
    compositing(g, a->compositingMode, a->fog);
    size_t at = 0;
    for (int length : m->submeshes[it.submesh]->stripLengths)
        glDrawElements(GL_TRIANGLE_STRIP, length, GL_UNSIGNED_INT, &indices[at]), at += length;
    return true;
}

static float distance(const float* a, const float* b) {
    return sqrtf((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
}

// A quad facing the camera: scaled, as big as the sprite's unit square in camera space; unscaled, as big
// as its crop in pixels.
static void drawSprite(Graphics3D* g, const Item& it, const Mat4& view, const Mat4& projection) {
    Sprite3D* s = static_cast<Sprite3D*>(it.node);
    Mat4 m = view * it.model;
    float o[4] = {0, 0, 0, 1}, x[4] = {1, 0, 0, 1}, y[4] = {0, 1, 0, 1}, w, h;
    m.apply(o), m.apply(x), m.apply(y);
    unlit();
    compositing(g, it.appearance->compositingMode, it.appearance->fog);
    glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
    glColor4f(1, 1, 1, it.alpha);
    if (s->scaled) {
        loadMatrix(GL_PROJECTION, projection);
        w = distance(o, x) / 2, h = distance(o, y) / 2;
    } else {
        projection.apply(o);
        if (o[3] <= 0) return;
        for (int k = 0; k < 3; k++) o[k] /= o[3];
        w = float(abs(s->crop[2])) / g->viewport[2], h = float(abs(s->crop[3])) / g->viewport[3];
    }
    bool repeat[2] = {false, false};
    float a[2] = {o[0] - w, o[1] + h}, b[2] = {o[0] + w, o[1] - h};
    quad(s->image, s->crop, repeat, a, b, o[2]);
}

static void draw(JNIEnv* env, Graphics3D* g, Camera* c, const Mat4& cameraToWorld, std::vector<Item>& items, const Lights& ls) {
    Mat4 view = cameraToWorld;
    view.invert();
    Mat4 projection = c->projection();
    std::stable_sort(items.begin(), items.end(), [](const Item& a, const Item& b) { return a.appearance->layer < b.appearance->layer; });
    for (auto& it : items) {
        if (it.submesh < 0) drawSprite(g, it, view, projection);
        else if (!drawMesh(env, g, it, view, projection, ls)) return;
    }
}

// What the node and the nodes below it draw, where their rendering is enabled and their scope meets the
// camera's; with lights given, also the lights among them.
static void collect(Node* n, const Mat4& model, float alpha, int scope, std::vector<Item>& items, Lights* lights) {
    if (!n->renderingEnabled) return;
    alpha *= n->alphaFactor;
    if (Mesh* m = dynamic_cast<Mesh*>(n)) {
        for (size_t i = 0; (n->scope & scope) && i < m->submeshes.size(); i++)
            if (m->appearances[i]) items.push_back({n, int(i), m->appearances[i], model, alpha});
    } else if (Sprite3D* s = dynamic_cast<Sprite3D*>(n)) {
        if ((n->scope & scope) && s->appearance) items.push_back({n, -1, s->appearance, model, alpha});
    } else if (Light* l = dynamic_cast<Light*>(n)) {
        if (lights) lights->push_back({l, model});
    }
    for (Node* c : n->childNodes()) collect(c, model * c->composite(), alpha, scope, items, lights);
}

static void immediate(JNIEnv* env, jlong h, jlong vertices, jlong indices, jlong appearance, jlong transform, int scope) {
    Graphics3D* g = G(h);
    if (!ready(env, g)) return;
    Mesh m;
    m.vertices = P<VertexBuffer>(vertices);
    m.submeshes.push_back(P<IndexBuffer>(indices));
    m.appearances.push_back(P<Appearance>(appearance));
    m.scope = scope;
    std::vector<Item> items{{&m, 0, m.appearances[0], transform ? T(transform) : Mat4(), 1}};
    draw(env, g, g->camera, g->cameraTransform, items, g->lights);
}

static bool badLight(JNIEnv* env, Graphics3D* g, int index) {
    if (index >= 0 && size_t(index) < g->lights.size()) return false;
    fail(env, IOOBE, "No light at that index");
    return true;
}

#define G3D_GETTER(type, value, name) \
    JNI(Graphics3D, type, name)(JNIEnv*, jclass, jlong h) { return G(h)->value; }

JNI(Graphics3D, jobject, getInstanceN)(JNIEnv* env, jclass cls) {
    static jobject instance = env->NewGlobalRef(env->NewObject(cls, env->GetMethodID(cls, "<init>", "(J)V"), reinterpret_cast<jlong>(new Graphics3D)));
    return env->NewLocalRef(instance);
}

JNI(Graphics3D, void, bindTargetN__JLjava_lang_Object_2)(JNIEnv* env, jclass, jlong h, jobject target) { bind(env, h, target, true, 0); }

JNI(Graphics3D, void, bindTargetN__JLjava_lang_Object_2ZI)(JNIEnv* env, jclass, jlong h, jobject target, jboolean depth, jint hints) {
    bind(env, h, target, depth, hints);
}

// Writes the buffer, top row first, into the Image2D, or draws it opaque on the Graphics; then unbinds.
JNI(Graphics3D, void, releaseTargetN)(JNIEnv* env, jclass, jlong h) {
    Graphics3D* g = G(h);
    if (!g->target) return;
    int w = g->size[0], ht = g->size[1];
    std::vector<unsigned char> px(size_t(w) * ht * 4);
    begin(env, g);
    glReadPixels(0, 0, w, ht, GL_RGBA, GL_UNSIGNED_BYTE, px.data());
    auto at = [&](int x, int y) { return &px[(size_t(ht - 1 - y) * w + x) * 4]; };
    if (Image2D* i = g->image) {
        int bpp = Image2D::bytesPerPixel(i->format);
        for (int y = 0; y < ht; y++)
            for (int x = 0; x < w; x++) memcpy(&i->pixels[(size_t(y) * w + x) * bpp], at(x, y), bpp);
    } else {
        std::vector<jint> argb(size_t(w) * ht);
        for (int y = 0; y < ht; y++)
            for (int x = 0; x < w; x++) {
                unsigned char* p = at(x, y);
                argb[size_t(y) * w + x] = 0xFF000000 | p[0] << 16 | p[1] << 8 | p[2];
            }
        jclass bi = env->FindClass("java/awt/image/BufferedImage");
        jobject image = env->NewObject(bi, env->GetMethodID(bi, "<init>", "(III)V"), w, ht, 1); // TYPE_INT_RGB
        jintArray pixels = env->NewIntArray(jsize(argb.size()));
        env->SetIntArrayRegion(pixels, 0, jsize(argb.size()), argb.data());
        env->CallVoidMethod(image, env->GetMethodID(bi, "setRGB", "(IIII[III)V"), 0, 0, w, ht, pixels, 0, w);
        env->CallBooleanMethod(g->target, env->GetMethodID(env->FindClass("java/awt/Graphics"), "drawImage", "(Ljava/awt/Image;IILjava/awt/image/ImageObserver;)Z"),
                               image, g->origin[0], g->origin[1], nullptr);
    }
    env->DeleteGlobalRef(g->target);
    g->target = nullptr;
    g->image = nullptr;
}

JNI(Graphics3D, jobject, getTargetN)(JNIEnv* env, jclass, jlong h) { return env->NewLocalRef(G(h)->target); }

G3D_GETTER(jint, hints, getHintsN)
G3D_GETTER(jboolean, depthBuffer, isDepthBufferEnabledN)
G3D_GETTER(jint, viewport[0], getViewportXN)
G3D_GETTER(jint, viewport[1], getViewportYN)
G3D_GETTER(jint, viewport[2], getViewportWidthN)
G3D_GETTER(jint, viewport[3], getViewportHeightN)
G3D_GETTER(jfloat, depthRange[0], getDepthRangeNearN)
G3D_GETTER(jfloat, depthRange[1], getDepthRangeFarN)
G3D_GETTER(jint, lights.size(), getLightCountN)

JNI(Graphics3D, void, setViewportN)(JNIEnv* env, jclass, jlong h, jint x, jint y, jint w, jint ht) {
    if (w <= 0 || ht <= 0 || w > MAX_DIMENSION || ht > MAX_DIMENSION) return fail(env, IAE, "Viewport size must be positive and at most the maximum");
    int* v = G(h)->viewport;
    v[0] = x, v[1] = y, v[2] = w, v[3] = ht;
}

JNI(Graphics3D, void, setDepthRangeN)(JNIEnv* env, jclass, jlong h, jfloat n, jfloat f) {
    if (n < 0 || n > 1 || f < 0 || f > 1) return fail(env, IAE, "Depth range must lie in 0..1");
    G(h)->depthRange[0] = n, G(h)->depthRange[1] = f;
}

JNI(Graphics3D, void, clearN)(JNIEnv* env, jclass, jlong h, jlong background) {
    if (begin(env, G(h))) clear(G(h), P<Background>(background));
}

JNI(Graphics3D, void, renderN__JJ)(JNIEnv* env, jclass, jlong h, jlong world) {
    Graphics3D* g = G(h);
    World* w = P<World>(world);
    Camera* c = w->activeCamera;
    Mat4 camera;
    if (!begin(env, g)) return;
    if (!c || !c->transformTo(w, camera)) return fail(env, ISE, "World has no active camera, or it is not in the world");
    clear(g, w->background);
    std::vector<Item> items;
    Lights ls;
    collect(w, Mat4(), 1, c->scope, items, &ls);
    draw(env, g, c, camera, items, ls);
}

JNI(Graphics3D, void, renderN__JJJ)(JNIEnv* env, jclass, jlong h, jlong node, jlong transform) {
    Graphics3D* g = G(h);
    if (!ready(env, g)) return;
    std::vector<Item> items;
    collect(P<Node>(node), transform ? T(transform) : Mat4(), 1, g->camera->scope, items, nullptr);
    draw(env, g, g->camera, g->cameraTransform, items, g->lights);
}

JNI(Graphics3D, void, renderN__JJJJJI)(JNIEnv* env, jclass, jlong h, jlong vb, jlong ib, jlong a, jlong t, jint scope) {
    immediate(env, h, vb, ib, a, t, scope);
}

JNI(Graphics3D, void, renderN__JJJJJ)(JNIEnv* env, jclass, jlong h, jlong vb, jlong ib, jlong a, jlong t) { immediate(env, h, vb, ib, a, t, -1); }

JNI(Graphics3D, void, setCameraN)(JNIEnv*, jclass, jlong h, jlong camera, jlong transform) {
    G(h)->camera = P<Camera>(camera);
    G(h)->cameraTransform = transform ? T(transform) : Mat4();
}

JNI(Graphics3D, jobject, getCameraN)(JNIEnv* env, jclass, jlong h, jlong transform) {
    Graphics3D* g = G(h);
    if (transform && g->camera) T(transform) = g->cameraTransform;
    return wrap(env, g->camera);
}

JNI(Graphics3D, void, setLightN)(JNIEnv* env, jclass, jlong h, jint index, jlong light, jlong transform) {
    if (!badLight(env, G(h), index)) G(h)->lights[index] = {P<Light>(light), transform ? T(transform) : Mat4()};
}

JNI(Graphics3D, jint, addLightN)(JNIEnv*, jclass, jlong h, jlong light, jlong transform) {
    G(h)->lights.push_back({P<Light>(light), transform ? T(transform) : Mat4()});
    return jint(G(h)->lights.size() - 1);
}

JNI(Graphics3D, void, resetLightsN)(JNIEnv*, jclass, jlong h) { G(h)->lights.clear(); }

JNI(Graphics3D, jobject, getLightN)(JNIEnv* env, jclass, jlong h, jint index, jlong transform) {
    Graphics3D* g = G(h);
    if (badLight(env, g, index)) return nullptr;
    if (transform) T(transform) = g->lights[index].second;
    return wrap(env, g->lights[index].first);
}

JNI(Graphics3D, void, initPropsN)(JNIEnv* env, jclass cls) {
    jmethodID flag = env->GetStaticMethodID(cls, "addProp", "(Ljava/lang/String;Z)V");
    jmethodID figure = env->GetStaticMethodID(cls, "addProp", "(Ljava/lang/String;I)V");
    const char* supported[] = {"supportTrueColor", "supportMipmapping", "supportPerspectiveCorrection", "supportLocalCameraLighting"};
    for (const char* key : supported) env->CallStaticVoidMethod(cls, flag, env->NewStringUTF(key), JNI_TRUE);
    for (const char* key : {"supportAntialiasing", "supportDithering"}) env->CallStaticVoidMethod(cls, flag, env->NewStringUTF(key), JNI_FALSE);
    std::pair<const char*, int> figures[] = {
        {"maxLights", MAX_LIGHTS}, {"maxViewportWidth", MAX_DIMENSION}, {"maxViewportHeight", MAX_DIMENSION},
        {"maxViewportDimension", MAX_DIMENSION}, {"maxTextureDimension", MAX_DIMENSION}, {"maxSpriteCropDimension", MAX_DIMENSION},
        {"maxTransformsPerVertex", INT_MAX}, {"numTextureUnits", MAX_TEXTURES}};
    for (auto& [key, value] : figures) env->CallStaticVoidMethod(cls, figure, env->NewStringUTF(key), value);
}
