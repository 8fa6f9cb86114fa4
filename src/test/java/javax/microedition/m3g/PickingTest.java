/*
 * Tests Group.pick in both of its forms: a ray given by origin and direction in the group's space,
 * and a viewport point seen through a camera. The cases cover nearest-hit choice, scope masks,
 * picking enables, culling, submeshes without an appearance, hit normals and texture coordinates,
 * sprites and morphing. quads supplies a two-submesh mesh, camera supplies a 90° camera at z = 10,
 * and each hit overwrites the shared ri.
 */
package javax.microedition.m3g;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PickingTest {
    final RayIntersection ri = new RayIntersection();

    static Camera camera(Group g) {
        Camera c = new Camera();
        c.setPerspective(90, 1, 1, 21);
        c.setTranslation(0, 0, 10);
        g.addChild(c);
        return c;
    }

    // Submesh 0: a square at x 3..5; submesh 1: a square at x -1..1; both at z, facing +z.
    static Mesh quads(float z, Appearance a) {
        VertexArray p = new VertexArray(8, 3, 2), n = new VertexArray(8, 3, 1), t = new VertexArray(8, 2, 2);
        p.set(0, 8, new short[] {-1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0, 3, -1, 0, 5, -1, 0, 3, 1, 0, 5, 1, 0});
        // Vertices 0 and 1 face +X and the rest face +Z, so hits on submesh 1 get a blended
        // normal.
        n.set(0, 8, new byte[] {127, 0, 0, 127, 0, 0, 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127, 0, 0, 127});
        t.set(0, 8, new short[] {0, 0, 2, 0, 0, 2, 2, 2, 0, 0, 2, 0, 0, 2, 2, 2});
        VertexBuffer vb = new VertexBuffer();
        vb.setPositions(p, 1, null);
        vb.setNormals(n);
        // Texture coordinates are scaled by .5 and offset by (.25, 0), so raw (1,1) becomes (.75,
        // .5).
        vb.setTexCoords(0, t, .5f, new float[] {.25f, 0});
        // Submesh 0 strips vertices 4–7 and submesh 1 vertices 0–3.
        Mesh m = new Mesh(vb, new IndexBuffer[] {new TriangleStripArray(4, new int[] {4}), new TriangleStripArray(0, new int[] {4})},
                new Appearance[] {a, a});
        m.setTranslation(0, 0, z);
        return m;
    }

    @Test
    void picksNearestMesh() {
        Group g = new Group();
        Mesh near = quads(0, new Appearance()), far = quads(-5, new Appearance());
        g.addChild(far);
        g.addChild(near);
        // Scope -1 matches every mask. Distance is counted in direction lengths: from z 10 to the
        // plane z 0 is 10 units, or 5 lengths of 2.
        assertTrue(g.pick(-1, 0, 0, 10, 0, 0, -2, ri));
        assertSame(near, ri.getIntersected());
        assertEquals(5, ri.getDistance(), 1e-5f);
        assertEquals(1, ri.getSubmeshIndex());
        float[] ray = new float[6];
        ri.getRay(ray);
        assertArrayEquals(new float[] {0, 0, 10, 0, 0, -2}, ray);

        assertFalse(g.pick(-1, 0, 0, 10, 0, 0, 1, ri));

        Camera cam = camera(g);
        // The viewport centre casts from the near plane at z 9 to the far plane at z -11, and z 0
        // lies 9/20 = .45 along that ray.
        assertTrue(g.pick(-1, .5f, .5f, cam, ri));
        assertSame(near, ri.getIntersected());
        assertEquals(.45f, ri.getDistance(), 1e-5f);
        ri.getRay(ray);
        assertArrayEquals(new float[] {0, 0, 9, 0, 0, -20}, ray, 1e-4f);
    }

    @Test
    void scopeAndPickingEnable() {
        Group g = new Group(), parent = new Group();
        Mesh near = quads(0, new Appearance()), far = quads(-5, new Appearance());
        parent.addChild(near);
        g.addChild(parent);
        g.addChild(far);
        near.setScope(2);
        // Near's scope 2 shares no bit with 1, so only far can be hit.
        assertTrue(g.pick(1, 0, 0, 10, 0, 0, -1, ri));
        assertSame(far, ri.getIntersected());
        // 6 & 2 is nonzero; a null ri still reports the hit.
        assertTrue(g.pick(6, 0, 0, 10, 0, 0, -1, null));
        assertTrue(g.pick(2, 0, 0, 10, 0, 0, -1, ri));
        assertSame(near, ri.getIntersected());
        // Disabling picking on the parent hides near along with it.
        parent.setPickingEnable(false);
        assertTrue(g.pick(-1, 0, 0, 10, 0, 0, -1, ri));
        assertSame(far, ri.getIntersected());
        far.setPickingEnable(false);
        assertFalse(g.pick(-1, 0, 0, 10, 0, 0, -1, ri));
        parent.setPickingEnable(true);
        g.setPickingEnable(false);
        // A disabled root blocks every hit, even with parent enabled again.
        assertFalse(g.pick(-1, 0, 0, 10, 0, 0, -1, ri));
    }

    @Test
    void cullingAndMissingAppearance() {
        Group g = new Group();
        Appearance a = new Appearance();
        PolygonMode pm = new PolygonMode();
        Mesh near = quads(0, a), far = quads(-5, new Appearance());
        g.addChild(near);
        g.addChild(far);
        assertFalse(g.pick(-1, 0, 0, -10, 0, 0, 1, null)); // back faces, culled by default
        a.setPolygonMode(pm);
        pm.setCulling(PolygonMode.CULL_NONE);
        assertTrue(g.pick(-1, 0, 0, -10, 0, 0, 1, ri));
        // The ray from z -10 reaches far first, but far still culls back faces, so near is the
        // hit.
        assertSame(near, ri.getIntersected());
        pm.setCulling(PolygonMode.CULL_FRONT);
        assertTrue(g.pick(-1, 0, 0, 10, 0, 0, -1, ri));
        // Near now culls its front face, so the ray passes through to far.
        assertSame(far, ri.getIntersected());
        pm.setWinding(PolygonMode.WINDING_CW);
        assertTrue(g.pick(-1, 0, 0, 10, 0, 0, -1, ri));
        // Clockwise winding turns the side facing +z into the back, which CULL_FRONT keeps.
        assertSame(near, ri.getIntersected());
        near.setScale(1, 1, -1); // mirrored in place: still facing as before
        assertTrue(g.pick(-1, 0, 0, 10, 0, 0, -1, ri));
        assertSame(near, ri.getIntersected());
        near.setAppearance(1, null);
        assertTrue(g.pick(-1, 0, 0, 10, 0, 0, -1, ri));
        // Submesh 1, the one on the ray, has no appearance and is skipped.
        assertSame(far, ri.getIntersected());
    }

    @Test
    void normalAndTextureCoordinatesAtHit() {
        Group g = new Group();
        Appearance a = new Appearance();
        Mesh m = quads(0, a);
        m.setOrientation(90, 0, 0, 1);
        g.addChild(m);
        assertTrue(g.pick(-1, .5f, -.5f, 1, 0, 0, -1, ri)); // (-.5, -.5) in the mesh
        // The hit lies a quarter of the way from the +X vertices to the +Z ones, and (.75, 0, .25)
        // normalised is (.949, 0, .316).
        assertEquals(.949f, ri.getNormalX(), 1e-3f);
        assertEquals(0, ri.getNormalY(), 1e-3f);
        assertEquals(.316f, ri.getNormalZ(), 1e-3f);
        assertEquals(.5f, ri.getTextureS(0), 1e-5f);
        // Raw (.5, .5) at the hit, scaled and offset: s = .25 + .25 = .5, t = .25.
        assertEquals(.25f, ri.getTextureT(0), 1e-5f);
        // Unit 1 has no coordinates and reads 0.
        assertEquals(0, ri.getTextureS(1));
        Texture2D tex = new Texture2D(new Image2D(Image2D.RGB, 4, 4));
        tex.setTranslation(1, 0, 0);
        a.setTexture(0, tex);
        assertTrue(g.pick(-1, .5f, -.5f, 1, 0, 0, -1, ri));
        // The texture's translation of 1 shifts s to 1.5.
        assertEquals(1.5f, ri.getTextureS(0), 1e-5f);
    }

    @Test
    void scaledSpritesOnlyInCameraPick() {
        Group g = new Group();
        Sprite3D s = new Sprite3D(true, new Image2D(Image2D.RGB, 4, 4), new Appearance());
        s.setScale(2, 2, 2);
        g.addChild(s);
        Camera cam = camera(g);
        // Viewport .545 is x .09 in normalised coordinates, which at distance 10 with a 90° view
        // is x .9. That is inside the scaled sprite's -1..1, where s = (.9 + 1)/2 = .95.
        assertTrue(g.pick(-1, .545f, .5f, cam, ri)); // x = .9 at the sprite
        assertSame(s, ri.getIntersected());
        assertEquals(.45f, ri.getDistance(), 1e-5f);
        assertEquals(.95f, ri.getTextureS(0), 1e-4f);
        assertEquals(.5f, ri.getTextureT(0), 1e-4f);
        // x 1.1 is past the sprite's edge.
        assertFalse(g.pick(-1, .555f, .5f, cam, ri));
        // A ray pick misses the scaled sprite that the camera pick hit.
        assertFalse(g.pick(-1, 0, 0, 10, 0, 0, -1, ri));
        g.removeChild(s);
        g.addChild(new Sprite3D(false, new Image2D(Image2D.RGB, 4, 4), new Appearance()));
        // An unscaled sprite is not picked even at the centre.
        assertFalse(g.pick(-1, .5f, .5f, cam, ri));
    }

    @Test
    void morphedPositions() {
        Group g = new Group();
        VertexBuffer base = quads(0, null).getVertexBuffer(), target = new VertexBuffer();
        target.setPositions(base.getPositions(null), 1, new float[] {0, 0, 4});
        MorphingMesh m = new MorphingMesh(base, new VertexBuffer[] {target}, new TriangleStripArray(0, new int[] {4}), new Appearance());
        m.setWeights(new float[] {.5f});
        g.addChild(m);
        assertTrue(g.pick(-1, 0, 0, 10, 0, 0, -1, ri));
        // Weight .5 of the +4 z offset lifts the square to z 2, which is 8 from the origin at z
        // 10.
        assertEquals(8, ri.getDistance(), 1e-5f);
    }

    @Test
    void errors() {
        Group g = new Group();
        // A zero direction is refused.
        assertThrows(IllegalArgumentException.class, () -> g.pick(-1, 0, 0, 0, 0, 0, 0, null));
        // The camera is not in g's scene.
        assertThrows(IllegalStateException.class, () -> g.pick(-1, .5f, .5f, new Camera(), null));
        assertThrows(IndexOutOfBoundsException.class, () -> new RayIntersection().getTextureT(2));
    }
}
