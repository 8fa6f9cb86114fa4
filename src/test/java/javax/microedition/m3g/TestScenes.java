package javax.microedition.m3g;

/** Small scene parts that several tests share. */
class TestScenes {
    /** A one-triangle mesh in the z = 0 plane, facing +Z, with a colored material. */
    static Mesh triangle(int rgb) {
        VertexArray positions = new VertexArray(3, 3, 2);
        // Counter-clockwise seen from +Z, so default culling keeps it; a normal of 127 in bytes
        // points along +Z.
        positions.set(0, 3, new short[] {-1, -1, 0, 1, -1, 0, 0, 1, 0});
        VertexArray normals = new VertexArray(3, 3, 1);
        normals.set(0, 3, new byte[] {0, 0, 127, 0, 0, 127, 0, 0, 127});
        VertexBuffer vb = new VertexBuffer();
        vb.setPositions(positions, 1, null);
        vb.setNormals(normals);
        Appearance a = new Appearance();
        Material m = new Material();
        // Ambient and diffuse share the colour, with alpha forced opaque.
        m.setColor(Material.DIFFUSE | Material.AMBIENT, 0xFF000000 | rgb);
        a.setMaterial(m);
        return new Mesh(vb, new TriangleStripArray(0, new int[] {3}), a);
    }
}
