/*
 * Checks Transform arithmetic, node hierarchies and composite transforms, alignment, Object3D
 * lookup, references and duplication, and Camera projection matrices. matrix reads a Transform's
 * sixteen floats, which the transpose check shows are row-major. apply transforms homogeneous
 * vectors in place, with w = 1 for points and w = 0 for directions. compositeOf fetches a node's
 * composite transform.
 */
package javax.microedition.m3g;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CoreTest {
    static final float E = 1e-5f;

    static float[] matrix(Transform t) {
        float[] m = new float[16];
        t.get(m);
        return m;
    }

    static float[] apply(Transform t, float... v) {
        t.transform(v);
        return v;
    }

    @Test
    void transformMath() {
        Transform t = new Transform();
        t.postTranslate(1, 2, 3);
        t.postRotate(90, 0, 0, 2);
        // Each post-operation multiplies on the right, so a vector is scaled, then turned, then
        // moved: (1,0,0) → (2,0,0) → (0,2,0) → (1,4,3).
        t.postScale(2, 2, 2);
        // transform takes several 4-vectors in one array; the zero vector stays zero.
        assertArrayEquals(new float[] {1, 4, 3, 1, 0, 0, 0, 0}, apply(t, 1, 0, 0, 1, 0, 0, 0, 0), E);
        Transform q = new Transform();
        q.postRotateQuat(0, 0, 2, 2); // unnormalised: 90 degrees about Z
        assertArrayEquals(new float[] {-1, 0, 0, 1}, apply(q, 0, 1, 0, 1), E);
        Transform inverse = new Transform(t);
        inverse.invert();
        // The inverse times the original must give the identity.
        inverse.postMultiply(t);
        assertArrayEquals(matrix(new Transform()), matrix(inverse), E);
        t.transpose();
        // Transposing row-major storage moves the translation (1,2,3) into the bottom row and
        // swaps the rotation-scale entries 2 and -2.
        assertArrayEquals(new float[] {2, -2, 1, 1}, new float[] {matrix(t)[1], matrix(t)[4], matrix(t)[12], matrix(t)[15]}, E);
        VertexArray a = new VertexArray(2, 2, 1);
        a.set(0, 2, new byte[] {1, 2, 3, 4});
        float[] out = new float[8];
        Transform move = new Transform();
        move.postTranslate(10, 0, 0);
        // Two-component vertices are padded with z = 0, and with the flag true w = 1, so
        // translation applies: (1,2) → (11,2,0,1).
        move.transform(a, out, true);
        assertArrayEquals(new float[] {11, 2, 0, 1, 13, 4, 0, 1}, out, E);
        // With false, w is 0 and translation is skipped.
        move.transform(a, out, false);
        assertEquals(1, out[0], E);
        // Two vertices need eight output floats.
        assertThrows(IllegalArgumentException.class, () -> move.transform(a, new float[7], true));
        Transform singular = new Transform();
        singular.postScale(1, 0, 1);
        // A zero scale makes the matrix singular.
        assertThrows(ArithmeticException.class, singular::invert);
    }

    @Test
    void nodeTreeAndTransforms() {
        Group root = new Group(), arm = new Group();
        Mesh hand = TestScenes.triangle(0xFF0000);
        root.addChild(arm);
        arm.addChild(hand);
        arm.setTranslation(5, 0, 0);
        arm.setOrientation(90, 0, 0, 1);
        arm.setScale(2, 2, 2);
        Transform generic = new Transform();
        generic.postTranslate(0, 1, 0);
        arm.setTransform(generic);
        Transform c = new Transform();
        arm.getCompositeTransform(c);
        assertArrayEquals(new float[] {3, 0, 0, 1}, apply(c, 0, 0, 0, 1), E); // T R S M: (0,1,0) -> (0,2,0) -> (-2,0,0) -> (3,0,0)
        hand.setTranslation(1, 0, 0);
        Transform t = new Transform();
        assertTrue(hand.getTransformTo(root, t));
        // The hand's origin, (1,0,0) in arm space, goes M → (1,1,0), S → (2,2,0), R → (-2,2,0), T
        // → (3,2,0).
        assertArrayEquals(new float[] {3, 2, 0, 1}, apply(t, 0, 0, 0, 1), E);
        assertTrue(root.getTransformTo(hand, t));
        assertArrayEquals(new float[] {0, 0, 0, 1}, apply(t, 3, 2, 0, 1), E);
        // Nodes with no common ancestor have no transform between them.
        assertFalse(hand.getTransformTo(new Group(), t));
        Transform skew = new Transform();
        skew.set(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 1});
        // A bottom row of 0, 0, 1, 1 is not affine, and nodes refuse it.
        assertThrows(IllegalArgumentException.class, () -> hand.setTransform(skew));
        // hand already has a parent.
        assertThrows(IllegalArgumentException.class, () -> new Group().addChild(hand));
        // root is an ancestor of arm, so adding it would make a cycle.
        assertThrows(IllegalArgumentException.class, () -> arm.addChild(root));
        arm.removeChild(hand);
        assertNull(hand.getParent());
        assertEquals(0, arm.getChildCount());
        assertThrows(IndexOutOfBoundsException.class, () -> arm.getChild(0));
        arm.setOrientation(0, 0, 0, 0); // a zero angle resets the orientation, whatever the axis
        // With identity rotation: M → (0,1,0), S → (0,2,0), T → (5,2,0).
        assertArrayEquals(new float[] {5, 2, 0, 1}, apply(compositeOf(arm), 0, 0, 0, 1), E);
    }

    @Test
    void alignment() {
        Group world = new Group(), target = new Group();
        Group billboard = new Group();
        world.addChild(target);
        world.addChild(billboard);
        target.setTranslation(0, 0, 10);
        billboard.setTranslation(10, 0, 0);
        // Z aims at the target's origin; from (10,0,0) to (0,0,10) the unit direction is (-√.5, 0,
        // √.5).
        billboard.setAlignment(target, Node.ORIGIN, null, Node.NONE);
        billboard.align(null);
        float[] z = apply(compositeOf(billboard), 0, 0, 1, 0);
        float s = (float) Math.sqrt(0.5);
        assertArrayEquals(new float[] {-s, 0, s, 0}, z, E);
        // Null references take the node passed to align, so the billboard's Z and Y copy that
        // node's axes.
        billboard.setAlignment(null, Node.Z_AXIS, null, Node.Y_AXIS);
        target.setOrientation(90, 1, 0, 0); // the target's Z points down -Y, its Y along +Z
        billboard.align(target);
        assertArrayEquals(new float[] {0, -1, 0, 0}, apply(compositeOf(billboard), 0, 0, 1, 0), E);
        assertArrayEquals(new float[] {0, 0, 1, 0}, apply(compositeOf(billboard), 0, 1, 0, 0), E);
        assertEquals(Node.Y_AXIS, billboard.getAlignmentTarget(Node.Y_AXIS));
        assertNull(billboard.getAlignmentReference(Node.Z_AXIS));
    }

    static Transform compositeOf(Transformable n) {
        Transform t = new Transform();
        n.getCompositeTransform(t);
        return t;
    }

    @Test
    void object3DServices() {
        Group root = new Group(), child = new Group();
        Mesh mesh = TestScenes.triangle(0xFF0000);
        root.addChild(child);
        child.addChild(mesh);
        mesh.getAppearance(0).setUserID(7);
        child.setUserObject("payload");
        assertEquals("payload", child.getUserObject());
        assertSame(mesh.getAppearance(0), root.find(7));
        assertNull(root.find(8));
        // A null array asks only for the count; root references only child.
        assertEquals(1, root.getReferences(null));
        Object3D[] refs = new Object3D[3];
        assertEquals(3, mesh.getReferences(refs)); // vertex buffer, index buffer, appearance
        assertSame(mesh.getVertexBuffer(), refs[0]);
        // An array shorter than the reference count is refused.
        assertThrows(IllegalArgumentException.class, () -> mesh.getReferences(new Object3D[2]));
        root.setUserID(3);
        // duplicate copies the subtree with new parent links, the user ID and the user object, but
        // the copied mesh shares the vertex buffer.
        Group copy = (Group) root.duplicate();
        assertEquals(3, copy.getUserID());
        Group childCopy = (Group) copy.getChild(0);
        assertNotSame(child, childCopy);
        assertSame(copy, childCopy.getParent());
        assertEquals("payload", childCopy.getUserObject());
        Mesh meshCopy = (Mesh) childCopy.getChild(0);
        assertNotSame(mesh, meshCopy);
        assertSame(mesh.getVertexBuffer(), meshCopy.getVertexBuffer());
    }

    @Test
    void cameraProjection() {
        Camera c = new Camera();
        c.setPerspective(90, 2, 1, 3);
        Transform p = new Transform();
        assertEquals(Camera.PERSPECTIVE, c.getProjection(p));
        // With near 1 and far 3: m22 = (1+3)/(1−3) = -2, m23 = 2·1·3/(1−3) = -3, and m00 = 1/(tan
        // 45° · 2) = .5.
        assertArrayEquals(new float[] {.5f, 0, 0, 0, 0, 1, 0, 0, 0, 0, -2, -3, 0, 0, -1, 0}, matrix(p), E);
        float[] params = new float[4];
        assertEquals(Camera.PERSPECTIVE, c.getProjection(params));
        assertArrayEquals(new float[] {90, 2, 1, 3}, params);
        c.setParallel(4, 2, 0, 2);
        c.getProjection(p);
        // Height 4 and aspect 2 give width 8: m00 = 2/8, m11 = 2/4, m22 = -2/(2−0), m23 =
        // -(2+0)/(2−0). Near 0 is accepted for a parallel projection.
        assertArrayEquals(new float[] {.25f, 0, 0, 0, 0, .5f, 0, 0, 0, 0, -1, -1, 0, 0, 0, 1}, matrix(p), E);
        Transform g = new Transform();
        g.postScale(3, 3, 3);
        c.setGeneric(g);
        assertEquals(Camera.GENERIC, c.getProjection(p));
        assertArrayEquals(matrix(g), matrix(p));
        // Refused: field of view 0 and 180, aspect 0, near 0, and near equal to far.
        for (float[] bad : new float[][] {{0, 1, 1, 2}, {180, 1, 1, 2}, {60, 0, 1, 2}, {60, 1, 0, 2}, {60, 1, 2, 2}})
            assertThrows(IllegalArgumentException.class, () -> c.setPerspective(bad[0], bad[1], bad[2], bad[3]));
        assertThrows(IllegalArgumentException.class, () -> c.setParallel(-1, 1, 1, 2));
        // A null array still returns the projection type.
        assertEquals(Camera.GENERIC, c.getProjection((float[]) null));
    }
}
