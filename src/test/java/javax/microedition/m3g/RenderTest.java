/*
 * Renders small scenes into a 16-by-16 AWT image through the shared Graphics3D instance and checks
 * single pixels. It covers World rendering, immediate-mode draws, argument and state refusals,
 * back-face culling, depth testing and texturing. Immediate-mode tests call bind(), which sets the
 * camera and clears to blue, then draw(), then releaseTarget() before any pixel is read. Geometry
 * is a triangle or quad spanning -1 to 1, which the parallel camera maps onto the whole target.
 */
package javax.microedition.m3g;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RenderTest {
    /**
     * Colours are 24-bit, so they compare directly with rgb(), which drops the alpha byte.
     */
    static final int N = 16, RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;
    /**
     * The instance is shared across tests, so release() runs after each one. Binding twice fails,
     * while releasing an unbound instance is accepted, as refusals() shows.
     */
    final Graphics3D g3d = Graphics3D.getInstance();
    final BufferedImage out = new BufferedImage(N, N, BufferedImage.TYPE_INT_RGB);

    @AfterEach
    void release() { g3d.releaseTarget(); }

    int rgb(int x, int y) { return out.getRGB(x, y) & 0xFFFFFF; }

    Graphics graphics() { return out.getGraphics(); }

    /** A triangle at depth z covering the centre, counter-clockwise seen from +Z unless cw. */
    static VertexBuffer triangle(float z, boolean cw, int color) {
        VertexArray p = new VertexArray(3, 3, 1), n = new VertexArray(3, 3, 1);
        // The default order (-1,-1), (1,-1), (0,1) is counter-clockwise seen from the camera at
        // +Z. The cw order swaps the last two vertices, so default culling drops that triangle.
        p.set(0, 3, cw ? new byte[] {-1, -1, 0, 0, 1, 0, 1, -1, 0} : new byte[] {-1, -1, 0, 1, -1, 0, 0, 1, 0});
        // Byte normals of 127 point along +Z, toward the camera.
        n.set(0, 3, new byte[] {0, 0, 127, 0, 0, 127, 0, 0, 127});
        VertexBuffer vb = new VertexBuffer();
        // Scale 1 keeps the byte coordinates, and the bias moves every vertex to depth z.
        vb.setPositions(p, 1, new float[] {0, 0, z});
        vb.setNormals(n);
        // This is the flat colour in tests whose appearance has no material; in the first test a
        // red material is lit instead.
        vb.setDefaultColor(0xFF000000 | color);
        return vb;
    }

    static Camera camera() {
        Camera c = new Camera();
        // A parallel view of height 2 and aspect 1 covers x and y from -1 to 1, so the triangle
        // corners reach the target edges. Near 0.1 and far 10, from a camera at z = 5, keep both
        // test depths (1 and -1) inside.
        c.setParallel(2, 1, 0.1f, 10);
        // This placement applies when the camera is a World node; bind() passes the same offset
        // through at(5).
        c.setTranslation(0, 0, 5);
        return c;
    }

    static Transform at(float z) {
        Transform t = new Transform();
        t.postTranslate(0, 0, z);
        return t;
    }

    /**
     * The camera and the clear both need a bound target. The blue clear makes any uncovered pixel
     * read BLUE.
     */
    void bind() {
        g3d.bindTarget(graphics());
        g3d.setCamera(camera(), at(5));
        Background b = new Background();
        b.setColor(0xFF000000 | BLUE);
        g3d.clear(b);
    }

    void draw(VertexBuffer vb, Appearance a) {
        // Draws one strip as long as the vertex buffer, starting at index 0: 3 vertices give one
        // triangle and 4 give a quad. The null argument leaves no model transform.
        g3d.render(vb, new TriangleStripArray(0, new int[] {vb.getVertexCount()}), a, null);
    }

    @Test
    void rendersALitTriangleIntoGraphicsAndImage2D() {
        World world = new World();
        Camera c = camera();
        world.addChild(c);
        world.setActiveCamera(c);
        world.addChild(new Light());
        Material m = new Material();
        m.setColor(Material.DIFFUSE, 0xFFFF0000);
        Appearance a = new Appearance();
        a.setMaterial(m);
        world.addChild(new Mesh(triangle(0, false, GREEN), new TriangleStripArray(0, new int[] {3}), a));
        Background b = new Background();
        b.setColor(0xFF000000 | BLUE);
        world.setBackground(b);

        g3d.bindTarget(graphics());
        // The viewport defaults to the full 16-pixel target.
        assertEquals(N, g3d.getViewportWidth());
        g3d.render(world);
        g3d.releaseTarget();
        // The red diffuse material, lit by the light, replaces the green vertex colour at the
        // centre. Corner (1, 1) lies outside the triangle.
        assertEquals(RED, rgb(N / 2, N / 2));
        assertEquals(BLUE, rgb(1, 1));

        // The second pass renders into an Image2D and then shows it as a background on the AWT
        // target, so matching pixels prove the image round trip.
        Image2D image = new Image2D(Image2D.RGB, N, N);
        g3d.bindTarget(image);
        g3d.render(world);
        g3d.releaseTarget();
        Background shown = new Background();
        shown.setImage(image);
        g3d.bindTarget(graphics());
        g3d.clear(shown);
        g3d.releaseTarget();
        assertEquals(RED, rgb(N / 2, N / 2));
        assertEquals(BLUE, rgb(1, 1));
    }

    @Test
    void refusals() {
        World world = new World();
        Camera c = camera();
        assertThrows(IllegalStateException.class, () -> g3d.clear(null));
        assertThrows(IllegalStateException.class, () -> g3d.render(world));
        assertThrows(NullPointerException.class, () -> g3d.bindTarget(null));
        assertThrows(IllegalArgumentException.class, () -> g3d.bindTarget("target"));
        // Images built from supplied bytes are immutable and are refused as targets, and so are
        // ALPHA images.
        assertThrows(IllegalArgumentException.class, () -> g3d.bindTarget(new Image2D(Image2D.RGB, 1, 1, new byte[3])));
        assertThrows(IllegalArgumentException.class, () -> g3d.bindTarget(new Image2D(Image2D.ALPHA, 1, 1)));
        Graphics wide = graphics();
        // A 2000-pixel-wide clip is wider than a viewport may span, so binding fails.
        wide.setClip(0, 0, 2000, 1);
        assertThrows(IllegalArgumentException.class, () -> g3d.bindTarget(wide));
        // Binds with no depth buffer and the DITHER hint, which the two getters then report back.
        g3d.bindTarget(new Image2D(Image2D.RGBA, 4, 4), false, Graphics3D.DITHER);
        assertFalse(g3d.isDepthBufferEnabled());
        assertEquals(Graphics3D.DITHER, g3d.getHints());
        assertThrows(IllegalStateException.class, () -> g3d.bindTarget(graphics()));
        // The world has no active camera yet. After setActiveCamera the camera is still not in the
        // world, so rendering fails again.
        assertThrows(IllegalStateException.class, () -> g3d.render(world));
        world.setActiveCamera(c);
        assertThrows(IllegalStateException.class, () -> g3d.render(world));
        g3d.setCamera(null, null);
        // Immediate rendering needs a camera, which was cleared just before.
        assertThrows(IllegalStateException.class, () -> g3d.render(new Group(), null));
        // Zero width and a height of 4096 are both out of range, and depth-range ends must lie in
        // [0, 1].
        assertThrows(IllegalArgumentException.class, () -> g3d.setViewport(0, 0, 0, 4));
        assertThrows(IllegalArgumentException.class, () -> g3d.setViewport(0, 0, 4, 4096));
        assertThrows(IllegalArgumentException.class, () -> g3d.setDepthRange(0, 1.5f));
        g3d.resetLights();
        // After resetLights the first light gets index 0, so indices 1 and -1 are out of range.
        assertEquals(0, g3d.addLight(new Light(), null));
        assertThrows(IndexOutOfBoundsException.class, () -> g3d.setLight(1, null, null));
        assertThrows(IndexOutOfBoundsException.class, () -> g3d.getLight(-1, null));
        g3d.releaseTarget();
        // A second release is accepted and leaves no target.
        g3d.releaseTarget();
        assertNull(g3d.getTarget());
    }

    @Test
    void cullingFollowsWindingAndPolygonMode() {
        bind();
        // The clockwise triangle faces away from the camera, so default culling leaves the blue
        // background at the centre.
        draw(triangle(0, true, GREEN), new Appearance());
        g3d.releaseTarget();
        assertEquals(BLUE, rgb(N / 2, N / 2));
        bind();
        PolygonMode p = new PolygonMode();
        p.setCulling(PolygonMode.CULL_NONE);
        Appearance a = new Appearance();
        a.setPolygonMode(p);
        draw(triangle(0, true, GREEN), a);
        g3d.releaseTarget();
        assertEquals(GREEN, rgb(N / 2, N / 2));
    }

    @Test
    void depthTestKeepsTheNearerTriangle() {
        CompositingMode off = new CompositingMode();
        off.setDepthTestEnable(false);
        Appearance noTest = new Appearance();
        noTest.setCompositingMode(off);
        Appearance[] second = {new Appearance(), noTest, new Appearance()};
        // Green sits at z = 1, nearer the camera at z = 5 than red at z = -1. Case 0 keeps green
        // through the depth test. Case 1 turns the test off in the second appearance, so red
        // overwrites green. Case 2 binds without a depth buffer, so red also wins.
        int[] expected = {GREEN, RED, RED};
        for (int i = 0; i < 3; i++) {
            if (i < 2) bind();
            else {
                // No clear happens here, but both triangles cover the centre, so the previous
                // case's pixel is overwritten anyway.
                g3d.bindTarget(graphics(), false, 0);
                g3d.setCamera(camera(), at(5));
            }
            draw(triangle(1, false, GREEN), new Appearance());
            draw(triangle(-1, false, RED), second[i]);
            g3d.releaseTarget();
            assertEquals(expected[i], rgb(N / 2, N / 2), "case " + i);
        }
    }

    @Test
    void textureMapsImageCornersToTexCoords() {
        byte[] px = {-1, 0, 0, 0, -1, 0, 0, 0, -1, -1, -1, -1}; // red, green / blue, white
        Appearance a = new Appearance();
        a.setTexture(0, new Texture2D(new Image2D(Image2D.RGB, 2, 2, px)));
        VertexArray p = new VertexArray(4, 3, 1), t = new VertexArray(4, 2, 1);
        // Vertices run top-left, bottom-left, top-right, bottom-right, which forms a strip of two
        // counter-clockwise triangles.
        p.set(0, 4, new byte[] {-1, 1, 0, -1, -1, 0, 1, 1, 0, 1, -1, 0});
        // Texture coordinate (0, 0) sits on the top-left vertex and (1, 1) on the bottom-right
        // one. Image row 0 therefore appears at the top of the target, with red at top-left and
        // green at top-right.
        t.set(0, 4, new byte[] {0, 0, 0, 1, 1, 0, 1, 1});
        VertexBuffer vb = new VertexBuffer();
        vb.setPositions(p, 1, null);
        vb.setTexCoords(0, t, 1, null);
        bind();
        draw(vb, a);
        g3d.releaseTarget();
        // Pixels 2 and 13 lie well inside each quarter, away from where texels meet.
        assertEquals(RED, rgb(2, 2));
        assertEquals(GREEN, rgb(N - 3, 2));
        assertEquals(BLUE, rgb(2, N - 3));
        assertEquals(0xFFFFFF, rgb(N - 3, N - 3));
    }
}
