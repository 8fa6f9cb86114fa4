/*
 * Checks scene objects without drawing them. It covers defaults, getters and validation of
 * Appearance, Material, Texture2D, Fog and Background, and Image2D built from AWT images, byte
 * data and palettes, along with partial updates. It also covers vertex arrays, vertex buffers,
 * strip index buffers, meshes and Sprite3D cropping. SkinnedMesh bone weights are checked by
 * picking, before and after duplication. Each test builds its own objects and shares only the rgb
 * helper and TestScenes.triangle.
 */
package javax.microedition.m3g;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class SceneObjectsTest {
    /**
     * Supplying pixel bytes makes the image immutable. RGB takes 3 bytes per pixel, so 4 by 2
     * needs 24 zero bytes.
     */
    static Image2D rgb(int w, int h) {
        return new Image2D(Image2D.RGB, w, h, new byte[w * h * 3]);
    }

    @Test
    void appearance() {
        Appearance a = new Appearance();
        Material m = new Material();
        // Ambient comes back without alpha; diffuse comes back with it.
        assertEquals(0x333333, m.getColor(Material.AMBIENT));
        assertEquals(0xFFCCCCCC, m.getColor(Material.DIFFUSE));
        // OR-ed flags set both colours in one call.
        m.setColor(Material.AMBIENT | Material.SPECULAR, 0x80102030);
        assertEquals(0x102030, m.getColor(Material.AMBIENT)); // alpha only for diffuse
        assertEquals(0x102030, m.getColor(Material.SPECULAR));
        Texture2D t = new Texture2D(rgb(4, 2));
        Fog f = new Fog();
        a.setMaterial(m);
        a.setTexture(1, t);
        a.setFog(f);
        a.setLayer(-5);
        assertSame(m, a.getMaterial());
        assertSame(t, a.getTexture(1));
        assertNull(a.getTexture(0));
        assertSame(f, a.getFog());
        assertEquals(-5, a.getLayer());
        a.setFog(null);
        assertNull(a.getFog());
        // Unit 1 is accepted but unit 2 is not, and negative indices fail too.
        assertThrows(IndexOutOfBoundsException.class, () -> a.setTexture(2, t));
        assertThrows(IndexOutOfBoundsException.class, () -> a.getTexture(-1));
        // Width 3 is refused while 4 by 2 is accepted, and a height of 2048 is also refused.
        assertThrows(IllegalArgumentException.class, () -> new Texture2D(rgb(3, 2)));
        assertThrows(IllegalArgumentException.class, () -> t.setImage(rgb(4, 2048)));
        assertThrows(IllegalArgumentException.class, () -> f.setDensity(-1));
        Background b = new Background();
        b.setImage(rgb(5, 6));
        // Setting an image resets the crop to the whole image, here 0, 0, 5, 6.
        assertArrayEquals(new int[] {0, 0, 5, 6}, new int[] {b.getCropX(), b.getCropY(), b.getCropWidth(), b.getCropHeightw()});
        // ALPHA images are refused as backgrounds.
        assertThrows(IllegalArgumentException.class, () -> b.setImage(new Image2D(Image2D.ALPHA, 1, 1)));
    }

    @Test
    void images() throws Exception {
        BufferedImage awt = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        // Walks every format constant from ALPHA to RGBA, which relies on their numbers being
        // contiguous. Each AWT-built image takes the source size and is immutable.
        for (int f = Image2D.ALPHA; f <= Image2D.RGBA; f++) {
            Image2D i = new Image2D(f, awt);
            assertEquals(f, i.getFormat());
            assertEquals(3, i.getWidth());
            assertEquals(2, i.getHeight());
            assertFalse(i.isMutable());
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(awt, "png", png);
        java.awt.Image loading = java.awt.Toolkit.getDefaultToolkit().createImage(png.toByteArray()); // size not known yet
        // Height 2 still comes back, so the constructor must obtain the size of an image that had
        // not finished loading.
        assertEquals(2, new Image2D(Image2D.RGB, loading).getHeight());
        java.awt.Image empty = java.awt.Toolkit.getDefaultToolkit().createImage(new java.awt.image.MemoryImageSource(0, 0, new int[0], 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new Image2D(95, empty)); // format left to native code
        assertThrows(IllegalArgumentException.class, () -> new Image2D(Image2D.RGB, empty));
        // A 2 by 2 RGB image needs 12 bytes, so 11 fails, and zero width fails even with enough
        // bytes.
        assertThrows(IllegalArgumentException.class, () -> new Image2D(Image2D.RGB, 2, 2, new byte[11]));
        assertThrows(IllegalArgumentException.class, () -> new Image2D(Image2D.RGB, 0, 2, new byte[12]));
        assertThrows(NullPointerException.class, () -> new Image2D(Image2D.RGB, 1, 1, (byte[]) null));
        // There are four index bytes, one per pixel, and a 3-byte palette holding three one-byte
        // LUMINANCE entries.
        Image2D palettised = new Image2D(Image2D.LUMINANCE, 2, 2, new byte[4], new byte[] {1, 2, 3});
        assertEquals(2, palettised.getWidth());
        // A 4-byte palette is not a whole number of 3-byte RGB entries.
        assertThrows(IllegalArgumentException.class, () -> new Image2D(Image2D.RGB, 1, 1, new byte[1], new byte[4]));
        Image2D mutable = new Image2D(Image2D.LUMINANCE_ALPHA, 4, 4);
        assertTrue(mutable.isMutable());
        // LUMINANCE_ALPHA uses 2 bytes per pixel, so a 2 by 2 region needs 8. An x of 3 plus width
        // 2 passes the image width of 4, and 7 bytes are too few.
        mutable.set(2, 2, 2, 2, new byte[8]);
        assertThrows(IllegalArgumentException.class, () -> mutable.set(3, 0, 2, 1, new byte[4]));
        assertThrows(IllegalArgumentException.class, () -> mutable.set(0, 0, 2, 2, new byte[7]));
        // Palettised images are immutable, so updating one is a state error.
        assertThrows(IllegalStateException.class, () -> palettised.set(0, 0, 1, 1, new byte[1]));
    }

    @Test
    void geometry() {
        // Four vertices of three 2-byte components. Writing vertices 1 and 2 leaves vertex 0 at
        // zero, and reading three vertices returns 9 shorts.
        VertexArray shorts = new VertexArray(4, 3, 2);
        shorts.set(1, 2, new short[] {1, 2, 3, 4, 5, -6});
        short[] back = new short[9];
        shorts.get(0, 3, back);
        assertArrayEquals(new short[] {0, 0, 0, 1, 2, 3, 4, 5, -6}, back);
        // A byte array cannot fill a short array, and vertices 3 and 4 overrun the four vertices.
        // Six values do not fit a 5-element buffer, and 5 components are not allowed.
        assertThrows(IllegalArgumentException.class, () -> shorts.set(0, 1, new byte[3]));
        assertThrows(IndexOutOfBoundsException.class, () -> shorts.set(3, 2, new short[6]));
        assertThrows(IllegalArgumentException.class, () -> shorts.get(0, 2, new short[5]));
        assertThrows(IllegalArgumentException.class, () -> new VertexArray(4, 5, 2));
        VertexArray colors = new VertexArray(4, 4, 1), uv = new VertexArray(4, 2, 2);
        VertexBuffer vb = new VertexBuffer();
        // Positions carry scale 0.5 and bias (1, 2, 3). getPositions writes the scale first, then
        // the three biases.
        vb.setPositions(shorts, 0.5f, new float[] {1, 2, 3});
        vb.setColors(colors);
        vb.setTexCoords(1, uv, 2, new float[] {7, 8});
        assertEquals(4, vb.getVertexCount());
        float[] scaleBias = new float[4];
        assertSame(shorts, vb.getPositions(scaleBias));
        assertArrayEquals(new float[] {0.5f, 1, 2, 3}, scaleBias);
        // Texture coordinates write scale 2, then one bias per component (7 and 8), so only the
        // first three slots are compared.
        assertSame(uv, vb.getTexCoords(1, scaleBias));
        assertArrayEquals(new float[] {2, 7, 8}, java.util.Arrays.copyOf(scaleBias, 3));
        assertNull(vb.getTexCoords(0, scaleBias));
        // Normals must match the vertex count of 4 and have 3 components, colours refuse the 2
        // components of uv, and texture unit 2 is out of range.
        assertThrows(IllegalArgumentException.class, () -> vb.setNormals(new VertexArray(5, 3, 1)));
        assertThrows(IllegalArgumentException.class, () -> vb.setNormals(colors));
        assertThrows(IllegalArgumentException.class, () -> vb.setColors(uv));
        assertThrows(IndexOutOfBoundsException.class, () -> vb.setTexCoords(2, uv, 1, null));
        // Implicit strips number vertices consecutively from 5, so lengths 3 and 4 give 7 indices,
        // 5 to 11.
        TriangleStripArray implicit = new TriangleStripArray(5, new int[] {3, 4});
        int[] indices = new int[7];
        implicit.getIndices(indices);
        assertArrayEquals(new int[] {5, 6, 7, 8, 9, 10, 11}, indices);
        // Only the first three explicit indices are used, matching the single strip of length 3.
        TriangleStripArray explicit = new TriangleStripArray(new int[] {3, 1, 2, 0}, new int[] {3});
        assertEquals(3, explicit.getIndexCount());
        assertThrows(IllegalArgumentException.class, () -> explicit.getIndices(new int[2]));
        // Strips shorter than 3 are refused. Starting at 65534 with 3 vertices reaches 65536, past
        // 65535, and so does an explicit 65536. Two indices cannot feed a strip of 3.
        assertThrows(IllegalArgumentException.class, () -> new TriangleStripArray(0, new int[] {3, 2}));
        assertThrows(IndexOutOfBoundsException.class, () -> new TriangleStripArray(65534, new int[] {3}));
        assertThrows(IndexOutOfBoundsException.class, () -> new TriangleStripArray(new int[] {0, 1, 65536}, new int[] {3}));
        assertThrows(IllegalArgumentException.class, () -> new TriangleStripArray(new int[] {0, 1}, new int[] {3}));
        Appearance a = new Appearance();
        // The appearance array is longer than the index buffer array. The submesh count follows
        // the index buffers, and null appearances stay null.
        Mesh mesh = new Mesh(vb, new IndexBuffer[] {implicit, explicit}, new Appearance[] {null, a, null});
        assertEquals(2, mesh.getSubmeshCount());
        assertSame(explicit, mesh.getIndexBuffer(1));
        assertSame(a, mesh.getAppearance(1));
        assertNull(mesh.getAppearance(0));
        assertSame(vb, mesh.getVertexBuffer());
        assertThrows(IndexOutOfBoundsException.class, () -> mesh.setAppearance(2, a));
    }

    @Test
    void sprites() {
        Image2D image = rgb(8, 4);
        // The crop defaults to the whole 8 by 4 image.
        Sprite3D s = new Sprite3D(true, image, null);
        assertTrue(s.isScaled());
        assertSame(image, s.getImage());
        assertNull(s.getAppearance());
        assertArrayEquals(new int[] {0, 0, 8, 4}, new int[] {s.getCropX(), s.getCropY(), s.getCropWidth(), s.getCropHeight()});
        // Negative crop sizes are kept as given. A new image resets the crop to its size, and a
        // width of 5000 is refused.
        s.setCrop(-2, 1, -3, 2);
        assertArrayEquals(new int[] {-2, 1, -3, 2}, new int[] {s.getCropX(), s.getCropY(), s.getCropWidth(), s.getCropHeight()});
        s.setImage(rgb(2, 2));
        assertEquals(2, s.getCropWidth());
        assertThrows(IllegalArgumentException.class, () -> s.setCrop(0, 0, 5000, 1));
        Appearance a = new Appearance();
        s.setAppearance(a);
        assertSame(a, s.getAppearance());
    }

    @Test
    void skinning() {
        Group skeleton = new Group(), bone = new Group();
        skeleton.addChild(bone);
        bone.setTranslation(5, 0, 0);
        Mesh t = TestScenes.triangle(0xFF0000);
        SkinnedMesh s = new SkinnedMesh(t.getVertexBuffer(), t.getIndexBuffer(0), t.getAppearance(0), skeleton);
        // Constructing the skinned mesh makes it the skeleton's parent.
        assertSame(s, skeleton.getParent());
        s.addTransform(bone, 1, 0, 2); // vertices 0 and 1 follow the bone
        s.addTransform(skeleton, 1, 1, 2); // vertices 1 and 2 follow the skeleton
        int[] indices = new int[2];
        float[] weights = new float[2];
        // Vertex 1 is bound to two nodes with weight 1 each, so its weight for the bone reads back
        // as 0.5, while vertex 0 keeps 1.
        assertEquals(2, s.getBoneVertices(bone, indices, weights));
        assertArrayEquals(new int[] {0, 1}, indices);
        assertArrayEquals(new float[] {1, .5f}, weights);
        Transform atRest = new Transform();
        // The rest transform inverts the bone's position at the time it was added, so the origin
        // maps to (-5, 0, 0).
        s.getBoneTransform(bone, atRest);
        assertArrayEquals(new float[] {-5, 0, 0, 1}, CoreTest.apply(atRest, 0, 0, 0, 1));
        bone.setTranslation(5, 0, 3); // moves vertex 0 by 3 and vertex 1 by 1.5 along z
        Group scene = new Group();
        scene.addChild(s);
        RayIntersection ri = new RayIntersection();
        // A ray from (0, -1/3, 10) along -Z hits the triangle's centroid. At z = 1.5 the distance
        // is 10 - 1.5 = 8.5.
        assertTrue(scene.pick(-1, 0, -1 / 3f, 10, 0, 0, -1, ri)); // the centroid: z = (3 + 1.5 + 0) / 3
        assertEquals(8.5f, ri.getDistance(), 1e-4f);
        // Duplicating copies the skeleton and parents it to the copy. The repeated pick shows that
        // the bone bindings carry over with the bone's current offset.
        SkinnedMesh copy = (SkinnedMesh) s.duplicate();
        assertNotSame(skeleton, copy.getSkeleton());
        assertSame(copy, copy.getSkeleton().getParent());
        scene.removeChild(s);
        scene.addChild(copy);
        assertTrue(scene.pick(-1, 0, -1 / 3f, 10, 0, 0, -1, ri));
        assertEquals(8.5f, ri.getDistance(), 1e-4f);
        // Only nodes inside the skeleton can be added, and the original bone is not part of the
        // copy's skeleton.
        assertThrows(IllegalArgumentException.class, () -> s.addTransform(new Group(), 1, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> copy.getBoneTransform(bone, atRest));
    }
}
