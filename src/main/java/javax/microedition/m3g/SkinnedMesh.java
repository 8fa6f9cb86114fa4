package javax.microedition.m3g;

public class SkinnedMesh extends Mesh {
    
    public SkinnedMesh(VertexBuffer vertices,
                IndexBuffer submesh,
                Appearance appearance,
                Group skeleton) {
        // Validation sits in a static helper because super(...) must be the first statement of a
        // constructor.
        super(createSkinnedMesh(vertices,submesh,appearance,skeleton));
    }

    private static long createSkinnedMesh(
            VertexBuffer vertices,
            IndexBuffer submesh,
            Appearance appearance,
            Group skeleton) {
        // The checks run in this order: vertices, submesh, then skeleton null, World skeleton and
        // parented skeleton. The first failure decides which exception is thrown.
        if ( vertices==null ) {
            throw new NullPointerException("Null vertices to SkinnedMesh");
        }
        else if ( submesh==null ) {
            throw new NullPointerException("Null submesh to SkinnedMesh");
        }
        else if ( skeleton==null ) {
            throw new NullPointerException("Null skeleton to SkinnedMesh");
        }
        else if ( skeleton instanceof World ) {
            throw new IllegalArgumentException(
                    "World cannot be a skeleton for SkinnedMesh");
        }
        else if ( skeleton.getParent() != null ) {
            throw new IllegalArgumentException(
                    "Cannot use a Group with a parent as a SkinnedMesh skeleton");
        }
        // Appearance is optional, and a null appearance is sent to native code as handle 0.
        return createSkinnedMeshN(vertices.cppReference, submesh.cppReference,
                (appearance==null) ? 0 : appearance.cppReference,
                skeleton.cppReference);
    }

    private static native long createSkinnedMeshN(
            long vertices,
            long submesh,
            long appearance,
            long skeleton);

    /**
     * Package-private wrapper for a native skinned mesh that already exists.
     */
    SkinnedMesh( long theRef ) {
        super( theRef );
    }
    
    public SkinnedMesh(VertexBuffer vertices,
                       IndexBuffer[] submeshes,
                       Appearance[] appearances,
                       Group skeleton) {
        // Multi-submesh form; see the helper below for the checks.
        super(createSkinnedMesh(vertices, submeshes, appearances, skeleton));
    }

    /**
     * Checks vertices and submeshes first, then appearances, then the skeleton. If the appearance
     * array is too short and the skeleton is also null, the appearance IllegalArgumentException is
     * thrown, not the NullPointerException.
     */
    public static long createSkinnedMesh(
            VertexBuffer vertices,
            IndexBuffer[] submeshes,
            Appearance[] appearances,
            Group skeleton) {
        if ( vertices == null ) {
            throw new NullPointerException("Null vertex buffer for Mesh");
        }
        else if ( submeshes == null ) {
            throw new NullPointerException("Null submesh array for Mesh");
        }
        else if ( submeshes.length == 0 ) {
            throw new IllegalArgumentException(
                    "Empty submesh array for Mesh");
        }
        // Copies each submesh handle in order. A null entry at any index stops the loop with
        // NullPointerException.
        long[] refs = new long[submeshes.length];
        for(int i=0;i<submeshes.length;i++) {
            if ( submeshes[i]==null ) {
                throw new NullPointerException("Null submesh in array for Mesh");
            }
            refs[i] = submeshes[i].cppReference;
        }
        long[] appRefs;
        // A null appearances array is passed to native code as null, not as an array of zeros.
        if ( appearances==null ) {
        	appRefs = null;
        }
        else if ( appearances.length<submeshes.length ) {
            throw new IllegalArgumentException(
                    "Appearance array too small to match submesh array for Mesh");
        }
        else {
        	appRefs = new long[submeshes.length];
            for(int i=0;i<submeshes.length;i++) {
                // Null entries inside the array become handle 0, as in the single-submesh form.
                appRefs[i] = (appearances[i]==null) ? 0 : appearances[i].cppReference;
                }
        }
        if ( skeleton==null ) {
            throw new NullPointerException("Null skeleton to SkinnedMesh");
        }
        else if ( skeleton instanceof World ) {
            throw new IllegalArgumentException(
                    "World cannot be a skeleton for SkinnedMesh");
        }
        else if ( skeleton.getParent() != null ) {
            throw new IllegalArgumentException(
                    "Cannot use a Group with a parent as a SkinnedMesh skeleton");
        }
        // Calls the overload of createSkinnedMeshN that takes arrays of handles.
        return createSkinnedMeshN(vertices.cppReference,refs,appRefs,skeleton.cppReference);
    }

    public static native long createSkinnedMeshN(
            long vertices,
            long[] submeshes,
            long[] appearances,
            long skeleton);

    public Group getSkeleton() {
        return getSkeletonN(cppReference);
    }

    private static native Group getSkeletonN(long theRef);

    public void addTransform(Node bone,
                             int weight,
                             int firstVertex,
                             int numVertices) {
        // The weight and the vertex count must both be positive. The range is then checked as
        // firstVertex >= 0 and firstVertex + numVertices <= 0xffff (65535). For example,
        // firstVertex 65000 with numVertices 535 sums to 65535 and passes, while 536 throws
        // IndexOutOfBoundsException.
        if ( bone == null ) {
            throw new NullPointerException(
                    "Null bone provided to addTransform");
        }
        else if ( weight <=0 ) {
            throw new IllegalArgumentException(
                    "Invalid weight for addTransform");
        }
        else if ( numVertices <= 0 ) {
            throw new IllegalArgumentException(
                    "Need positive number of vertices for addTransform");
        }
        else if ( firstVertex < 0 ||
                  firstVertex + numVertices > 0xffff ) {
            throw new IndexOutOfBoundsException(
                    "Accessing illegal vertex for addTransform");
        }
        addTransformN(cppReference, bone.cppReference, weight, firstVertex, numVertices);
    }

    private static native void addTransformN(long theRef,
                                             long bone,
                                             int weight,
                                             int firstVertex,
                                             int numVertices);

    public void getBoneTransform(Node bone, Transform transform) {
        // Both arguments are required because their handles are read directly. The native call
        // writes into the given transform's native object.
        if ( bone == null || transform == null ) {
            throw new NullPointerException(
                    "Null argument to getBoneTransform");
        }
        getBoneTransformN(cppReference, bone.cppReference,transform.cppReference);
    }

    private static native void getBoneTransformN(long theRef,
                                                 long bone,
                                                 long transform);

    public int getBoneVertices(Node bone,
                               int[] indices,
                               float[] weights) {
        if ( bone == null ) {
            throw new NullPointerException(
                    "Null bone passed to getBoneVertices");
        }
        // The indices and weights arrays are not checked here and are passed to native code as
        // given, including null.
        return getBoneVerticesN(cppReference,bone.cppReference,indices,weights);
    }

    private static native int getBoneVerticesN(long theRef,
                                               long bone,
                                               int[] indices,
                                               float[] weights);
}
