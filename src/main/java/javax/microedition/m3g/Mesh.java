/*
 * Wraps a native mesh built from one vertex buffer and one or more index buffers, each with an
 * optional appearance. Both public constructors validate their arguments in a static helper that
 * runs inside super(...). The helper turns each Java object into its cppReference, uses 0 for a
 * null appearance and hands the handles to an overloaded native create call. The accessors
 * afterwards forward the mesh's own cppReference and an index.
 */
package javax.microedition.m3g;

public class
Mesh extends Node
{
    public
    Mesh( VertexBuffer vertices, IndexBuffer submesh, Appearance appearance )
    {
        super( createMesh( vertices, submesh, appearance ) );
    }

    /**
     * Vertices and submesh must be non-null, while a null appearance becomes handle 0.
     */
    private static long
    createMesh( VertexBuffer vertices, IndexBuffer submesh, Appearance appearance )
    {
        if( vertices == null )
            throw new NullPointerException( "Null vertices to Mesh" );
        if( submesh == null )
            throw new NullPointerException( "Null submesh to Mesh" );

        return createMeshN(
            vertices.cppReference,
            submesh.cppReference,
            appearance == null ? 0 : appearance.cppReference
        );
    }

    private native static long
    createMeshN( long vertices, long submesh, long appearance );
// ----------------------------------------------------------------------- 
    Mesh( long cppReference )
    {
        // Package-private: wraps an existing handle, and MorphingMesh reaches native handles
        // through this constructor.
        super( cppReference );
    }
// -----------------------------------------------------------------------
    public
    Mesh( VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances )
    {
        super( createMesh( vertices, submeshes, appearances ) );
    }

    /**
     * A missing appearances array is passed on as a null long array, while a null entry inside the
     * array becomes 0.
     */
    private static long
    createMesh( VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances )
    {
        if( vertices == null )
            throw new NullPointerException( "Null vertex buffer for Mesh" );
        if( submeshes == null )
            throw new NullPointerException( "Null submesh array for Mesh" );
        // An empty array fails here, so the native call always receives at least one submesh
        // handle.
        if( submeshes.length == 0 )
            throw new IllegalArgumentException( "Empty submesh array for Mesh" );

        long[] refSubmeshes = new long[ submeshes.length ];
        for( int x = 0; x < submeshes.length; x++ )
        {
            if( submeshes[x] == null )
                throw new NullPointerException( "Null submesh in array for Mesh" );
            refSubmeshes[x] = submeshes[x].cppReference;
        }

        long[] refAppearances = null;
        if( appearances != null )
        {
            // Extra appearances are ignored: with 3 submeshes and 5 appearances only the first 3
            // handles are copied, and 2 appearances for 3 submeshes throws.
            if( appearances.length < submeshes.length )
                throw new IllegalArgumentException( "Appearance array too small to match submesh array for Mesh" );

            refAppearances = new long[ submeshes.length ];
            for( int x = 0; x < submeshes.length; x++ )
                refAppearances[x] = appearances[x] == null ? 0 : appearances[x].cppReference;
        }

        return createMeshN( vertices.cppReference, refSubmeshes, refAppearances );
    }

    private native static long
    createMeshN( long vertices, long[] submeshes, long[] appearances );
// -----------------------------------------------------------------------
    public void
    setAppearance( int index, Appearance appearance )
    {
        // A null appearance is sent as handle 0, and index is not range-checked in Java.
        setAppearanceN(
            cppReference,
            index,
            appearance == null ? 0 : appearance.cppReference
        );
    }

    private native static void
    setAppearanceN( long cppReference, int index, long appearance );
// -----------------------------------------------------------------------
    public Appearance
    getAppearance( int index )
    {
        // The Appearance, IndexBuffer and VertexBuffer getters return objects produced directly by
        // native code; nothing in this class maps handles back to Java objects.
        return getAppearanceN( cppReference, index );
    }

    private native static Appearance
    getAppearanceN( long cppReference, int index );
// -----------------------------------------------------------------------
    public IndexBuffer
    getIndexBuffer( int index )
    {
        return getIndexBufferN( cppReference, index );
    }

    private native static IndexBuffer
    getIndexBufferN( long cppReference, int index );
// -----------------------------------------------------------------------
    public VertexBuffer
    getVertexBuffer()
    {
        return getVertexBufferN( cppReference );
    }

    private native static VertexBuffer
    getVertexBufferN( long cppReference );
// -----------------------------------------------------------------------
    public int
    getSubmeshCount()
    {
        return getSubmeshCountN( cppReference );
    }

    private native static int
    getSubmeshCountN( long cppReference );
}
